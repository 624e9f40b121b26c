/*
 * Keeps one shared last-activity time that screens refresh and idle timers read.
 */
package com.weltatra.PasswordGuardLite;

import java.util.Date;

public class Session {
	private static Date mLastActivity = new Date();
	
	public static void updateLastActivity() {
		mLastActivity = new Date();
	}
	
	public static Date getLastActivity() {
		return mLastActivity;
	}

}

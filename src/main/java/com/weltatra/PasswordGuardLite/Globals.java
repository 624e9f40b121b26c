/*
 * Holds mutable static fields shared across the process; they return to their initial values when
 * the process restarts.
 */
package com.weltatra.PasswordGuardLite;

public class Globals {
	public static int UpdateCount=0;
	public static boolean TriggerBackup=false;
}

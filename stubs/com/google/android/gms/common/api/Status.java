// Plain stand-in for Google Play services (Status), written for this project.
package com.google.android.gms.common.api;

/** Whether a call worked. */
public class Status implements Result {
	private final boolean mSuccess;

	public Status(boolean success) {
		mSuccess = success;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}

// Plain stand-in for Google Play services (ResultCallback), written for this project.
package com.google.android.gms.common.api;

/** Receives a result on the main thread. */
public interface ResultCallback<R extends Result> {
	void onResult(R result);
}

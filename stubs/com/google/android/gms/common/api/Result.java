// Plain stand-in for Google Play services (Result), written for this project.
package com.google.android.gms.common.api;

/** The result of an API call. */
public interface Result {
	Status getStatus();
}

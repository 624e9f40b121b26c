// Plain stand-in for Google Play services (Api), written for this project.
package com.google.android.gms.common.api;

/** Names an API a client is built for; the stand-in client serves Drive only. */
public class Api {
}

// Plain stand-in for Google Play services (Scope), written for this project.
package com.google.android.gms.common.api;

/** An access scope asked for by a client; the stand-in grants every scope. */
public class Scope {
}

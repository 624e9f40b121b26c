// Plain stand-in for the Dropbox Android SDK v1 (ProgressListener), written for this project.
package com.dropbox.client2;

/** Uploads to the stand-in are immediate, so no progress is ever reported. */
public abstract class ProgressListener {
}

// Plain stand-in for the Dropbox Android SDK v1 (AppKeyPair), written for this project.
package com.dropbox.client2.session;

/** The app's key and secret; the stand-in accepts any. */
public class AppKeyPair {

	public AppKeyPair(String key, String secret) {
	}
}

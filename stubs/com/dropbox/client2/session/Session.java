// Plain stand-in for the Dropbox Android SDK v1 (Session), written for this project.
package com.dropbox.client2.session;

/** A sign-in to the Dropbox stand-in. */
public interface Session {

	/** Where an app may write; the stand-in has the app's own folder only. */
	enum AccessType {
		APP_FOLDER
	}

	boolean isLinked();
}

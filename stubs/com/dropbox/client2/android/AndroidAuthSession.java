// Plain stand-in for the Dropbox Android SDK v1 (AndroidAuthSession), written for this project.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * Sign-in of the Dropbox stand-in: it opens no sign-in screen and succeeds at once. After
 * startAuthentication, authenticationSuccessful() is true until finishAuthentication() links
 * the session.
 */
public class AndroidAuthSession implements Session {
	private boolean mAuthenticated;
	private boolean mLinked;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
	}

	public void startAuthentication(Context context) {
		mAuthenticated = true;
	}

	public boolean authenticationSuccessful() {
		return mAuthenticated;
	}

	public void finishAuthentication() {
		if (!mAuthenticated)
			throw new IllegalStateException("Authentication was not successful");
		mAuthenticated = false;
		mLinked = true;
	}

	@Override
	public boolean isLinked() {
		return mLinked;
	}
}

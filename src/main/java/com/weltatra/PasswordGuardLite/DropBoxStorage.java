package com.weltatra.PasswordGuardLite;

import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;

import java.io.ByteArrayInputStream;

/**
 * Backs up the passwords of the Backup screen to Dropbox as password360.csv: sign in first,
 * upload when the screen resumes after the sign-in.
 */
public class DropBoxStorage {
	private Backup backup;
	private AndroidAuthSession session;
	private DropboxAPI<AndroidAuthSession> api;

	// the Backup screen reads the passwords of its own master key
	public DropBoxStorage(Backup backup, String masterKey) {
		this.backup = backup;
	}

	public void createSession() {
		AppKeyPair appKeys = new AppKeyPair(MyConstants.AppKey, MyConstants.SecretKey);
		session = new AndroidAuthSession(appKeys, MyConstants.ACCESS_TYPE);
		api = new DropboxAPI<AndroidAuthSession>(session);
	}

	public void startAuthentication() {
		session.startAuthentication(backup);
	}

	public void postAuthentication(boolean encrypted) {
		if (!session.authenticationSuccessful())
			return;
		session.finishAuthentication();
		try {
			byte[] data = backup.getEncryptedPasswords(encrypted).getBytes();
			api.putFileOverwrite("/password360.csv", new ByteArrayInputStream(data), data.length, null);
			Toast.makeText(backup, "Backup file saved to Dropbox as password360.csv", Toast.LENGTH_LONG).show();
		} catch (DropboxException e) {
			Toast.makeText(backup, "Dropbox backup failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}

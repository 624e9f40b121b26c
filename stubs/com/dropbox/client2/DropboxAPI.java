// Plain stand-in for the Dropbox Android SDK v1 (DropboxAPI), written for this project.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Calls to the Dropbox stand-in. The app folder is a folder on this machine, named by the system
 * property dropbox.stub.dir (default: dropbox-stub under java.io.tmpdir).
 */
public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	/** Uploads length bytes to path in the app folder, replacing a file already there. */
	public void putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		if (!mSession.isLinked())
			throw new DropboxException("Session is not linked");
		File file = new File(System.getProperty("dropbox.stub.dir",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()), path);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long left = length;
				int read;
				while (left > 0 && (read = is.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
					out.write(buffer, 0, read);
					left -= read;
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
	}
}

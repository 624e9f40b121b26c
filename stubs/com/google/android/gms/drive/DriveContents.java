// Plain stand-in for the Google Drive API of Google Play services (DriveContents), written for this project.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** The bytes of a file: new contents are written, opened contents are read. */
public class DriveContents {
	private final ByteArrayOutputStream mOut;
	private final InputStream mIn;

	DriveContents(ByteArrayOutputStream out, InputStream in) {
		mOut = out;
		mIn = in;
	}

	public OutputStream getOutputStream() {
		return mOut;
	}

	public InputStream getInputStream() {
		return mIn;
	}

	byte[] getBytes() {
		return mOut.toByteArray();
	}
}

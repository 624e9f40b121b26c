// Plain stand-in for the Google Drive API of Google Play services (DriveId), written for this project.
package com.google.android.gms.drive;

import java.io.File;

/** Names a file or folder of the drive: here, its path on this machine. */
public class DriveId {
	final File mFile;

	DriveId(File file) {
		mFile = file;
	}
}

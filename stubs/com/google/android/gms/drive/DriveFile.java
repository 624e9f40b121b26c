// Plain stand-in for the Google Drive API of Google Play services (DriveFile), written for this project.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;

/** A file of the drive. */
public class DriveFile extends DriveResource {
	public static final int MODE_READ_ONLY = 1;

	/** Reads here are immediate, so no progress is ever reported. */
	public interface DownloadProgressListener {
	}

	DriveFile(DriveId id) {
		super(id);
	}

	/** Reads the file's bytes; the contents give them as an input stream. */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
			DownloadProgressListener listener) {
		try {
			byte[] bytes = Files.readAllBytes(mId.mFile.toPath());
			DriveContents contents = new DriveContents(null, new ByteArrayInputStream(bytes));
			return new PendingResult<DriveApi.DriveContentsResult>(
					new DriveApi.DriveContentsResult(new Status(true), contents));
		} catch (IOException e) {
			return new PendingResult<DriveApi.DriveContentsResult>(
					new DriveApi.DriveContentsResult(new Status(false), null));
		}
	}
}

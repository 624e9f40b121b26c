// Plain stand-in for the Google Drive API of Google Play services (DriveApi), written for this project.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The drive, kept in the folder named by the system property drive.stub.dir (default: drive-stub
 * under java.io.tmpdir). Folders are directories; a file is stored as a data file with a
 * ".properties" file beside it holding its title, mime type and created date.
 */
public class DriveApi {

	public static class DriveContentsResult implements Result {
		private final Status mStatus;
		private final DriveContents mContents;

		DriveContentsResult(Status status, DriveContents contents) {
			mStatus = status;
			mContents = contents;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		public DriveContents getDriveContents() {
			return mContents;
		}
	}

	public static class MetadataBufferResult implements Result {
		private final Status mStatus;
		private final MetadataBuffer mBuffer;

		MetadataBufferResult(Status status, MetadataBuffer buffer) {
			mStatus = status;
			mBuffer = buffer;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		public MetadataBuffer getMetadataBuffer() {
			return mBuffer;
		}
	}

	DriveApi() {
	}

	public DriveFolder getRootFolder(GoogleApiClient client) {
		File root = new File(System.getProperty("drive.stub.dir",
				new File(System.getProperty("java.io.tmpdir"), "drive-stub").getPath()));
		root.mkdirs();
		return new DriveFolder(new DriveId(root));
	}

	public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
		return new DriveFolder(id);
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return new DriveFile(id);
	}

	/** New, empty contents; what is written to them is kept until a file is created from them. */
	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		DriveContents contents = new DriveContents(new ByteArrayOutputStream(), null);
		return new PendingResult<DriveContentsResult>(new DriveContentsResult(new Status(true), contents));
	}

	/** Searches the whole drive. */
	public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
		return getRootFolder(client).search(query, true);
	}
}

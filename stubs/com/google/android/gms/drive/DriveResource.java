// Plain stand-in for the Google Drive API of Google Play services (DriveResource), written for this project.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/** A file or folder of the drive. */
public class DriveResource {

	public static class MetadataResult implements Result {
		private final Status mStatus;
		private final Metadata mMetadata;

		MetadataResult(Status status, Metadata metadata) {
			mStatus = status;
			mMetadata = metadata;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		public Metadata getMetadata() {
			return mMetadata;
		}
	}

	final DriveId mId;

	DriveResource(DriveId id) {
		mId = id;
	}

	public DriveId getDriveId() {
		return mId;
	}

	public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
		try {
			return new PendingResult<MetadataResult>(new MetadataResult(new Status(true), Metadata.load(mId)));
		} catch (IOException e) {
			return new PendingResult<MetadataResult>(new MetadataResult(new Status(false), null));
		}
	}
}

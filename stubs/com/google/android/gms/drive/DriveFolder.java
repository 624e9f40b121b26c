// Plain stand-in for the Google Drive API of Google Play services (DriveFolder), written for this project.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/** A folder of the drive: a directory. Creating takes effect at once. */
public class DriveFolder extends DriveResource {
	public static final String MIME_TYPE = "application/vnd.google-apps.folder";

	public static class DriveFolderResult implements Result {
		private final Status mStatus;

		DriveFolderResult(Status status) {
			mStatus = status;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}
	}

	DriveFolder(DriveId id) {
		super(id);
	}

	public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
		File dir = new File(mId.mFile, changeSet.mTitle);
		// When a folder of that title already exists, mkdir fails but isDirectory is still true,
		// so this stub reports success and later files go into the existing folder, whereas Drive
		// lets two folders share a title and creates a new one.
		dir.mkdir();
		return new PendingResult<DriveFolderResult>(new DriveFolderResult(new Status(dir.isDirectory())));
	}

	/** Stores the contents under a new name, so files may share a title. */
	public PendingResult<Status> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
		File file = new File(mId.mFile, UUID.randomUUID().toString());
		Properties properties = new Properties();
		properties.setProperty("title", changeSet.mTitle);
		if (changeSet.mMimeType != null)
			properties.setProperty("mimeType", changeSet.mMimeType);
		properties.setProperty("created", String.valueOf(System.currentTimeMillis()));
		try {
			Files.write(file.toPath(), contents.getBytes());
			OutputStream out = new FileOutputStream(file.getPath() + Metadata.SUFFIX);
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
			return new PendingResult<Status>(new Status(true));
		} catch (IOException e) {
			return new PendingResult<Status>(new Status(false));
		}
	}

	public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
		return search(query, false);
	}

	/** The metadata that matches the query; with deep, the sub-folders' too. */
	PendingResult<DriveApi.MetadataBufferResult> search(Query query, boolean deep) {
		List<Metadata> found = new ArrayList<Metadata>();
		try {
			find(query, deep, found);
			return new PendingResult<DriveApi.MetadataBufferResult>(
					new DriveApi.MetadataBufferResult(new Status(true), new MetadataBuffer(found)));
		} catch (IOException e) {
			return new PendingResult<DriveApi.MetadataBufferResult>(
					new DriveApi.MetadataBufferResult(new Status(false), null));
		}
	}

	/** Adds the children that match the query to found; with deep, the sub-folders' ones too. */
	void find(Query query, boolean deep, List<Metadata> found) throws IOException {
		File[] entries = mId.mFile.listFiles();
		if (entries == null)
			return;
		for (File entry : entries) {
			String name = entry.getName();
			DriveId id;
			if (entry.isDirectory())
				id = new DriveId(entry);
			else if (name.endsWith(Metadata.SUFFIX))
				id = new DriveId(new File(mId.mFile, name.substring(0, name.length() - Metadata.SUFFIX.length())));
			else
				continue;
			Metadata metadata = Metadata.load(id);
			if (query.matches(metadata))
				found.add(metadata);
			if (deep && entry.isDirectory())
				new DriveFolder(id).find(query, true, found);
		}
	}
}

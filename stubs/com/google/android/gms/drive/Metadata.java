// Plain stand-in for the Google Drive API of Google Play services (Metadata), written for this project.
package com.google.android.gms.drive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/** Title, mime type and created date of a file or folder. */
public class Metadata {
	/** Ending of the file kept beside each data file with its metadata. */
	static final String SUFFIX = ".properties";

	private final DriveId mId;
	private final String mTitle;
	private final String mMimeType;
	private final Date mCreatedDate;

	private Metadata(DriveId id, String title, String mimeType, Date createdDate) {
		mId = id;
		mTitle = title;
		mMimeType = mimeType;
		mCreatedDate = createdDate;
	}

	/** A folder's metadata comes from its directory, a file's from the properties beside it. */
	static Metadata load(DriveId id) throws IOException {
		if (id.mFile.isDirectory())
			return new Metadata(id, id.mFile.getName(), DriveFolder.MIME_TYPE, new Date(id.mFile.lastModified()));
		Properties properties = new Properties();
		InputStream in = new FileInputStream(id.mFile.getPath() + SUFFIX);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return new Metadata(id, properties.getProperty("title"), properties.getProperty("mimeType"),
				new Date(Long.parseLong(properties.getProperty("created"))));
	}

	public DriveId getDriveId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public Date getCreatedDate() {
		return mCreatedDate;
	}
}

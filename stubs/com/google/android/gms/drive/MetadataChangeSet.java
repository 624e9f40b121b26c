// Plain stand-in for the Google Drive API of Google Play services (MetadataChangeSet), written for this project.
package com.google.android.gms.drive;

/** Title and mime type for a new file or folder. */
public class MetadataChangeSet {
	final String mTitle;
	final String mMimeType;

	private MetadataChangeSet(String title, String mimeType) {
		mTitle = title;
		mMimeType = mimeType;
	}

	public static class Builder {
		private String mTitle;
		private String mMimeType;

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			mMimeType = mimeType;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(mTitle, mMimeType);
		}
	}
}

// Plain stand-in for the Google Drive API of Google Play services (SearchableField), written for this project.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** The metadata fields a query can test. */
public class SearchableField {
	public static final SearchableField TITLE = new SearchableField();
	public static final SearchableField MIME_TYPE = new SearchableField();

	private SearchableField() {
	}

	String valueOf(Metadata metadata) {
		return this == TITLE ? metadata.getTitle() : metadata.getMimeType();
	}
}

// Plain stand-in for the Google Drive API of Google Play services (Filter), written for this project.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** A test of one metadata field against a value. */
public class Filter {
	private final SearchableField mField;
	private final String mValue;

	Filter(SearchableField field, String value) {
		mField = field;
		mValue = value;
	}

	boolean matches(Metadata metadata) {
		return mValue.equals(mField.valueOf(metadata));
	}
}

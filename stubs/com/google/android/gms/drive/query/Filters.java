// Plain stand-in for the Google Drive API of Google Play services (Filters), written for this project.
package com.google.android.gms.drive.query;

/** Makes query filters. */
public class Filters {

	public static Filter eq(SearchableField field, String value) {
		return new Filter(field, value);
	}
}

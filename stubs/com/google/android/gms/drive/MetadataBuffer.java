// Plain stand-in for the Google Drive API of Google Play services (MetadataBuffer), written for this project.
package com.google.android.gms.drive;

import java.util.List;

/** The metadata a query found. */
public class MetadataBuffer {
	private final List<Metadata> mItems;

	MetadataBuffer(List<Metadata> items) {
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Metadata get(int index) {
		return mItems.get(index);
	}
}

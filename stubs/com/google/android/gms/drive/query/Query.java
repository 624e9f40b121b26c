// Plain stand-in for the Google Drive API of Google Play services (Query), written for this project.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

/** A search: metadata matches when every filter does. */
public class Query {
	private final List<Filter> mFilters;

	private Query(List<Filter> filters) {
		mFilters = filters;
	}

	public static class Builder {
		private final List<Filter> mFilters = new ArrayList<Filter>();

		public Builder addFilter(Filter filter) {
			mFilters.add(filter);
			return this;
		}

		public Query build() {
			return new Query(mFilters);
		}
	}

	public boolean matches(Metadata metadata) {
		for (Filter filter : mFilters) {
			if (!filter.matches(metadata))
				return false;
		}
		return true;
	}
}

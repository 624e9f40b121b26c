/*
 * Holds only the callback through which a host learns the chosen drawer position.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Fragment;

public class NavigationDrawerFragment extends Fragment {

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
}

// Plain stand-in for Google Play services (ConnectionResult), written for this project.
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

/** A failed connection: no account is chosen. The resolution is picking an account. */
public class ConnectionResult {

	public void startResolutionForResult(Activity activity, int requestCode) {
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
				null, null, null, null);
		activity.startActivityForResult(intent, requestCode);
	}
}

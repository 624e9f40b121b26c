package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the screen that registered it when the device screen turns off.
 */
public class ScreenLockReceiver extends BroadcastReceiver {
	private Activity mActivity;

	public ScreenLockReceiver(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			mActivity.finish();
	}
}

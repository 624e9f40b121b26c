/*
 * The launcher shows the sign-in fields, creates the Password360 folder on mounted external
 * storage, and sets the session expiry default to "30".
 */
package com.weltatra.PasswordGuardLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsSignInMakesFolderAndSetsDefaults() {
		TestSupport.mountStorage();
		PasswordGaurd screen = TestSupport.start(PasswordGaurd.class, null).get();
		assertTrue(screen.signInBtn.isShown());
		assertTrue(screen.masterKeyEdit.isShown());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Password360").isDirectory());
		assertEquals("30", PreferenceManager.getDefaultSharedPreferences(screen).getString("sessionExpiry", null));
	}
}

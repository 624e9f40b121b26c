package com.weltatra.PasswordGuardLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the screen tests. */
class TestSupport {
	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static <T extends Activity> ActivityController<T> start(Class<T> screen, String masterKey) {
		Intent intent = new Intent();
		if (masterKey != null)
			intent.putExtra("MasterKey", masterKey);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The list as sign-in opens it: the launcher first sets up the preferences the list reads. */
	static ActivityController<MyPasswordList> openList(String key) {
		start(PasswordGaurd.class, null);
		return start(MyPasswordList.class, key);
	}

	/** Registers a key with a question through the registration screen. */
	static void register(String key) {
		RegisterMasterKey screen = start(RegisterMasterKey.class, null).get();
		screen.masterKeyEdit.setText(key);
		screen.retypeMasterKeyEdit.setText(key);
		screen.questionsSpinner.setSelection(1);
		screen.answerEdit.setText("Rex");
		screen.registerBtn.performClick();
	}

	/** Adds an entry through the new entry screen. */
	static void addEntry(String key, String name, String userId, String password, String url) {
		NewPasswordView screen = start(NewPasswordView.class, key).get();
		screen.nameEdit.setText(name);
		screen.userIdEdit.setText(userId);
		screen.passwordEdit.setText(password);
		screen.urlEdit.setText(url);
		screen.saveBtn.performClick();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds or twenty seconds pass. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Clicks the list row, then the item of its options dialog; returns the screen it starts. */
	static Intent option(Activity screen, ListView list, int row, int item) {
		list.performItemClick(null, row, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle();
		return nextStarted(screen);
	}

	/** Clicks the positive button of the latest dialog. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String alertText() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static String toastText() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The text of a list row's view, by row index (the header counts). */
	static String rowText(ListView list, int row, int viewId) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
	}
}

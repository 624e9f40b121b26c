/*
 * Tests of the remaining screens: opening a website, the full note editor, the settings list, font
 * size, IP address, clipboard export, CSV import, session expiry, screen-off, the rating prompt,
 * buy and exit. signedIn mounts storage, registers KEY, adds one entry per URL named "Site" plus
 * that URL, and opens the list. opened checks that the next started intent targets the expected
 * screen, then builds that screen from it.
 */
package com.weltatra.PasswordGuardLite;

import static com.weltatra.PasswordGuardLite.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	static final String KEY = "Secret1";

	static MyPasswordList signedIn(String... entries) {
		mountStorage();
		register(KEY);
		for (String url : entries)
			addEntry(KEY, "Site" + url, "bob", "pw", url);
		return openList(KEY).get();
	}

	static Activity opened(Activity from, Class<? extends Activity> screen) {
		Intent intent = nextStarted(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void openWebsiteFromRowOptionsAndAlertWithoutUrl() {
		MyPasswordList list = signedIn("", "web.example");
		Intent view = option(list, list.getListView(), 2, 3);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://web.example", view.getDataString());
		option(list, list.getListView(), 1, 3);
		assertTrue(alertText().contains("does not have a website URL"));
	}

	@Test
	public void fullNoteCarriesTheNoteBackIntoTheEntry() {
		ActivityController<NewPasswordView> controller = start(NewPasswordView.class, KEY);
		NewPasswordView entry = controller.get();
		entry.noteEdit.setText("short");
		entry.mFullButton.performClick();
		Activity full = opened(entry, FullComments.class);
		EditText note = (EditText) full.findViewById(R.id.note_edit);
		assertEquals("short", note.getText().toString());
		note.setText("a long note");
		full.findViewById(R.id.ok_btn).performClick();
		assertTrue(full.isFinishing());
		// The entry screen shows the note from the full editor only after it is resumed.
		controller.pause().resume();
		assertEquals("a long note", entry.noteEdit.getText().toString());
	}

	@Test
	public void settingsShowsPreferencesAndOpensEachScreen() {
		ActivityController<Settings> controller = start(Settings.class, KEY);
		Settings settings = controller.get();
		idle();
		ListView rows = settings.getListView();
		List<String> keys = new ArrayList<String>();
		// Collects the preference keys in the order the list shows them.
		for (int i = 0; i < rows.getCount(); i++)
			keys.add(((Preference) rows.getItemAtPosition(i)).getKey());
		assertEquals(Arrays.asList("RecoverMasterKey", "MasterKeyChange", "sessionExpiry", "PasswordVisibility", "ZoomListKey",
				"EnableGestures", "Gestures", "WIFISettings", "AutoBackup", "cloudStorageOption", "Backup", "Restore"), keys);
		Object[][] screens = {{"RecoverMasterKey", RegisterSecurityQuestion.class}, {"ZoomListKey", FontSettingsView.class},
				{"MasterKeyChange", ChangeMasterKey.class}, {"WIFISettings", IPAddressView.class},
				{"Gestures", GestureBuilderActivity.class}, {"Backup", Backup.class}};
		for (Object[] screen : screens) {
			// Clicks the row by its position in the key list. Only RecoverMasterKey and Backup
			// pass the master key on.
			rows.performItemClick(null, keys.indexOf(screen[0]), 0);
			Intent intent = nextStarted(settings);
			assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
			if (screen[0].equals("RecoverMasterKey") || screen[0].equals("Backup"))
				assertEquals(KEY, intent.getStringExtra("MasterKey"));
		}
		rows.performItemClick(null, keys.indexOf("Restore"), 0);
		// Restore shows an upgrade alert instead of opening a screen.
		assertEquals("Please upgrade to paid version to restore your passwords.", alertText());
		controller.destroy();
		// After destroy, no broadcast receiver stays registered.
		assertTrue(shadowOf(settings.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void fontSizeIsSavedAndTheListFollowsIt() {
		FontSettingsView font = start(FontSettingsView.class, null).get();
		font.seekBar.setProgress(40);
		font.okBtn.performClick();
		assertEquals(40, font.getSharedPreferences("PrefFile", 0).getInt("FontSizeKey", 0));
		assertTrue(font.isFinishing());
		ListView rows = signedIn("").getListView();
		assertEquals("Site", rowText(rows, 1, R.id.name));
		TextView name = (TextView) rows.getChildAt(1).findViewById(R.id.name);
		// A font size of 40 scales the base size 15.5 by 1.4, then by the display's scaled
		// density.
		assertEquals(15.5f * 1.4f * rows.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.01f);
	}

	@Test
	public void ipAddressIsSaved() {
		IPAddressView screen = start(IPAddressView.class, null).get();
		screen.ipAddressEdit.setText("desktop.local");
		screen.okBtn.performClick();
		assertTrue(screen.isFinishing());
		// A freshly started screen shows the saved address.
		assertEquals("desktop.local", start(IPAddressView.class, null).get().ipAddressEdit.getText().toString());
	}

	@Test
	public void clipboardExportCopiesTheList() {
		MyPasswordList list = signedIn("web.example");
		shadowOf(list).clickMenuItem(R.id.exportPassClip);
		ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is a heading line, then one line per entry, each ending with a comma.
		assertEquals("Name,UserID,Password,URL,Note,\nSiteweb.example,bob,pw,web.example,,\n",
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Password list has been copied to your clipboard.", toastText());
	}

	@Test
	public void csvImportAddsEntriesAndRejectsWrongHeading() throws Exception {
		MyPasswordList list = signedIn();
		File csv = new File(Environment.getExternalStorageDirectory(), "Password360/password360.csv");
		// The import screen fills in this path by default.
		write(csv, "Name,UserID,Password,URL,Note\nBank,bob,pw,bank.example,mine\n");
		shadowOf(list).clickMenuItem(R.id.importPassword);
		final ImportView screen = (ImportView) opened(list, ImportView.class);
		assertEquals(csv.getAbsolutePath(), screen.fileNameEdit.getText().toString());
		screen.importBtn.performClick();
		// The screen finishes only when the import is done, so the looper is polled.
		assertTrue(waitFor(() -> screen.isFinishing()));
		assertEquals("Bank", rowText(start(MyPasswordList.class, KEY).get().getListView(), 1, R.id.name));
		// The first heading is "Title" instead of "Name", so the import is rejected.
		write(csv, "Title,UserID,Password,URL,Note\n");
		shadowOf(list).clickMenuItem(R.id.importPassword);
		((ImportView) opened(list, ImportView.class)).importBtn.performClick();
		assertTrue(waitFor(() -> alertText() != null && alertText().contains("column headings are incorrect")));
	}

	static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	static Activity started(Context context, Class<? extends Activity> screen, String expiry) {
		// Stores the expiry setting before the screen starts, so that screen reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sessionExpiry", expiry).commit();
		return start(screen, KEY).get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void idleScreensCloseUnlessNever() throws Exception {
		MyPasswordList list = signedIn();
		Field last = Session.class.getDeclaredField("mLastActivity");
		last.setAccessible(true);
		for (Class<? extends Activity> screen : new Class[] {MyPasswordList.class, SearchView.class, NewPasswordView.class}) {
			// "99" is the setting this test expects never to close a screen. "1" does close one.
			Activity never = started(list, screen, "99");
			final Activity idle = started(list, screen, "1");
			// Moving Session's last activity 100 minutes back makes the "1" screen idle.
			last.set(null, new Date(System.currentTimeMillis() - 100 * 60000L));
			assertTrue(screen.getName(), waitFor(() -> idle.isFinishing()));
			assertFalse(screen.getName(), never.isFinishing());
		}
		// Resets the last activity so later tests do not start already idle.
		Session.updateLastActivity();
	}

	@Test
	public void screenOffClosesTheList() {
		MyPasswordList list = signedIn();
		// A SCREEN_OFF broadcast closes the list.
		list.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void ratePromptOnEveryFifthOpeningUntilRated() {
		signedIn();
		// signedIn counts as the first opening, so the prompt appears on openings 5 and 10. The
		// positive button at 5 opens the store page. The neutral button at 10 sets ReminderMeLater
		// to false.
		for (int opening = 2; opening <= 10; opening++) {
			MyPasswordList list = start(MyPasswordList.class, KEY).get();
			AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
			boolean shown = prompt != null && prompt.isShowing();
			assertEquals(opening % 5 == 0, shown);
			if (shown)
				prompt.getButton(opening == 5 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
			idle();
			if (opening == 5)
				assertEquals("market://details?id=com.weltatra.PasswordGuardLite", nextStarted(list).getDataString());
			if (opening == 10)
				assertFalse(list.getSharedPreferences("PassBoxLitePreference", 0).getBoolean("ReminderMeLater", true));
		}
	}

	@Test
	public void buyOpensMarketAndExitClosesTheList() {
		PasswordGaurd signIn = start(PasswordGaurd.class, null).get();
		// Buy opens a store details page.
		signIn.buyItBtn.performClick();
		Intent market = nextStarted(signIn);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().startsWith("market://details?id="));
		MyPasswordList list = signedIn();
		shadowOf(list).clickMenuItem(R.id.exitMenu);
		assertTrue(list.isFinishing());
	}
}

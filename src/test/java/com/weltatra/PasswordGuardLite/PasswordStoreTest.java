/*
 * Tests of master key registration, sign-in, recovery and change, of adding, viewing, editing and
 * deleting entries, of search, and of the sync files shared with the desktop on external storage.
 * Each screen is driven through its widgets. Results are read from the next started intent, the
 * latest alert or toast, or the decrypted sync file. The helpers register, recover and change fill
 * a screen and return its alert text. pcFile writes an encrypted PC sync file, made of a header
 * line, a column line and the rows built by pcRow, which the list merges when it opens.
 */
package com.weltatra.PasswordGuardLite;

import static com.weltatra.PasswordGuardLite.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasswordStoreTest {
	@Test
	public void registerOpensListOfNewKeyAndRejectsBlankMismatchedExistingKeyOrNoQuestion() {
		// Matching keys and question position 1 open the list for the new key.
		Intent list = nextStarted(register("Tiger", "Tiger", 1));
		assertEquals(MyPasswordList.class.getName(), list.getComponent().getClassName());
		assertEquals("Tiger", list.getStringExtra("MasterKey"));
		// Each row holds the key, the retyped key, the spinner position and the expected alert.
		// "Tiger" already exists because of the registration above. A trailing space makes the two
		// keys differ. Position 0 means no question was chosen.
		String[][] failures = {{" ", " ", "1", "Master key cannot be blank."}, {"Lion", "Lion ", "1", "Master keys must match."},
				{"Tiger", "Tiger", "1", "Master Key already exists."}, {"Lion", "Lion", "0", "You must provide your security question and answer."}};
		for (String[] failure : failures) {
			// A failed registration starts no screen.
			assertNull(nextStarted(register(failure[0], failure[1], Integer.parseInt(failure[2]))));
			assertEquals(failure[3], alertText());
		}
	}

	@Test
	public void signInOpensListAndRejectsWrongKey() {
		TestSupport.register("Tiger");
		PasswordGaurd screen = start(PasswordGaurd.class, null).get();
		// Drops any activity queued while the screen opened, so the null check below sees only the
		// result of the click.
		shadowOf(screen).clearNextStartedActivities();
		screen.masterKeyEdit.setText("Lion");
		screen.signInBtn.performClick();
		assertEquals("You've entered an incorrect master key or your master key does not exist.", alertText());
		assertNull(nextStarted(screen));
		screen.masterKeyEdit.setText("Tiger");
		screen.signInBtn.performClick();
		assertEquals("Tiger", nextStarted(screen).getStringExtra("MasterKey"));
	}

	@Test
	public void recoveryShowsKeyAndRejectsWrongAnswerUnknownQuestionOrForgottenQuestion() {
		TestSupport.register("Tiger");
		MasterKeyRecovery screen = start(MasterKeyRecovery.class, null).get();
		// Tiger was registered with question 1 and answer "Rex". A wrong answer, a question that
		// was never registered and position 0 each give their own message.
		assertEquals(screen.getString(R.string.SecurityQuestionAndAnswerIncorrect), recover(screen, 1, "Max"));
		assertEquals(screen.getString(R.string.SecQuestionAnsDoesNotExist), recover(screen, 2, "Rex"));
		assertEquals(screen.getString(R.string.SecQuestionAnsMissingValues), recover(screen, 0, "Rex"));
		recover(screen, 1, "Rex");
		assertEquals("Tiger", screen.masterKeyTextView.getText().toString());
		// Position 5 of the question spinner shows the technical support text instead of taking an
		// answer. idle lets the selection listener run.
		screen.questionsSpinner.setSelection(5);
		idle();
		assertEquals(MyConstants.TechnicalSupport, alertText());
	}

	@Test
	public void listShowsEntriesOfKeySortedByNameScaledByFontAndHidesUserIdAndPassword() {
		addEntry("Tiger", "Zeta", "zed", "pw", "");
		addEntry("Tiger", "alpha", "al", "pw", "");
		addEntry("Lion", "Beta", "be", "pw", "");
		// A font size of 20 is stored in "PrefFile". Setting PasswordVisibility to false hides the
		// user id and password views.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefFile", 0).edit().putInt("FontSizeKey", 20).commit();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PasswordVisibility", false).commit();
		ListView list = openList("Tiger").get().mListView;
		// The count is the two Tiger entries plus two other list rows. Lion's Beta is not listed,
		// and lowercase "alpha" sorts ahead of "Zeta".
		assertEquals(4, list.getCount());
		assertEquals("alpha", rowText(list, 1, R.id.name));
		assertEquals("Zeta", rowText(list, 2, R.id.name));
		// 18.6 is 15.5 × 1.2, the same scale the font test checks as 15.5 × 1.4 for a size of 40.
		assertEquals(18.6f, ((TextView) list.getChildAt(1).findViewById(R.id.name)).getTextSize(), 0.01f);
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.password).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.userid).getVisibility());
	}

	@Test
	public void addEntryAlertsOnEmptyRequiredFieldAndWritesPhoneSyncFile() throws Exception {
		mountStorage();
		MyPasswordList list = openList("Tiger").get();
		list.mAddButton.performClick();
		NewPasswordView screen = Robolectric.buildActivity(NewPasswordView.class, nextStarted(list)).setup().get();
		screen.nameEdit.setText("Gmail");
		screen.passwordEdit.setText("pw");
		// The user id is still empty, so saving shows an alert and the screen stays open.
		screen.saveBtn.performClick();
		assertEquals("You must provide all required fields.", alertText());
		assertFalse(screen.isFinishing());
		screen.userIdEdit.setText("bob");
		screen.saveBtn.performClick();
		assertTrue(screen.isFinishing());
		// The decrypted phone sync file starts with the key in capitals. It ends with the new row:
		// empty URL and note, a date, N for not deleted, and "|".
		assertTrue(syncFile(new Encryption("PLACEHOLDER_KEY_24_CHARS", "PLACEHLD")).matches("(?s)TIGER,.*\nGmail,bob,pw,,,[^,]+,N,\\|\n"));
	}

	@Test
	public void viewIsReadOnlyAndEditSavesFromListOptions() {
		addEntry("Tiger", "Gmail", "bob", "pw", "mail.com");
		ActivityController<MyPasswordList> controller = openList("Tiger");
		ListView list = controller.get().mListView;
		// Item 0 of the row options opens the entry read-only, with Save disabled. Item 1 opens it
		// for editing.
		NewPasswordView view = Robolectric.buildActivity(NewPasswordView.class, option(controller.get(), list, 1, 0)).setup().get();
		assertEquals("mail.com", view.urlEdit.getText().toString());
		assertFalse(view.saveBtn.isEnabled());
		view.backBtn.performClick();
		assertTrue(view.isFinishing());
		NewPasswordView edit = Robolectric.buildActivity(NewPasswordView.class, option(controller.get(), list, 1, 1)).setup().get();
		edit.passwordEdit.setText("secret");
		edit.saveBtn.performClick();
		// The list shows the edited entry only after a pause and resume.
		controller.pause().resume();
		assertEquals(3, list.getCount());
		assertEquals("secret", rowText(list, 1, R.id.password));
	}

	@Test
	public void deleteConfirmedLeavesListAndJoinsDeletedListOfSyncFile() throws Exception {
		mountStorage();
		addEntry("Tiger", "Gmail", "bob", "pw", "mail.com");
		MyPasswordList list = openList("Tiger").get();
		// Item 2 is delete. It asks for confirmation and starts no screen.
		assertNull(option(list, list.mListView, 1, 2));
		confirm();
		assertEquals(2, list.mListView.getCount());
		// The deleted entry stays in the phone sync file, flagged Y.
		assertTrue(syncFile(new Encryption("REPLACE_WITH_24_BYTE_KEY", "IV_8BYTE")).matches("(?s).*\nGmail,bob,pw,mail.com,,[^,]+,Y,\\|\n"));
	}

	@Test
	public void searchTitlesResultsAndViewsEditsAndDeletesThem() {
		addEntry("Tiger", "Gmail", "bob", "pw", "");
		addEntry("Tiger", "Hotmail", "bob", "pw", "");
		addEntry("Tiger", "Bank", "bob", "pw", "");
		MyPasswordList list = openList("Tiger").get();
		list.mSearch.performClick();
		ActivityController<SearchView> controller = Robolectric.buildActivity(SearchView.class, nextStarted(list)).setup();
		SearchView search = controller.get();
		// "MAIL" matches Gmail and Hotmail but not Bank, so the search ignores case.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MAIL"));
		assertEquals("2 results for \"MAIL\"", search.searchTitle.getText().toString());
		Intent view = option(search, search.getListView(), 0, 0);
		assertEquals("Gmail", view.getStringExtra("name"));
		assertEquals("V", view.getStringExtra("Action"));
		assertEquals("E", option(search, search.getListView(), 1, 1).getStringExtra("Action"));
		option(search, search.getListView(), 0, 2);
		confirm();
		// Deleting a result runs the search again and updates the count in the title.
		assertEquals("1 results for \"MAIL\"", search.searchTitle.getText().toString());
		assertEquals("Hotmail", rowText(search.getListView(), 0, R.id.name));
		// The cursors kept by the search screen are still open after the search runs again.
		for (android.database.Cursor cursor : shadowOf(search).getManagedCursors())
			assertFalse(cursor.isClosed());
		controller.destroy();
		// After destroy the screen's timer is cancelled, and java.util.Timer throws
		// IllegalStateException when anything is scheduled on a cancelled timer.
		assertThrows(IllegalStateException.class, () -> search.timer.schedule(new java.util.TimerTask() {
			public void run() {
			}
		}, 60000));
	}

	@Test
	public void securityQuestionChangeReplacesOldOneAndNeedsQuestionAndAnswer() {
		TestSupport.register("Tiger");
		RegisterSecurityQuestion screen = start(RegisterSecurityQuestion.class, "Tiger").get();
		// The screen preselects the registered question 1 and its answer.
		assertEquals(1, screen.questionsSpinner.getSelectedItemPosition());
		assertEquals("Rex", screen.answerTextView.getText().toString());
		screen.answerTextView.setText(" ");
		screen.saveBtn.performClick();
		assertEquals(screen.getString(R.string.SecQuestionAnsMissingValues), alertText());
		screen.questionsSpinner.setSelection(3);
		screen.answerTextView.setText("Paris");
		screen.saveBtn.performClick();
		assertTrue(screen.isFinishing());
		MasterKeyRecovery recovery = start(MasterKeyRecovery.class, null).get();
		// The old question no longer recovers the key. Only the new one does.
		assertEquals(screen.getString(R.string.SecQuestionAnsDoesNotExist), recover(recovery, 1, "Rex"));
		recover(recovery, 3, "Paris");
		assertEquals("Tiger", recovery.masterKeyTextView.getText().toString());
	}

	@Test
	public void changeMasterKeyMovesEntriesAndRejectsWrongCurrentKeyMismatchOrExistingKey() {
		TestSupport.register("Tiger");
		TestSupport.register("Lion");
		addEntry("Tiger", "Gmail", "bob", "pw", "");
		ChangeMasterKey screen = start(ChangeMasterKey.class, null).get();
		// Each row holds the current key, the new key, the retyped key and the start of the
		// expected alert. Messages are checked by prefix because the wrong-key message goes on
		// past "current". Lion already exists, so it cannot become the new key.
		String[][] failures = {{"Tiger", "", "", "You must enter all required fields."}, {"Puma", "Cat", "Cat", "You have entered an incorrect current"},
				{"Tiger", "Cat", "Dog", "New Master Keys must match."}, {"Tiger", "Lion", "Lion", "The new Master Key already exists."}};
		for (String[] failure : failures)
			assertTrue(change(screen, failure[0], failure[1], failure[2]).startsWith(failure[3]));
		// On success, Tiger's entries move to Puma and Tiger no longer signs in.
		change(screen, "Tiger", "Puma", "Puma");
		assertEquals("Your Master Key has been changed. You must Sign in again using new Master Key.", toastText());
		assertEquals("Gmail", rowText(openList("Puma").get().mListView, 1, R.id.name));
		PasswordGaurd signIn = start(PasswordGaurd.class, null).get();
		shadowOf(signIn).clearNextStartedActivities();
		signIn.masterKeyEdit.setText("Tiger");
		signIn.signInBtn.performClick();
		assertNull(nextStarted(signIn));
		signIn.masterKeyEdit.setText("Puma");
		signIn.signInBtn.performClick();
		assertNotNull(nextStarted(signIn));
	}

	@Test
	public void pcSyncFileRowsAreMergedThenFileDeletedWithMessage() throws Exception {
		mountStorage();
		// a row without a date for an existing entry, and a line break after the last row, are passed over
		File file = pcFile(pcRow("Bank", "pw", "2020", "N") + "\r\nBank,bob,pw,|\r\n");
		MyPasswordList list = openList("Tiger").get();
		// idle lets the merge finish and show its alert.
		idle();
		assertEquals("Password entries have been synchronized with your desktop.", alertText());
		// The PC file is deleted once it has been merged.
		assertFalse(file.exists());
		assertEquals("Bank", rowText(list.mListView, 1, R.id.name));
	}

	@Test
	public void pcSyncNewerRowReplacesOlderRowDoesNotAndDeletedRowRemoves() throws Exception {
		mountStorage();
		addEntry("Tiger", "A", "bob", "old", "");
		addEntry("Tiger", "B", "bob", "old", "");
		addEntry("Tiger", "C", "bob", "old", "");
		// A has a later date, so it replaces the phone row. B has an earlier date, so it does not.
		// C is flagged Y, so it is removed. That leaves A, B and two other list rows.
		pcFile(pcRow("A", "new", "2099", "N") + pcRow("B", "new", "2000", "N") + pcRow("C", "new", "2099", "Y"));
		ListView list = openList("Tiger").get().mListView;
		assertEquals(4, list.getCount());
		assertEquals("new", rowText(list, 1, R.id.password));
		assertEquals("old", rowText(list, 2, R.id.password));
	}

	private static RegisterMasterKey register(String key, String retype, int question) {
		RegisterMasterKey screen = start(RegisterMasterKey.class, null).get();
		screen.masterKeyEdit.setText(key);
		screen.retypeMasterKeyEdit.setText(retype);
		screen.questionsSpinner.setSelection(question);
		screen.answerEdit.setText("Rex");
		screen.registerBtn.performClick();
		return screen;
	}

	private static String recover(MasterKeyRecovery screen, int question, String answer) {
		screen.questionsSpinner.setSelection(question);
		idle();
		screen.answerTextView.setText(answer);
		screen.recoverBtn.performClick();
		return alertText();
	}

	private static String change(ChangeMasterKey screen, String current, String key, String retype) {
		screen.masterKeyEdit.setText(current);
		screen.newMasterKeyEdit.setText(key);
		screen.retypeMasterKeyEdit.setText(retype);
		screen.saveBtn.performClick();
		return alertText();
	}

	private static String syncFile(Encryption encryption) throws Exception {
		// The phone sync file is encrypted as a whole, so it is decrypted before being matched.
		return encryption.Decrypt(Files.readString(new File(Environment.getExternalStorageDirectory(), "Password360/password360phone.synch").toPath()));
	}

	private static String pcRow(String name, String password, String year, String deleted) {
		// Each row starts with CRLF so it joins after the column line. Only the year of the date
		// varies between rows.
		return "\r\n" + name + ",bob," + password + ",,," + year + "-01-01 10:00:00 AM," + deleted + ",|";
	}

	private static File pcFile(String rows) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Password360/password360pc.synch");
		file.getParentFile().mkdirs();
		// The header names the key in capitals, as the phone file does, followed by the column
		// headings.
		String text = "TIGER,FREE,|\r\nName,UserID,Password,URL,Note,LastUpdate,Delete,|" + rows;
		Files.writeString(file.toPath(), new Encryption("SYNC_KEY_PLACEHOLDER_24C", "SYNC_IV8").Encrypt(text));
		return file;
	}
}

/*
 * Tests the encrypted side of ImportExport: the export menu, the daily .bak that the list keeps
 * and refreshes after changes, and restoring from it under the right and the wrong master key.
 * registerWithEntry mounts storage, registers Alpha1 with one Gmail entry and clears the global
 * backup flags, so each test opens the list with no backup pending. cipherText reads a file and
 * asserts that it is one line, as SimpleEncryption writes.
 */
package com.weltatra.PasswordGuardLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EncryptedBackupTest {
	private static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "Password360");
	}

	private static void registerWithEntry() {
		TestSupport.mountStorage();
		TestSupport.start(PasswordGaurd.class, null);
		TestSupport.register("Alpha1");
		TestSupport.addEntry("Alpha1", "Gmail", "bob", "pw1", "mail.com");
		Globals.UpdateCount = 0;
		Globals.TriggerBackup = false;
	}

	private static String cipherText(File file) throws Exception {
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(1, lines.size());
		return lines.get(0);
	}

	/**
	 * Counts the calls the app made to BackupManager.dataChanged, which ask the system to run the
	 * backup agent.
	 */
	private static int dataChangedCount(MyPasswordList list) {
		return shadowOf(new BackupManager(list)).getDataChangedCount();
	}

	@Test
	public void exportMenuWritesEncryptedList() throws Exception {
		registerWithEntry();
		MyPasswordList list = TestSupport.start(MyPasswordList.class, "Alpha1").get();
		shadowOf(list).clickMenuItem(R.id.export);
		// The lower-case key still decrypts because SimpleEncryption upper-cases the key; the text
		// starts with the upper-cased key, then the header, with "," after each field and "|"
		// closing each section.
		String text = SimpleEncryption.decrypt("alpha1", cipherText(new File(folder(), "password360.csv")));
		assertTrue(text, text.startsWith("ALPHA1,|\nName,UserID,Password,URL,Note,|\nGmail,bob,pw1,mail.com,"));
	}

	@Test
	public void listBacksUpDailyAndAgainAfterChange() throws Exception {
		registerWithEntry();
		File stale = new File(folder(), "20000101.bak");
		// After the list opens, only today's file matches, so the list removes other .bak files.
		assertTrue(stale.createNewFile());
		ActivityController<MyPasswordList> list = TestSupport.start(MyPasswordList.class, "Alpha1");
		File today = ImportExport.GetTodaysBackupFile();
		assertArrayEquals(new String[] {today.getName()}, folder().list((directory, name) -> name.contains(".bak")));
		assertEquals(1, dataChangedCount(list.get()));
		// A second list opened on the same day neither adds a file nor calls dataChanged again.
		TestSupport.start(MyPasswordList.class, "Alpha1");
		assertEquals(1, dataChangedCount(list.get()));
		TestSupport.addEntry("Alpha1", "Bank", "ann", "pw2", "");
		// A change followed by a resume rewrites today's file in place: still one .bak, and
		// dataChanged rises to 2.
		list.pause().resume();
		assertTrue(SimpleEncryption.decrypt("Alpha1", cipherText(today)).contains("Bank,ann,pw2"));
		assertArrayEquals(new String[] {today.getName()}, folder().list((directory, name) -> name.contains(".bak")));
		assertEquals(2, dataChangedCount(list.get()));
		// a key with no entries writes no backup, and the old one stays
		Globals.TriggerBackup = true;
		TestSupport.start(MyPasswordList.class, "Empty1");
		Globals.TriggerBackup = false;
		assertEquals(1, folder().list((directory, name) -> name.startsWith(today.getName())).length);
	}

	@Test
	public void backupFileRestoresEntries() throws Exception {
		registerWithEntry();
		// A password holding a comma, a quote and a bar checks that the separators survive a
		// backup and restore.
		TestSupport.addEntry("Alpha1", "Bank", "ann", "a,b'c|d", "");
		MyPasswordList list = TestSupport.start(MyPasswordList.class, "Alpha1").get();
		list.dataAccess.DeletePassword("Alpha1", "Gmail", "bob");
		list.dataAccess.DeletePassword("Alpha1", "Bank", "ann");
		ImportExport importExport = new ImportExport("alpha1", list);
		File backup = ImportExport.GetTodaysBackupFile();
		// GetMasterKeyFromBackupFile returns the key in the upper case in which the backup stores
		// it, even though ImportExport was built with "alpha1".
		assertEquals("ALPHA1", importExport.GetMasterKeyFromBackupFile(backup));
		importExport.importEncrypted(backup, "Alpha1");
		TestSupport.idle();
		// A successful import closes the list screen.
		assertTrue(list.isFinishing());
		Cursor restored = list.dataAccess.GetMyPasswords("Alpha1");
		assertEquals(2, restored.getCount());
		restored.moveToFirst();
		// Index 3 is Password in the column order of DataAccess.
		assertEquals("a,b'c|d", restored.getString(3));
	}

	@Test
	public void otherKeyNeitherDecryptsNorRestores() throws Exception {
		registerWithEntry();
		MyPasswordList list = TestSupport.start(MyPasswordList.class, "Alpha1").get();
		File backup = ImportExport.GetTodaysBackupFile();
		try {
			// Under another key the GCM tag check fails, so decrypt must throw.
			SimpleEncryption.decrypt("Beta2", cipherText(backup));
			fail();
		} catch (Exception expected) {
		}
		ImportExport otherKey = new ImportExport("Beta2", list);
		// A backup the key cannot decrypt yields "" rather than an exception.
		assertEquals("", otherKey.GetMasterKeyFromBackupFile(backup));
		otherKey.importEncrypted(backup, "Beta2");
		// Here the ImportExport is built for Alpha1 but is asked to restore under Beta2; like the
		// attempt above, it must add nothing and leave the screen open.
		new ImportExport("Alpha1", list).importEncrypted(backup, "Beta2");
		TestSupport.idle();
		assertEquals("Unable to restore the backup because it was created under different Master Key.", TestSupport.alertText());
		assertFalse(list.isFinishing());
		assertEquals(0, list.dataAccess.GetMyPasswords("Beta2").getCount());
	}
}

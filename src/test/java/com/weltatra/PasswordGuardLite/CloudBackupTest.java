/*
 * Robolectric tests of the backup paths: the Backup screen writing to the SD card and Dropbox, the
 * password list uploading today's .bak to Google Drive, a first sign-in restoring from Drive, the
 * backup agent, and a restore under the wrong key. Before each test, fresh temporary folders are
 * set as system properties, and later assertions read uploaded files from them. The global backup
 * flags are reset and storage is mounted. uploadBackup and signIn are the shared steps that most
 * tests build on.
 */
package com.weltatra.PasswordGuardLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.weltatra.PasswordGuardLite.CloudBackup.GDriveBackup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowBackupDataOutput;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();
	File drive, dropbox, appFolder;

	@Before
	public void setUp() throws Exception {
		drive = temporary.newFolder();
		dropbox = temporary.newFolder();
		// Uploads end up in these folders, so each test reads its own uploads and none from an
		// earlier run.
		System.setProperty("drive.stub.dir", drive.getPath());
		System.setProperty("dropbox.stub.dir", dropbox.getPath());
		// These are static, so without the reset they would carry over from an earlier test in the
		// same process.
		Globals.UpdateCount = 0;
		Globals.TriggerBackup = false;
		TestSupport.mountStorage();
		appFolder = new File(Environment.getExternalStorageDirectory(), "Password360");
	}

	@Test
	public void backupScreenSavesToSdCardClearOrEncryptedAndToDropbox() throws Exception {
		TestSupport.register("Key1");
		TestSupport.addEntry("Key1", "Bank", "joe", "pw1", "");
		// the SD card backup makes its folder
		for (File file : appFolder.listFiles())
			file.delete();
		assertTrue(appFolder.delete());
		ActivityController<Backup> controller = TestSupport.start(Backup.class, "Key1");
		Backup screen = controller.get();
		// With no storage box checked, the click only raises this alert and writes nothing.
		screen.okBtn.performClick();
		assertEquals("You must select at least 1 backup storage option.", TestSupport.alertText());
		screen.sdcardCheckBox.setChecked(true);
		screen.okBtn.performClick();
		File file = new File(appFolder, "password360.csv");
		// The leading newline checks that the entry starts its own line after the header, in clear
		// text.
		assertTrue(read(file).contains("\nBank,joe,pw1,"));
		screen.encryptedCheckBox.setChecked(true);
		screen.okBtn.performClick();
		// Checking the encrypted box makes the next click overwrite the same file with cipher
		// text, which decrypt reads back to the same line.
		assertTrue(decrypt(read(file)).contains("\nBank,joe,pw1,"));
		screen.sdcardCheckBox.setChecked(false);
		screen.dropCheckBox.setChecked(true);
		screen.okBtn.performClick();
		// DropBoxStorage uploads only once the screen resumes after sign-in, so this pause and
		// resume is what sends the file.
		controller.pause().resume();
		assertTrue(decrypt(read(new File(dropbox, "password360.csv"))).contains("\nBank,joe,pw1,"));
		assertEquals("Backup file saved to Dropbox as password360.csv", TestSupport.toastText());
	}

	@Test
	public void listUploadsTheBackupToDriveWhenGoogleIsChosen() throws Exception {
		uploadBackup();
		File folder = new File(drive, "Password360");
		String[] names = folder.list();
		// One uploaded file plus its .properties metadata.
		assertEquals(2, names.length);
		// If names[0] is the metadata file, replace strips its suffix, and if it is the data file,
		// replace leaves the name as it is, so either order from list() gives the uploaded file.
		File uploaded = new File(folder, names[0].replace(".properties", ""));
		assertTrue(read(new File(uploaded + ".properties")).contains("title=Password360Backup.encrypted.bak"));
		// The upload must be byte for byte today's local .bak.
		assertEquals(read(ImportExport.GetTodaysBackupFile()), read(uploaded));
	}

	@Test
	public void firstSignInRestoresFromDriveAndOpensTheList() throws Exception {
		uploadBackup();
		// With the database and local files gone, the only copy of the entry is the one on Drive.
		RuntimeEnvironment.getApplication().deleteDatabase("mypasswordguard.db");
		for (File file : appFolder.listFiles())
			file.delete();
		PasswordGaurd screen = signIn();
		TestSupport.confirm();
		// The restore runs in the background, so the test polls until the list screen is started.
		assertTrue(TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
		MyPasswordList list = Robolectric.buildActivity(MyPasswordList.class, TestSupport.nextStarted(screen)).setup().get();
		assertEquals("Bank", TestSupport.rowText(list.getListView(), 1, R.id.name));
	}

	@Test
	public void restoreWithNoBackupOnDriveSaysSoAndAsksForAnAccount() throws Exception {
		// No uploadBackup here, so the Drive folder holds nothing to restore.
		PasswordGaurd screen = signIn();
		TestSupport.confirm();
		assertTrue(TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
		assertEquals("Your data was not found under this gmail account. Select a different account.", TestSupport.toastText());
		assertEquals(999, shadowOf(screen).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void backupAgentSendsTheBackupAndRestoresItAsCloudBak() throws Exception {
		appFolder.mkdirs();
		Files.write(new File(appFolder, "20240101.bak").toPath(), "saved".getBytes());
		MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
		BackupDataOutput output = BackupDataOutputFactory.newInstance();
		agent.onBackup(null, output, state());
		BackupDataEntity entity = ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities().get(1);
		assertEquals("passwordboxlite", entity.key());
		assertEquals("saved", new String(entity.data()));
		// An existing, longer file checks that restore replaces the whole file: "restored" is
		// shorter, so any leftover bytes would break the equality below.
		Files.write(new File(appFolder, "Password360Cloud.bak").toPath(), "an older, longer backup".getBytes());
		// The entity under another key comes first and must be passed over.
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("other", "x"))
				.addEntity(BackupDataEntity.create("passwordboxlite", "restored")).build(), 1, state());
		assertEquals("restored", read(new File(appFolder, "Password360Cloud.bak")));
	}

	@Test
	public void restoreThatFailsIsNotReportedComplete() throws Exception {
		uploadBackup();
		boolean[] reported = {false};
		new GDriveBackup(signIn(), ImportExport.GetTodaysBackupFile(), "RESTORE", key -> reported[0] = true, "OtherKey").TakeAction();
		// the downloaded backup is read, then fails to decrypt under the other key
		assertTrue(TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("FILE").isEmpty()));
		// Even after the failure is logged, the completion callback has not run.
		assertFalse(reported[0]);
	}

	private void uploadBackup() throws Exception {
		TestSupport.register("Key1");
		TestSupport.addEntry("Key1", "Bank", "joe", "pw1", "");
		PasswordGaurd screen = signIn();
		// the list opens with no cloud option (today's .bak is made), then resumes with Google: one upload
		ActivityController<MyPasswordList> list = Robolectric.buildActivity(MyPasswordList.class, TestSupport.nextStarted(screen)).setup();
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("cloudStorageOption", "1").commit();
		list.pause().resume();
		// The test takes UpdateCount dropping back to 0 as the upload having finished.
		assertTrue(TestSupport.waitFor(() -> Globals.UpdateCount == 0));
	}

	private PasswordGaurd signIn() {
		PasswordGaurd screen = TestSupport.start(PasswordGaurd.class, null).get();
		// Cleared so that nextStarted later returns the screen that this sign-in starts.
		shadowOf(screen).clearNextStartedActivities();
		screen.masterKeyEdit.setText("Key1");
		screen.signInBtn.performClick();
		return screen;
	}

	/**
	 * Each agent call gets its own new, empty state file.
	 */
	private ParcelFileDescriptor state() throws Exception {
		return ParcelFileDescriptor.open(temporary.newFile(), ParcelFileDescriptor.MODE_READ_WRITE);
	}

	private static String decrypt(String text) throws Exception {
		return new Encryption("REPLACE_WITH_24_BYTE_KEY", "IV_8BYTE").Decrypt(text);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}

/*
 * Robolectric tests of the password list screen: its header buttons, the options dialog of a row,
 * Wi-Fi sync with a desktop server, and the alert shown when no PC address is set. Each test
 * builds its list with listOf, which mounts storage, adds entries through the new-entry screen and
 * then opens the list. The menu helper fires options-menu items through the window panel.
 */
package com.weltatra.PasswordGuardLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;

import desktop.DesktopSyncServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordListTest {
	private static MyPasswordList listOf(String key, String... names) {
		TestSupport.mountStorage();
		for (String name : names)
			TestSupport.addEntry(key, name, "user", "secret", "");
		return TestSupport.openList(key).get();
	}

	private static void menu(MyPasswordList list, int item) {
		// Runs the item as if it were chosen from the options panel, so the list's menu handler
		// runs without showing a menu.
		list.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
	}

	@Test
	public void headerOpensNewAndSearchAndFirstRowOpensItsOptions() {
		MyPasswordList list = listOf("ListKey", "Mail", "Bank");
		list.mAddButton.performClick();
		assertEquals(NewPasswordView.class.getName(), TestSupport.nextStarted(list).getComponent().getClassName());
		list.mSearch.performClick();
		assertEquals(SearchView.class.getName(), TestSupport.nextStarted(list).getComponent().getClassName());
		ListView listView = list.mListView;
		// Row 1 is the first entry because the header takes position 0. Bank sorts ahead of Mail.
		assertEquals("Bank", TestSupport.rowText(listView, 1, R.id.name));
		listView.performItemClick(listView.getChildAt(1), 1, 0);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Options (Bank)", shadowOf(options).getTitle());
		// Item 0 of the options dialog opens the entry read-only, with Action "V".
		shadowOf(options).clickOnItem(0);
		Intent view = TestSupport.nextStarted(list);
		assertEquals("Bank", view.getStringExtra("name"));
		assertEquals("V", view.getStringExtra("Action"));
	}

	@Test
	public void wifiSyncMergesPcRowsByDateAndSendsPhoneRows() throws Exception {
		MyPasswordList list = listOf("SyncKey", "Mail", "Shop");
		IPAddressView address = TestSupport.start(IPAddressView.class, null).get();
		address.ipAddressEdit.setText("127.0.0.1");
		address.okBtn.performClick();
		File pcRows = new File(list.getCacheDir(), "pc");
		File received = new File(list.getCacheDir(), "received");
		// The first line is the PC header, then rows of name, user, password, URL, note, date and
		// delete flag. Bank exists only on the PC, so it is added. Mail's PC date is later than
		// the phone's, so the PC password wins. Shop's PC date is earlier, so the phone keeps
		// "secret".
		Files.write(pcRows.toPath(), ("PC,FREE,|\nBank,pc,pcpass,,,2020-01-02 10:00:00 AM,N,|\n"
				+ "Mail,user,newer,,,2099-01-02 10:00:00 AM,N,|\nShop,user,older,,,2000-01-02 10:00:00 AM,N,|\n").getBytes());
		DesktopSyncServer server = new DesktopSyncServer(pcRows, received, 8888);
		try {
			server.start();
			menu(list, R.id.wirelesssync);
			// Waits for three entries: Mail, Shop and Bank from the PC. The server is closed in
			// finally, so a failed wait does not leave port 8888 open.
			assertTrue(TestSupport.waitFor(() -> list.getListAdapter().getCount() == 3));
		} finally {
			server.close();
		}
		assertEquals("Bank", TestSupport.rowText(list.mListView, 1, R.id.name));
		assertEquals("newer", TestSupport.rowText(list.mListView, 2, R.id.password));
		assertEquals("secret", TestSupport.rowText(list.mListView, 3, R.id.password));
		String sent = new String(Files.readAllBytes(received.toPath()));
		// The server received the phone rows for Mail and Shop, both still carrying the phone
		// password.
		assertTrue(sent, sent.contains("\nMail,user,secret,") && sent.contains("\nShop,user,secret,"));
	}

	@Test
	public void wifiSyncWithoutAddressAsksForIt() {
		MyPasswordList list = listOf("NoAddressKey");
		menu(list, R.id.wirelesssync);
		// No IP address was saved, so the sync menu shows this alert and contacts no server.
		assertEquals("You must set IP address of your PC in settings screen.", TestSupport.alertText());
	}
}

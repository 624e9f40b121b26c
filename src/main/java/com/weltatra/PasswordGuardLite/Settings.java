/*
 * Shows the preference screen from the settings XML and sends taps on keyed entries to other
 * activities, passing on the "MasterKey" extra where those screens need it. A screen-off
 * ScreenLockReceiver is registered on create and removed on destroy, and each resume refreshes
 * Session's last activity. A shared-preference listener turns Globals.TriggerBackup on when the
 * cloud option becomes Google and off when it becomes None.
 */
package com.weltatra.PasswordGuardLite;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.weltatra.PasswordGuardLite.CloudBackup.GDriveBackup;
import com.weltatra.PasswordGuardLite.CloudBackup.IBackupRestoreNotification;

import java.io.File;

public class Settings extends PreferenceActivity implements IBackupRestoreNotification{

	private ScreenLockReceiver mScreenLockReceiver;
	private GDriveBackup mGDriveBackupAction;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
	 * listener held only in a local variable could be garbage-collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mOnPreferenceChange;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		mScreenLockReceiver = new ScreenLockReceiver(this);
	    IntentFilter screenLockoutIntent = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	    registerReceiver(mScreenLockReceiver, screenLockoutIntent);
	    
	    mOnPreferenceChange = new SharedPreferences.OnSharedPreferenceChangeListener() {
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					// The match ignores case; changes to other keys, or to other cloud options,
					// leave the flag as it was.
					if (key.equalsIgnoreCase("cloudStorageOption")) {
	                	if (MyPreferences.instance().getCloudOption() == MyPreferences.CloudOption.Google) {
	        	    		Globals.TriggerBackup = true;
	                	} else if (MyPreferences.instance().getCloudOption() == MyPreferences.CloudOption.None) {
	                		Globals.TriggerBackup = false;
	                	}
	                }
				}
			};
	    SharedPreferences sharedPrefs = PreferenceManager
		    	.getDefaultSharedPreferences(this);
	    sharedPrefs.registerOnSharedPreferenceChangeListener(mOnPreferenceChange);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.settingsmenu, menu);
		menu.getItem(0).setTitle(R.string.back_label);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the back entry is handled, and it closes settings; every other item is still
		// reported as handled.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case R.id.backMenu:
			finish();
		 	break;
		}
		return true;
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		// Keys must match exactly; a preference with an unlisted key does nothing here, yet the
		// click is still reported as handled.
		if (preference.getKey().equals("RecoverMasterKey")){
			openSecurityQuestionView();	
		}else if (preference.getKey().equals("ZoomListKey")){
			openFontSettingView();
		}else if (preference.getKey().equals("MasterKeyChange")){
			openChangeMasterKeyView();
		}else if (preference.getKey().equals("WIFISettings")){
			openWirelessSync();
		}else if (preference.getKey().equals("Gestures")){
			openGestures();
		}else if (preference.getKey().equals("Backup")){
			backupPasswordsInDropBox();
		}else if (preference.getKey().equals("Restore")){
			restorePasswords();
		}
		return true;
	}
	
	/**
	 * Only shows a notice; nothing is restored.
	 */
	private void restorePasswords(){
		 new AlertDialog.Builder(this.getListView().getContext())
		 .setMessage("Please upgrade to paid version to restore your passwords.")
		    .setPositiveButton("OK", null)
		    .setTitle("Restore Passwords").show();
	}
		
	private void openGestures(){
		Intent i = new Intent(this,GestureBuilderActivity.class);
		startActivity(i);	
	}
	
	private void openWirelessSync(){
		Intent i = new Intent(this,IPAddressView.class);
		startActivity(i);
	}
	
	/**
	 * Reads the key from this screen's own launch intent, so the security-question and backup
	 * entries need Settings to be started with the "MasterKey" extra.
	 */
	private void openSecurityQuestionView(){
		Intent secIntent = new Intent(this,RegisterSecurityQuestion.class);
		String masterKey = getIntent().getExtras().getString("MasterKey");
		secIntent.putExtra("MasterKey",masterKey);
		startActivity(secIntent);
	}
	
	private void openFontSettingView(){
		Intent fontIntent = new Intent(this,FontSettingsView.class);
		startActivity(fontIntent);	
	}
	
	private void openChangeMasterKeyView(){
		Intent changeMasterKeyIntent = new Intent(this,ChangeMasterKey.class);
		startActivity(changeMasterKeyIntent);			
	}
	
	/**
	 * Starts the Backup activity and hands it the master key from this screen's extra.
	 */
	private void backupPasswordsInDropBox(){
		String masterKey = getIntent().getExtras().getString("MasterKey");
		Intent i = new Intent(getBaseContext(),Backup.class);
		i.putExtra("MasterKey",masterKey);
		startActivity(i);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mScreenLockReceiver);
		super.onDestroy();
	}
	
	/**
	 * Refreshing the shared time here makes idle checks count from the return to settings.
	 */
	@Override
	protected void onResume() {
		Session.updateLastActivity();
		super.onResume();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("ITEM CLICKED", "YES");
	}
	
	private void createBackup() {
		String masterKey = getIntent().getExtras().getString("MasterKey");
		ImportExport importExport = new ImportExport(masterKey, this);
		File backupFile = importExport.getCurrentBackupFile();
		mGDriveBackupAction = new GDriveBackup(this, backupFile, 
				"BACKUP", this, masterKey);
    	if (MyPreferences.instance().getCloudOption() == MyPreferences.CloudOption.Google) {
    		mGDriveBackupAction.TakeAction();
    	}
	}
	
	@Override
	public void OnBackupRestoreComplete(String masterKey) {
	}
}

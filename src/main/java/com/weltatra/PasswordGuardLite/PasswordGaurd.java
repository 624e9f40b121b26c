/*
 * Sign-in screen. A master key that DataAccess knows opens the password list. When no master key
 * exists at all, the screen offers a Google Drive restore; otherwise it shows a mismatch alert. On
 * creation it creates the app folder on external storage and, on API levels above Froyo, asks
 * BackupManager for a restore. A finished Drive restore calls OnBackupRestoreComplete, whose
 * background task imports the backup if its master key matches the entered one and then signs in
 * again on the UI thread.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.api.GoogleApiClient;
import com.weltatra.PasswordGuardLite.CloudBackup.GDriveBackup;
import com.weltatra.PasswordGuardLite.CloudBackup.IBackupRestoreNotification;

import java.io.File;

public class PasswordGaurd extends Activity 
				implements NavigationDrawerFragment.NavigationDrawerCallbacks, 
						   IBackupRestoreNotification{
	
	Button registerBtn;
	EditText masterKeyEdit;
	DataAccess dataAccess;
	Context mContext;
	ImportExport mImportExport;
	/**
	 * Static guard so repeated sign-in triggers open the list only once. It is reset to false in
	 * each onResume.
	 */
	static boolean eventsHooked;
	Button recoverMasterKeyBtn;
	Button signInBtn;
	Button buyItBtn;
	
	boolean mDataCanbeRestored=false;//flag to check if cloud(G Drive) based restore should be done or not
	
	GDriveBackup mGDriveBackupAction=null;//pending Google Drive action, reconnected after a resolved connection request
	GoogleApiClient mGoogleApiClient;
	
	@Override
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		CreateAppDataPath();
		
		dataAccess=new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
		
		signInBtn=(Button)findViewById(R.id.signin_btn);
		masterKeyEdit=(EditText)findViewById(R.id.masterkey_edit);
		registerBtn=(Button)findViewById(R.id.newuser_label);
		recoverMasterKeyBtn=(Button)findViewById(R.id.forgotMasterKey_btn);
		buyItBtn=(Button)findViewById(R.id.buyApp);
		
		registerListeners();
		mContext=this;
		
		// Passing false leaves preferences the user already set untouched.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		
		MyPreferences.instance().init(this);
		
		if (canBackup()){
			mBackupManager=new BackupManager(this);
			// The observer only forwards each callback to its base implementation.
			mBackupManager.requestRestore(new RestoreObserver(){
				
				@Override 
				public void onUpdate (int nowBeingRestored, String currentPackage) {
					super.onUpdate(nowBeingRestored, currentPackage);
				}
				
				@Override
				public void restoreFinished (int error){
					super.restoreFinished(error);
				}

				@Override
				public void restoreStarting(int numPackages) {
					super.restoreStarting(numPackages);
				}
			});
		}
	}
	
	
	
	BackupManager mBackupManager;
	
	
	//method checks if device SDK version is high enough for backup restore
	public boolean canBackup(){
		// True for API levels above 8. Only then is the BackupManager restore requested.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
	}
	
	
	private void registerListeners(){
		
		
		recoverMasterKeyBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				startMasterKeyRecovery();
			}
		});
		
		masterKeyEdit.setOnKeyListener(new View.OnKeyListener(){

			// Enter signs in and consumes the key, while other keys return false so the field
			// handles them normally. Enter reaches this listener on both key down and key up.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean isEnterKey=false;
				if (keyCode==KeyEvent.KEYCODE_ENTER){
					SignIn();
					isEnterKey=true;
				}
				
				return isEnterKey;
			}
		});
		
		registerBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				openRegisterMasterView();
			}
		});
		
		signInBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				SignIn();
			}
		});
		
		buyItBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
					
				Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.PasswordBoxPlus"));
				startActivity(i);
			}
		});
	}
	
	
	
	private void SignIn(){
		String key=masterKeyEdit.getText().toString();
		
		// Created before the key check so the restore path's background task has an ImportExport
		// for this key.
		mImportExport=new ImportExport(key,this);
		
		if (dataAccess.MasterKeyExists(key)){
			// Because Enter can call SignIn twice in a row, this flag keeps the list from opening
			// twice.
			if (eventsHooked==false){
				eventsHooked=true;
				openMyPasswordList(key);
			}
		}
		else{
			
			// A restore is only offered when no master key is registered on the device. If some
			// other key exists, a wrong key gets the alert instead.
			if (dataAccess.anyMasterKeyExists()==false){
				RestoreFromCloud(key);
			}
			else{
				masterKeyDoesnotMatch();
			}
		}
	}
	
	
	private void openNewPasswordView(){
		Intent newPassViewIntent=new Intent(this,NewPasswordView.class);
		startActivity(newPassViewIntent);
	}
	
	
	private void openMyPasswordList(String masterKey){
		Intent myPasswordIntent=new Intent(this, MyPasswordList.class);
		myPasswordIntent.putExtra("MasterKey", masterKey);
		startActivity(myPasswordIntent);
	}
	
	
	private void openRegisterMasterView(){
		Intent registerMasterKeyIntent=new Intent(this, RegisterMasterKey.class);
		startActivity(registerMasterKeyIntent);
	}
	
	/**
	 * After the user resolves a Google Drive connection request, RESULT_OK reconnects the pending
	 * action. Any other result, or no pending action, does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		switch(requestCode){
		  
		  case GDriveBackup.PendingConnect:
			  if (resultCode==Activity.RESULT_OK && mGDriveBackupAction!=null){
				  mGDriveBackupAction.connect();
			  }
			  break;
			  
		  default:
			  super.onActivityResult(requestCode, resultCode, data);
			  break;
		}
		
	}
	
	
	
	
	private void RestoreFromCloud(final String key){

            new AlertDialog.Builder(mContext)
                    .setMessage("You can restore your data from Google Drive if you had previously backed up app's data using this app.\n\n\n*Note:The free version can only restore 10 entries. Upgrade to paid version to restore all of your data.\n\n\nShould I check your Google Drive for a backup to restore?")
                    .setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener()
                    {
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                //do G Drive stuff
                                mGDriveBackupAction = new GDriveBackup(PasswordGaurd.this, ImportExport.GetTodaysBackupFile(), "RESTORE", PasswordGaurd.this, key);
                                mGDriveBackupAction.TakeAction();
                            }
                    })
                    .setNegativeButton("Cancel", null)
                    .setTitle("Restore (Google Drive)")
                    .show();
	}
	
	
	private void masterKeyDoesnotMatch(){
		new AlertDialog.Builder(mContext)
	    .setMessage("You've entered an incorrect master key or your master key does not exist.")
	    .setPositiveButton("Ok",null).setTitle(R.string.Attention).show();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to this screen clears the key field and lets the next sign-in open the list
		// again.
		eventsHooked=false;
		masterKeyEdit.setText("");
	}
	
	
	private void startMasterKeyRecovery(){
		Intent recovery=new Intent(this,MasterKeyRecovery.class);
		startActivity(recovery);
	}
	
	
	/**
	 * Creates Password360 only if storage is mounted and writable. Any failure is printed and
	 * ignored.
	 */
	private void CreateAppDataPath(){
	  	   String state = Environment.getExternalStorageState();
		   try{
			   if (Environment.MEDIA_MOUNTED.equals(state)) {
				    File root = Environment.getExternalStorageDirectory();
				      if (root.canWrite()){
				      	
				      	File path = new File(root + "/Password360");
				      	if (!path.exists())
				      		path.mkdir();
				      	
				      }
				}
		   }
		   catch (Exception exp){exp.printStackTrace();}
	   	}



	@Override
	public void onNavigationDrawerItemSelected(int position) {
		
		
	}

    @Override
    public void OnBackupRestoreComplete(String masterKey){
        // Runs on an AsyncTask so file reading and database writes happen off the UI thread.
        new BackgroundWorker().execute(masterKey);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    class BackgroundWorker extends AsyncTask<String, String, File> {


        @Override
        protected void onPostExecute(File result)
        {
            super.onPostExecute(result);

            if (mDataCanbeRestored == true && result != null && result.exists())
            {

            }
        }


        @Override
        protected File doInBackground(String... keys)
        {
            // A missing backup file returns null and nothing is restored.
            File file = mImportExport.getCurrentBackupFile();

            if (file == null || !file.exists())
            {
                return null;
            }

            final String key = keys[0];

            if (file != null && file.exists())
            {
                mDataCanbeRestored = true;
                String masterKey = mImportExport.GetMasterKeyFromBackupFile(file);

                // Keys are compared case-insensitively, so "abc" matches "ABC" read from the
                // backup. On a mismatch nothing is imported, but the file is still returned.
                if (key.toUpperCase( ).contentEquals(masterKey.toUpperCase( )))
                {
                    // The key is registered before the import, so the later SignIn finds it
                    // through MasterKeyExists and opens the list.
                    dataAccess.AddNewMasterKey(key);

                    mImportExport.importEncrypted(file, key);

                    //data is installed, do sign in...
                    //use UI thread to do sign-in
                    runOnUiThread(new Runnable()
                    {
                        public void run() {
                            masterKeyEdit.setText(key);
                            SignIn();
                        }
                    });
                }
            }

            return file;
        }

    }

}

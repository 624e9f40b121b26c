/*
 * Exports the password entries of the signed-in master key as delimited text, optionally
 * encrypted, to external storage and/or through DropBoxStorage. onCreate reads the master key from
 * the launching intent and wires the views. The OK click checks that a destination is chosen, then
 * starts the Dropbox session and writes the SD card file. The Dropbox step finishes in onResume
 * through postAuthentication, once the user returns to this activity. getEncryptedPasswords builds
 * the export text for both destinations.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Backup extends Activity {
	Button okBtn;
	CheckBox sdcardCheckBox,dropCheckBox,encryptedCheckBox,clearTextCheckBox;
	
	private DataAccess dataAccess;
	String masterKey;
	DropBoxStorage dropBox;
	private Encryption encryption;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        setContentView(R.layout.backupview);
   	    dataAccess = new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
   	    // The activity must be started with a "MasterKey" extra: it selects which entries
   	    // GetMyPasswords returns and becomes the first line of the export.
   	    masterKey = getIntent().getExtras().getString("MasterKey");
        okBtn = (Button) findViewById(R.id.backupokbtn);
        encryptedCheckBox = (CheckBox) findViewById(R.id.encryptedbackupcheckbox);
        sdcardCheckBox = (CheckBox) findViewById(R.id.sdcardcheckbox);
        dropCheckBox = (CheckBox) findViewById(R.id.dropboxcheckbox);
        encryption = new Encryption("REPLACE_WITH_24_BYTE_KEY", "IV_8BYTE");      
        RegisterListeners();
    }
    
    private void RegisterListeners()
    {
    	
    	okBtn.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) 
			{
			    	// validate shows its own dialog and returns false when neither destination is
			    	// checked, so nothing is written.
			    	if(!validate())
			    		return;
			    	// This only creates the session and begins authentication; the rest of the
			    	// Dropbox step runs later from onResume.
			    	if(dropCheckBox.isChecked())
			    		startDropboxSession();
			    	if(sdcardCheckBox.isChecked())			    		
			    		saveToSDCard();
			}
        });
    }
    
	private void saveToSDCard() {
		FileWriter fw = null;
		try
		{			 			
			String data = getEncryptedPasswords(encryptedCheckBox.isChecked());
    		File file = getSDcardPath();
    		fw = new FileWriter(file);
			fw.write(data);
			Toast.makeText(this, "Backup file saved to "+ file.getAbsolutePath(), Toast.LENGTH_LONG).show();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			// The writer is closed in finally, so the file handle is released even when writing
			// fails.
			if (fw != null)
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Output layout: the upper-cased master key plus ",|", a header row, then one row per entry.
	 * Every field is followed by a comma and every row ends with "|" and a newline. Cursor columns
	 * 1, 2, 3, 5 and 6 map to Name, UserID, Password, URL and Note, and column 4 is skipped. If an
	 * exception is caught, the method returns whatever retVal held at that point: an empty string
	 * if the failure came before the buffer was converted, or the plain text if only the
	 * encryption failed.
	 */
	public String getEncryptedPasswords(boolean isUseEncryption) {
		String retVal="";
		Cursor cursor = dataAccess.GetMyPasswords(masterKey);

		StringBuilder buffer = new StringBuilder();
		try
		{
			//masterkey
			buffer.append(masterKey.toUpperCase());
			buffer.append(",");
			buffer.append("|");
			buffer.append("\n");
			//Header
			buffer.append("Name");
			buffer.append(",");
			buffer.append("UserID");
			buffer.append(",");
			buffer.append("Password");
			buffer.append(",");
			buffer.append("URL");
			buffer.append(",");
			buffer.append("Note");
			buffer.append(",");
			buffer.append("|");
			buffer.append("\n");

			while(cursor.moveToNext()) 
			{
			// Commas and single quotes become spaces so a value cannot add fields. For example,
			// "Bank, main" is written as "Bank  main".
			buffer.append(cursor.getString(1).replaceAll(",", " ").replaceAll("'", " "));
			buffer.append(",");
			buffer.append(cursor.getString(2).replaceAll(",", " ").replaceAll("'", " "));
			buffer.append(",");
			buffer.append(cursor.getString(3).replaceAll(",", " ").replaceAll("'", " "));
			buffer.append(",");
			buffer.append(cursor.getString(5).replaceAll(",", " ").replaceAll("'", " "));
			buffer.append(",");
			// Notes also lose newlines so that each entry stays on one line.
			String notes = cursor.getString(6).replaceAll("\n", " ").replaceAll(",", " ").replaceAll("'", " ");
			buffer.append(notes);
			buffer.append(",");
			buffer.append("|");
			buffer.append("\n");
		    }

		    cursor.close();
		    retVal = buffer.toString();
		    if (isUseEncryption)
				retVal = encryption.Encrypt(retVal);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			// Runs on the exception path too, so the cursor is released even if reading a row
			// throws.
			DataAccess.CloseCursor(cursor);
		}
		return retVal;
	}
	
	/**
	 * The master key is handed to DropBoxStorage, and the session must exist before authentication
	 * starts.
	 */
	private void startDropboxSession() {
		dropBox = new DropBoxStorage(this, masterKey);
		dropBox.createSession();
		dropBox.startAuthentication();
	}
	@Override
    protected void onResume() {
       super.onResume();
       // dropBox stays null until OK is pressed with Dropbox checked, so the first resume does
       // nothing. After that, every resume calls postAuthentication with the current encryption
       // choice.
       if (dropBox != null)
    	   dropBox.postAuthentication(encryptedCheckBox.isChecked());
	}
	private boolean validate() {
		boolean retVal = true;
		String msg = "";
		
		if (!sdcardCheckBox.isChecked() && !dropCheckBox.isChecked())
		{
			msg = "You must select at least 1 backup storage option.";
			retVal=false;
		}
		if (!retVal)
		{
			new AlertDialog.Builder(Backup.this)
			.setMessage(msg)
			.setPositiveButton("OK", null)
			.setTitle("Backup")
			.show();
		}
		return retVal;

	}

	/**
	 * Returns password360.csv in a Password360 folder at the external storage root, or null when
	 * that root is not writable. The result of mkdir is ignored, so an existing folder is reused.
	 */
	public static File getSDcardPath()
	{
		File retVal=null;
		File sdCard = Environment.getExternalStorageDirectory();
		if(sdCard.canWrite()) {

			if (sdCard.canWrite())
			{
			    File dir = new File (sdCard+"/Password360");
			    dir.mkdir();
			    retVal = new File(dir,"password360.csv");
			}
		}
		return retVal;
	}
}

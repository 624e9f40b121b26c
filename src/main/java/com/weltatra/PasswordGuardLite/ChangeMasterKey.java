/*
 * Replaces the master key. The save click runs Validate, and only if every check passes it adds
 * the new key, moves the stored entries from the current key to the new one and deletes the
 * current key. The save button is then disabled, and the message tells the user to sign in again
 * with the new key.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ChangeMasterKey extends Activity {
   	EditText masterKeyEdit, newMasterKeyEdit, retypeMasterKeyEdit;
   	Button saveBtn;
   	DataAccess dataAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        setContentView(R.layout.changemasterkey);
   	    dataAccess = new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
        saveBtn = (Button) findViewById(R.id.saveMasterKey_btn);
   	    masterKeyEdit = (EditText) findViewById(R.id.current_masterkey_edit);
   	    newMasterKeyEdit  = (EditText) findViewById(R.id.new_masterkey_edit2);
   	    retypeMasterKeyEdit  = (EditText) findViewById(R.id.retype_new_masterkey_edit2);
        SetListeners();
    }
    
    private void SetListeners() {
		
	   	saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    if(Validate())
			    {
				    // Order matters: the current key is deleted only after the new key exists and
				    // the entries have been moved, so no step leaves both keys missing.
				    dataAccess.AddNewMasterKey(newMasterKeyEdit.getText().toString());
			    	dataAccess.ChangeMasterKey(masterKeyEdit.getText().toString(), newMasterKeyEdit.getText().toString());
				    dataAccess.DeleteMasterKey(masterKeyEdit.getText().toString());
					Toast.makeText(getBaseContext(), "Your Master Key has been changed. You must Sign in again using new Master Key.", 20000).show();
					// Disabling the button prevents a second submit, because the current key no
					// longer exists after deletion.
					saveBtn.setEnabled(false);
			    }

			}
	   	});
	}
    
    /**
     * Each check runs only if the previous ones passed, so the dialog shows the first failing
     * message. Only the blank test trims the text. The other comparisons use the raw text, so "
     * key" and "key" count as different.
     */
    private boolean Validate() {
		boolean retVal = true;
		String masterKeyMsg = "";
		if (masterKeyEdit.getText().toString().trim().length() == 0 || newMasterKeyEdit.getText().toString().trim().length() == 0 || retypeMasterKeyEdit.getText().toString().trim().length() == 0)
		{
			masterKeyMsg = "You must enter all required fields.";
			retVal = false;
		}
		if (retVal)
		{
			if(!dataAccess.MasterKeyExists(masterKeyEdit.getText().toString()))
			{
				masterKeyMsg = "You have entered an incorrect current Master Key which does not match with your stored Master Key. Please try again and enter your correct current Master Key.";
				retVal = false;
			}
		}
		if (retVal)
		{
			String oneString = newMasterKeyEdit.getText().toString();
			String secString = retypeMasterKeyEdit.getText().toString();
			if(!oneString.contentEquals(secString))
			{
				masterKeyMsg = "New Master Keys must match.";
				retVal = false;
			}
		}
		if (retVal)
		{
			// Rejects a new key that is already stored, so it cannot be merged into another key's
			// entries.
			if(dataAccess.MasterKeyExists(newMasterKeyEdit.getText().toString()))
			{
				masterKeyMsg = "The new Master Key already exists.Please enter a different Master Key and try again.";
				retVal = false;
			}
		}
		if (!retVal)
		{
			new AlertDialog.Builder(this)
			.setMessage(masterKeyMsg)
			.setPositiveButton("Ok", null)
			.setTitle(R.string.Attention)
			.show();
		}
		return retVal;
	}
}

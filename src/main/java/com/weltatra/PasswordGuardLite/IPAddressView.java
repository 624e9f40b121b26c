/*
 * Edits one string preference, "PCIPAddress", in the private "PrefFile" preferences. The saved
 * value is shown, or an empty field if none exists. OK stores the text and closes the screen.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class IPAddressView extends Activity {
    
    Button okBtn;
    EditText ipAddressEdit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ipaddress);
        okBtn = (Button)findViewById(R.id.okBtn);
        
       	SharedPreferences prefs = getSharedPreferences("PrefFile",MODE_PRIVATE);
       	
        ipAddressEdit = (EditText)findViewById(R.id.pcIPAddressEdit);
        ipAddressEdit.setText(prefs.getString("PCIPAddress", ""));
        okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	       	    // The text is stored exactly as typed, and commit writes it synchronously before
	       	    // finish.
	       	    SharedPreferences.Editor editor = prefs.edit();
	       	    editor.putString("PCIPAddress", ipAddressEdit.getText().toString());
	       	    editor.commit();
	       	    finish();
			}
		});
    }
}

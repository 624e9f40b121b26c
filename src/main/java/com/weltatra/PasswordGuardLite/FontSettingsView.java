/*
 * Lets the user choose a font size increase with a SeekBar and previews it on sample text views.
 * The chosen value is held in fontIncreaseBy. OK stores it as "FontSizeKey" in the private
 * "PrefFile" preferences and closes the screen. Cancel closes without saving.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class FontSettingsView extends Activity {
	SeekBar seekBar;
	int fontIncreaseBy = 0;
	TextView nickName, userId, password, nickNameLabel, userIdLabel, passwordLabel; 
	Button okBtn, cancelBtn;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        setContentView(R.layout.fontsettings);
   	    seekBar = (SeekBar) this.findViewById(R.id.fontSizeSeekBar);
	    
   	    nickName = (TextView) this.findViewById(R.id.nickName);
   	    userIdLabel = (TextView) this.findViewById(R.id.userIdLabel);
   	    userId = (TextView) this.findViewById(R.id.userId);
   	    passwordLabel = (TextView) this.findViewById(R.id.passwordLabel);
   	    password = (TextView) this.findViewById(R.id.password);
   	    
   	    okBtn = (Button) this.findViewById(R.id.okBtn);
   	    cancelBtn = (Button) this.findViewById(R.id.cancelBtn);

   	    SharedPreferences prefs = getSharedPreferences("PrefFile",MODE_PRIVATE);
   	    // Defaults to 0, meaning no increase, when nothing has been saved yet.
   	    fontIncreaseBy = prefs.getInt("FontSizeKey", 0);
	    
   	    // The progress is set before SetListeners runs, so no change callback fires here; the
   	    // preview is applied explicitly on the next line.
   	    seekBar.setProgress(fontIncreaseBy);
   	    
   	    
   	    SetExampleSize(fontIncreaseBy);
   	    okBtn.setEnabled(true);
        SetListeners();
    }
    
    private void SetListeners() {
	   	cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FontSettingsView.this.finish();
			}
	   	});
	   	
	   	okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences prefs = getSharedPreferences("PrefFile",MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
		   	    editor.putInt("FontSizeKey",fontIncreaseBy);
		   	    // commit writes synchronously, so the value is stored before the activity
		   	    // finishes.
		   	    editor.commit();
		   	    Toast.makeText(getBaseContext(), "Font size settings are saved.", Toast.LENGTH_LONG).show();
		   	    FontSettingsView.this.finish();
			}
	   	});
	   	
	   	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	   		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	   			// Only the field and the preview change while dragging; nothing is saved until OK.
	   			fontIncreaseBy = progress;	
	   			SetExampleSize(progress);
	   		    }

			public void onStartTrackingTouch(SeekBar arg0) {
		   		    }

		   		    public void onStopTrackingTouch(SeekBar seekBar) {
		   		    	
		   		    }
		   	   		});
	}
    
    private void SetExampleSize(int sizeDelta) {
    	// sizeDelta is a percentage of each base size, and dividing by 100f keeps the fraction. At
    	// 50, the nick name becomes 14.5 + 7.25 = 21.75 and the other texts become 12 + 6 = 18.
    	float nickNameSize = 14.50f + sizeDelta/100f*14.50f;
    	float userIdPasswordSize = 12.00f + sizeDelta/100f*12.00f;
    	
    	nickName.setTextSize(nickNameSize);
	    userIdLabel.setTextSize(userIdPasswordSize);
	    userId.setTextSize(userIdPasswordSize);
	    passwordLabel.setTextSize(userIdPasswordSize);
	    password.setTextSize(userIdPasswordSize);		
	}
}

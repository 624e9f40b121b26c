/*
 * Shows the "Note" extra in an editable field. On OK, it passes the edited text to
 * NewPasswordView.setFullNote and finishes. Leaving by other means passes nothing back.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class FullComments extends Activity 
{
	private EditText mNoteField;
	private Button mOkBtn;
	private static String mFullNote;
	private Context mContext;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullcomments);
        
        String fullNote = getIntent().getStringExtra("Note");
        mNoteField = (EditText) findViewById(R.id.note_edit);
        mNoteField.setText(fullNote);

        mOkBtn = (Button) findViewById(R.id.ok_btn);
        mContext = this;
        addListeners();
	}
		
	private void addListeners() 
	{
		mOkBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The text is returned only through this static setter, not through an activity
				// result.
				NewPasswordView.setFullNote(mNoteField.getText().toString());
				finish();
			}		
		});
  	}
}

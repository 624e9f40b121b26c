/*
 * Shows and updates the security question and answer tied to the master key received in the
 * "MasterKey" extra. onCreate attaches the question adapter before ShowQuestionsAndAnswer
 * preselects the stored entry, because setSelection needs the adapter in place. Saving requires a
 * question other than the first and a non-blank answer, writes both through
 * DataAccess.AddSecurityQuestion, and finishes back to the launching screen.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class RegisterSecurityQuestion extends Activity {
	Spinner questionsSpinner;
	Button saveBtn;
	TextView answerTextView;
	DataAccess dataAccess;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.securityquestionsetup);
		dataAccess = new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
		questionsSpinner = (Spinner)findViewById(R.id.questionsList_Spinner);
		saveBtn = (Button)findViewById(R.id.save_btn);
		answerTextView = (TextView)findViewById(R.id.answer_edit);
		SetAdapter();
		SetListeners();
		ShowQuestionsAndAnswer();
		
	}
	
	private void SetAdapter(){
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.masterKeyQuestionOptions_setup
		,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionsSpinner.setAdapter(adapter);
	}
	
	private void SetListeners(){
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (Validate()){
					// The key comes from the launching intent, as put there by
					// Settings.openSecurityQuestionView.
					String masterKey = getIntent().getExtras().getString("MasterKey");
					long questionID = questionsSpinner.getSelectedItemId();
					dataAccess.AddSecurityQuestion(masterKey, 
							questionID, 
							answerTextView.getText().toString());
					
					finish(); //back to parent activity
				}
			}
		});
	}
	
	private boolean Validate(){
		boolean retVal = true;
		long questionID = questionsSpinner.getSelectedItemId();
		String answer = answerTextView.getText().toString(); 
		// Position 0 is treated as no selection, the same rule RegisterMasterKey uses; an answer
		// of only spaces also fails.
		if (questionID ==0 || answer.trim().length()==0){
			//no question selected or no answer given
			retVal = false;
			new AlertDialog.Builder(this)
			.setMessage(R.string.SecQuestionAnsMissingValues)
		    .setPositiveButton("Ok", null)
		    .setTitle(R.string.Attention).show();
		}
		return retVal;
	}
	
	private void ShowQuestionsAndAnswer(){
		String masterKey = getIntent().getExtras().getString("MasterKey");
		// Column 2 holds the stored question position and column 3 the answer.
		Cursor cursor  = dataAccess.GetQuestionAndAnswer(masterKey);
		if (cursor!=null){
			// The body returns after the first row, so the loop acts as an if; the cursor is
			// closed on both the found and the empty path.
			while(cursor.moveToNext()){
				questionsSpinner.setSelection(cursor.getInt(2));
				answerTextView.setText(cursor.getString(3));
				cursor.close();
				return;
			}
			cursor.close();
		}
		
	}
}

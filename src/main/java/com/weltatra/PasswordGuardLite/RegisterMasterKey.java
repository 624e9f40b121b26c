/*
 * Collects a new master key, a retyped copy and a security question with its answer, and on a
 * valid save stores the key and the question through DataAccess. It then starts MyPasswordList
 * with the key in the "MasterKey" extra. Checks run in a fixed order and each one runs only if all
 * earlier ones passed, so the alert shows just the first failing message. The spinner's choices
 * come from a string-array resource that onCreate attaches after the listener.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class RegisterMasterKey extends Activity{
	EditText masterKeyEdit;
	EditText retypeMasterKeyEdit;
	EditText answerEdit;
	Button registerBtn;
	Spinner questionsSpinner;
	DataAccess dataAccess;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmasterkey);
		dataAccess = new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
		questionsSpinner = (Spinner)findViewById(R.id.questionsList_Spinner);
		registerBtn = (Button)findViewById(R.id.saveMasterKey_btn);
		masterKeyEdit = (EditText) findViewById(R.id.new_masterkey_edit);
		retypeMasterKeyEdit = (EditText) findViewById(R.id.retype_new_masterkey_edit);
		answerEdit = (EditText) findViewById(R.id.answer_edit);
		SetListeners();
		SetAdapter();
	}

	private void SetListeners(){
		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Nothing is written unless validation passes; the key is stored first, then the
				// question and answer are stored against the same key text read again from the
				// field.
				if (ValidateMasterKey()){
					//If master key is valid.
					dataAccess.AddNewMasterKey(masterKeyEdit.getText().toString());
					dataAccess.AddSecurityQuestion(masterKeyEdit.getText().toString(),GetQuestionId(),
							   GetAnswer());
					openMyPasswordList(masterKeyEdit.getText().toString());
				}
			}
		});
	}
	
	private void openMyPasswordList(String key){
		Intent myPasswordIntent = new Intent(this,MyPasswordList.class);
		myPasswordIntent.putExtra("MasterKey", key);
		startActivity(myPasswordIntent);
	}
	
	/**
	 * Returns true only if every check passes. For example, a blank retype field yields just
	 * "Master key cannot be blank." and never reaches the database lookup.
	 */
	private boolean ValidateMasterKey(){
		boolean retVal = true;
		String masterKeyMsg = "";
		
		// Blankness is judged after trim, so a key of only spaces is rejected, but the match test
		// below compares the untrimmed text.
		if (retypeMasterKeyEdit.getText().toString().trim().length()==0 ||
				masterKeyEdit.getText().toString().trim().length()==0){
			masterKeyMsg =  "Master key cannot be blank.";
			retVal = false;
		}
		
		if (retVal){
			String oneString = masterKeyEdit.getText().toString();
			
			String secString = retypeMasterKeyEdit.getText().toString();
					
			if (!oneString.contentEquals(secString)){
				masterKeyMsg = "Master keys must match.";
				retVal = false;
			}
		}
		if (retVal){
			// The retyped value is looked up here; it equals the first field at this point because
			// the match test passed.
			if (dataAccess.MasterKeyExists(retypeMasterKeyEdit.getText().toString())){
				masterKeyMsg = "Master Key already exists.";
				retVal = false;	
			}
		}
		
		if (retVal){
			// Position 0 counts as no question chosen, so the first entry of the question array
			// acts as a placeholder.
			if (GetQuestionId()==0 || GetAnswer().trim().length()==0) {
				retVal = false;
				masterKeyMsg = "You must provide your security question and answer.";
			}
		}
		
		if (!retVal){
			new AlertDialog.Builder(this)
			.setMessage(masterKeyMsg)
		    .setPositiveButton("Ok", null)
		    .setTitle(R.string.Attention).show();	
		}
		return retVal;
	}
	
	/**
	 * Returning to this stopped screen, for example backing out of MyPasswordList, closes it
	 * instead of showing the form again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		finish();
	}
	
	private void SetAdapter(){
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.masterKeyQuestionOptions_setup
		,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionsSpinner.setAdapter(adapter);
	}
	
	private String GetAnswer(){
		return answerEdit.getText().toString();
	}
	
	/**
	 * An ArrayAdapter uses the position as the item id, so this is the 0-based index into the
	 * question array.
	 */
	private long GetQuestionId(){
		return questionsSpinner.getSelectedItemId(); 
	}
	
	
}

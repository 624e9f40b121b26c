/*
 * Shows the stored master key once the user picks a security question and types its answer. The
 * spinner is filled from a resource array, and picking the entry equal to
 * MyConstants.SystemQuestion clears the answer and shows the support dialog. The recover button
 * runs ValidateInput, then asks dataAccess whether the question and answer exist, and only then
 * fetches the key. An empty key means the answer is wrong.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class MasterKeyRecovery extends Activity
{
	DataAccess   dataAccess;
	Spinner   questionsSpinner;
	TextView  answerTextView;
	TextView  masterKeyTextView;
	Button    recoverBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery);
		
		dataAccess = new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
		
		questionsSpinner = (Spinner) findViewById(R.id.questionsList_Spinner);
		answerTextView   = (TextView) findViewById(R.id.answer_edit);
		masterKeyTextView   = (TextView) findViewById(R.id.yourMasterKey_label);
		recoverBtn = (Button) findViewById(R.id.getMyMasterKey_Btn);
		
		SetAdapter();
		
		SetListeners();
		
		recoverBtn.setEnabled(true);
		
	}

	private void SetAdapter()
	{
		// set array adapter for questions spinner
		ArrayAdapter <CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.masterKeyQuestionOptions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		questionsSpinner.setAdapter(adapter);
		
	}

	private void SetListeners()
	{
		questionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Compares the item's display text with the constant, so the resource array must
				// contain exactly that text for this branch to fire.
				if (questionsSpinner.getSelectedItem().toString().equals(MyConstants.SystemQuestion))
				{
					answerTextView.setText("");
					ContactTechSupport();
				}
				else
				{
					// clear previous text entered
					masterKeyTextView.setText("");
				}
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		recoverBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0)
			{
				if (ValidateInput())
				{
					// ArrayAdapter returns the position as the item id, so the third entry gives
					// questionId 2; this id is what the database lookups receive.
					long questionId = questionsSpinner.getSelectedItemId();
					
					// A separate existence check comes first so a missing record gets its own
					// message, distinct from a wrong answer.
					if (!dataAccess.AnySecurityQuestionExist(questionId, answerTextView.getText().toString()))
					{
						SecurityQuestionAnswerDoesNotExist();
						
						return;
					}
					
					String masterKey = dataAccess.GetMasterKey(questionId, answerTextView.getText().toString());
					
					// GetMasterKey is expected to return non-null; an empty string is taken as a
					// wrong answer.
					if (masterKey.length() > 0)
						masterKeyTextView.setText(masterKey);
					else
					{
						SecurityQuestionAnswerIsIncorrect();
					}
					
				}
				
			}
		});
		
	}

	

	private void SecurityQuestionAnswerIsIncorrect()
	{
		new AlertDialog.Builder(this).setMessage(R.string.SecurityQuestionAndAnswerIncorrect)
        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();		
	}
	
	private void SecurityQuestionAnswerDoesNotExist()
	{
		new AlertDialog.Builder(this).setMessage(R.string.SecQuestionAnsDoesNotExist)
        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();
		
	}
	
	private boolean ValidateInput()
	{
		boolean retVal =  true;
		
		// Position 0 counts as no question chosen, and an answer of only spaces counts as empty.
		if (questionsSpinner.getSelectedItemId() == 0 ||
			answerTextView.getText().toString().trim().length() == 0)
		{
			// one of the fields in empty.
			retVal = false;
			new AlertDialog.Builder(this).setMessage(R.string.SecQuestionAnsMissingValues)
	        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();
		}
		
		return retVal;
	}
	
	private void ContactTechSupport()
	{
		new AlertDialog.Builder(this).setMessage(MyConstants.TechnicalSupport)
        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();
	}
	

	
	
}

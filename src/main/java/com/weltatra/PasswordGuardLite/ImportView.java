/*
 * Imports password entries from a comma-separated file on external storage into the local
 * database, under the master key passed in the launching intent. onCreate fills the file name
 * field with a default path, and the import button starts a worker thread that runs
 * importPasswords. That thread never shows dialogs itself: it posts Runnables to handler and sends
 * empty messages that re-enable the button. The first line must be the heading Name, UserID,
 * Password, URL, Note. Later rows with three to five fields are saved, other rows only raise a
 * warning after the loop, and mUpdateResults then closes the activity.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ImportView extends Activity
{
	/**
	 * Opened on the app database; importPasswords uses it for the duplicate check and for saving
	 * each entry.
	 */
	DataAccess   dataAccess;
	View context;
	EditText fileNameEdit;
	Button importBtn;
	/**
	 * Comes from the intent extra and is passed to both the existence check and the save of every
	 * imported row.
	 */
	String masterKey;
	ProgressDialog progress;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importview);

		importBtn = (Button) findViewById(R.id.importBtn);
		
		fileNameEdit = (EditText) findViewById(R.id.importfileNameEdit);

		dataAccess = new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
		
		// The activity expects to be started with the MasterKey extra, since getExtras returns
		// null when the intent carries none.
		masterKey = getIntent().getExtras().getString(MyConstants.MasterKey);
		
		// Only fills in a suggested path; importPasswords later reads whatever text the field
		// holds, so a path typed by the user wins.
		showFileName();
		setListeners();
		
		importBtn.setEnabled(true);
		
	}

	private void setListeners()
	{
		importBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				// one import at a time: the handler enables the button again when it ends
				importBtn.setEnabled(false);
				// File reading and database writes run off the UI thread; results reach the UI
				// only through handler.
				Thread t = new Thread() {
					@Override
					public void run()
					{
						importPasswords();
					}
				};

				t.start();

			}
		});

	}
	
	/**
	 * Builds the default path as <external storage>/Password360/password360.csv and shows it in
	 * the edit field.
	 */
	private void showFileName()
	{
		String state = Environment.getExternalStorageState();

		// first verify that the storage is availalbe
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			// error
			handler.sendEmptyMessage(0);
			return;
		}

		// Get a path on the file system that can be shared publicly
		File rootPath = Environment.getExternalStorageDirectory();

		File path = new File(rootPath + "/Password360");
		
		File dataFile = new File(path, "password360.csv");

		fileNameEdit.setText(dataFile.getAbsolutePath());
	}


	private void importPasswords()
	{
		String state = Environment.getExternalStorageState();

		// first verify that the storage is availalbe
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			// The empty message re-enables the button, and the posted Runnable shows the dialog on
			// the main thread.
			handler.sendEmptyMessage(0);
			handler.post(mValidationNoSdCard);

			return;
		}

		// Get a path on the file system that can be shared publicly
		File rootPath = Environment.getExternalStorageDirectory();
		boolean hasUnKnownColumns = false;
		boolean hasMissingColumns = false;
		FileReader r = null;

		String fileName = fileNameEdit.getText().toString();
		
		File dataFile = new File(fileName);

		if (!dataFile.exists())
		{
			handler.post(mValidationFileNotFound);
			handler.sendEmptyMessage(0);
			
			
			return;
		}

		if (!dataFile.exists())
			return;

		try
		{
			r = new FileReader(dataFile);

			BufferedReader in = new BufferedReader(r);

			String line;
			
			int index = 0;

			while ((line = in.readLine()) != null)
			{
				// Plain split with no quote handling, so a comma inside a value shifts the
				// columns. Trailing empty fields are dropped, so "a,b,c,," gives length 3 and is
				// stored with empty URL and note.
				String[] RowData = line.split(",");

				// index only marks whether the heading has been checked; it stays 1 for all later
				// rows.
				if (index == 0)
				{
					// Each of the first five cells is trimmed and compared ignoring case, so "
					// name ,USERID,Password,url,note" passes; extra heading cells are ignored.
					if (RowData.length >= 5
					        && RowData[0].trim().equalsIgnoreCase(MyConstants.Name)
					        && RowData[1].trim().equalsIgnoreCase(MyConstants.UserID)
					        && RowData[2].trim().equalsIgnoreCase(MyConstants.Password)
					        && RowData[3].trim().equalsIgnoreCase("URL")
					        && RowData[4].trim().equalsIgnoreCase("Note"))
					{
						index++;
					}
					else
					{
						in.close();
						r.close();

						handler.post(mValidationWrongHeading);

						handler.sendEmptyMessage(0);
						
						return;
					}
					
					continue;
				}
				
				// A blank line splits to a single empty string, so it lands here too and is
				// counted as missing values.
				if (RowData.length < 3)
				{
					hasMissingColumns = true;
					
					continue;
				}
				
				// Rows with 3, 4 or 5 fields; the URL and note default to empty when their columns
				// are absent.
				if (RowData.length <= 5)
				{
					String name     = RowData[0]; 
					String userId   = RowData[1];
					String pass     = RowData[2];
					String url      = "";
					String note     = "";
					
					// check if there is field for url
					if (RowData.length == 4)
						url = RowData[3];
					
					// check if there are fields for url and note
					if (RowData.length == 5)
					{
						url = RowData[3];
						note = RowData[4];						
					}
					
						// The existence check uses the name as read, while only the name is
						// trimmed before saving.
						if (!dataAccess.passwordEntryExists(name, userId, masterKey))
						{
							dataAccess.SaveNewPassword(name.trim(), userId, pass, masterKey, url, note);							
						}
				}
				else 
				{
					// length > 5
					hasUnKnownColumns = true;
				}
			}

			in.close();

			// Posted Runnables run on the main thread in posting order, so warning dialogs are
			// queued before mUpdateResults finishes the activity.
			handler.sendEmptyMessage(0);

			if (hasUnKnownColumns) 
				handler.post(mValidationWrongFormat);
			
			if (hasMissingColumns)
			{
				handler.post(mValidationMissingValues);
			}
						
			handler.post(mUpdateResults);
		}
		catch (Exception e)
		{
			// Any failure only re-enables the button; no dialog is shown and the activity stays
			// open.
			handler.sendEmptyMessage(0);
			e.printStackTrace();
		}

	}
	
	
	final Runnable mUpdateResults = new Runnable() {

		public void run()
		{
			ImportView.this.finish();
		}
	};

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; every message,
	 * whatever its what value, only re-enables the import button.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg)
		{
			importBtn.setEnabled(true);
		}
	};

	final Runnable mValidationNoSdCard = new Runnable() {

		public void run()
		{
			new AlertDialog.Builder(ImportView.this).setMessage(
			        "Passwords cannot be imported because your device does not have SD card installed.")
			        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();
		}
	};
	
	final Runnable mValidationFileNotFound = new Runnable() {

		public void run()
		{
			new AlertDialog.Builder(ImportView.this).setMessage(
			        "File not found. Verify that import file exists.")
			        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();

		}
	};
	
	final Runnable mValidationWrongHeading = new Runnable() {

		public void run()
		{
			new AlertDialog.Builder(ImportView.this).setMessage(
			        "Incorrect Password import(.csv) format or column headings are incorrect/missing. " +
			        "Read import instructions on the app instructions site and try again.")
			        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();

		}
	};
	
	
	final Runnable mValidationWrongFormat = new Runnable()
	{

		public void run()
		{
			new AlertDialog.Builder(ImportView.this).setMessage(
			        "Some Passwords entries were not imported because of incorrect format. Read instructions to import passwords on " +
			        "the app's instructions site.")
			        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();

		}
	};
	
	final Runnable mValidationMissingValues = new Runnable() {

		public void run()
		{
			new AlertDialog.Builder(ImportView.this).setMessage(
			        "Some entries were not imported because these were missing some required values. Name/Title, UserID, Password " +
			        "are required fields.")
			        .setPositiveButton("Ok", null).setTitle(R.string.Attention).show();

		}
	};


	/**
	 * Returns the index of the first line whose first five comma-separated cells match the
	 * heading, or -1 if none does. For {"x", "Name,UserID,Password,URL,Note"} it returns 1; a line
	 * needs more than four cells to be checked.
	 */
	public static int getHeadingLine(String[] values)
	{
		int retVal = -1;
		
		for (int i = 0; i < values.length; i++)
		{			
			String[] RowData = values[i].split(",");
			
			if (RowData.length > 4)
			{
				if (RowData[0].trim().equalsIgnoreCase(MyConstants.Name) &&
				        RowData[1].trim().equalsIgnoreCase(MyConstants.UserID) && 
				        RowData[2].trim().equalsIgnoreCase(MyConstants.Password) && 
				        RowData[3].trim().equalsIgnoreCase("URL") && 
				        RowData[4].trim().equalsIgnoreCase("Note"))
				{
					retVal = i;
					break;
				}				
			}			
		}
		
		return retVal;
	}

}

/*
 * Shows a form for one password entry (name, user ID, password, URL, note). The form either adds a
 * new entry or views or edits an existing one, depending on the "id" and "Action" extras of the
 * launching intent. Saving checks the three required fields, writes the entry through DataAccess,
 * and then rebuilds an encrypted sync file on external storage that lists every live and deleted
 * entry for the master key. Text changes refresh the shared Session activity time, and a timer
 * started in onStart closes the screen once that time is older than the idle limit set in
 * preferences.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Scroller;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NewPasswordView extends Activity {
	Button backBtn;
	Button saveBtn;
	EditText nameEdit;
	EditText userIdEdit;
	EditText passwordEdit;
	EditText urlEdit;
	EditText noteEdit;
	String masterKey;
	Button mFullButton;
	/**
	 * Zero means a new entry. A positive id from the intent selects an existing row and pre-fills
	 * the form.
	 */
	int id=0;
	DataAccess dataAccess;
	Encryption encryption;
	Date lastActivity;
	Timer timer;
	/**
	 * Static, so a note can be handed in before this screen resumes. It is cleared after it is
	 * applied once.
	 */
	private static String mFullNote;
	Context mContext;
	private ScreenLockReceiver mScreenLockReceiver;
	private TextWatcher mTextwatcher;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		timer=new Timer();
		String action="";
		mContext=this;
		
		// Without extras, id stays 0, masterKey stays null and action stays empty, so the screen
		// acts as a new-entry form.
		if (intent.getExtras()!=null){
			if (intent.getExtras().containsKey("id"))
		    {
		    	id=intent.getExtras().getInt("id");
		    }
			
			if (intent.getExtras().containsKey("MasterKey"))
		    {
				masterKey=intent.getExtras().getString("MasterKey");
		    }
			
			action=intent.getExtras().getString("Action");
			
			encryption=new Encryption("PLACEHOLDER_KEY_24_CHARS","PLACEHLD");
		}
		
		dataAccess=new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
		
		setContentView(R.layout.newpassword);
		
		nameEdit=(EditText)findViewById(R.id.nickName_edit);
		userIdEdit=(EditText)findViewById(R.id.userName_edit);
		passwordEdit=(EditText)findViewById(R.id.password_edit);
		saveBtn=(Button)findViewById(R.id.save_btn);
		backBtn=(Button)findViewById(R.id.back_btn);
		urlEdit=(EditText)findViewById(R.id.url_edit);
		noteEdit=(EditText)findViewById(R.id.note_edit);
		mFullButton=(Button)findViewById(R.id.fullnote_btn);
		
		mFullButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent fullNoteIntent=new Intent(mContext,FullComments.class);
				fullNoteIntent.putExtra("Note", noteEdit.getText().toString());
				startActivity(fullNoteIntent);
			}
			
		});
		
		backBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				finish();
			}
		});
		
		saveBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				SaveChanges();
			}
		});
		
		// Fields are pre-filled only for an existing entry, using the values carried in the extras
		// as given.
		if (id>0){
			nameEdit.setText(intent.getExtras().getString("name"));
			userIdEdit.setText(intent.getExtras().getString("userid"));
			passwordEdit.setText(intent.getExtras().getString("password"));
			urlEdit.setText(intent.getExtras().getString("url"));
			noteEdit.setText(intent.getExtras().getString("note"));
			
			// "V" opens the entry read-only with saving disabled, and "E" enables saving. Any
			// other action leaves the button in its layout default.
			if (action.equals("V")){
				setTitle("Password 360 - " + nameEdit.getText().toString() + " (View)");
				saveBtn.setEnabled(false);
			}
			else if (action.equals("E")){
				setTitle("Password 360 - " + nameEdit.getText().toString() + " (Edit)");
				saveBtn.setEnabled(true);
			}
		}
		
		addScroll();
    
		// Registered for screen-off broadcasts with this activity as its target. onDestroy
		// unregisters it.
		mScreenLockReceiver=new ScreenLockReceiver(this);
		IntentFilter screenLockoutIntent=new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenLockReceiver, screenLockoutIntent);
		
	}
	
	@Override
	protected void onDestroy() {
		
		if (mScreenLockReceiver!=null)
			unregisterReceiver(mScreenLockReceiver);
		timer.cancel();
		
		super.onDestroy();
	}
	
	
	@Override 
	protected void onPause() {
		super.onPause();
		
		// Paired with registerListeners in onResume. Removing the watcher here keeps each field at
		// one watcher across pause and resume cycles.
		unregisterListeners();
	}
	
	
	private void unregisterListeners(){
		if (mTextwatcher!=null){
			nameEdit.removeTextChangedListener(mTextwatcher);
			userIdEdit.removeTextChangedListener(mTextwatcher);
			passwordEdit.removeTextChangedListener(mTextwatcher);
			urlEdit.removeTextChangedListener(mTextwatcher);
			noteEdit.removeTextChangedListener(mTextwatcher);
		}
		
	}
	
	
	/**
	 * Any text change in any field, and the back button, refresh Session's last activity time,
	 * which the idle timer reads. This replaces the back listener set in onCreate with one that
	 * also records activity.
	 */
	private void registerListeners(){
		mTextwatcher=new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Session.updateLastActivity();
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Session.updateLastActivity();
			}
			
			public void afterTextChanged(Editable s) {
				Session.updateLastActivity();
			}
		};
		
		nameEdit.addTextChangedListener(mTextwatcher);
		userIdEdit.addTextChangedListener(mTextwatcher);
		passwordEdit.addTextChangedListener(mTextwatcher);
		urlEdit.addTextChangedListener(mTextwatcher);
		noteEdit.addTextChangedListener(mTextwatcher);
		
		
		backBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				Session.updateLastActivity();
				finish();
			}
			
		});
	}
	
	
	private void addScroll(){
		noteEdit.setScroller(new Scroller(this));
		noteEdit.setVerticalScrollBarEnabled(true);
	}
	
	
	/**
	 * Name, user ID and password are required, while URL and note may be empty. The entry is
	 * stored before the sync file is rebuilt, so the file includes it. Globals.UpdateCount then
	 * goes up by one before the screen closes.
	 */
	private void SaveChanges(){
		if (nameEdit.getText().toString().length()==0 || userIdEdit.getText().toString().length()==0 || passwordEdit.getText().toString().length()==0){
			
			new AlertDialog.Builder(this)
		    .setMessage("You must provide all required fields.")
		    .setPositiveButton("Ok",null).setTitle(R.string.Attention).show();
		}
		else{
			SavePendingChanges();
			createSynchFile();
			Globals.UpdateCount+=1;
			
			finish();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater();
		
		return true;
	}
	
	
	/**
	 * Reads the idle limit in minutes from the sessionExpiry preference, which defaults to "30".
	 * The task first runs 2 s after scheduling and then every 20 s. A value of 99 schedules
	 * nothing.
	 */
	private final void ExpireSessionAfterIdleTime(){
		SharedPreferences preference=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String sessionExpiryStr=preference.getString("sessionExpiry", "30");
		final int expiry=Integer.parseInt(sessionExpiryStr);
		
		TimerTask task = new TimerTask() {
		    public void run() {
		        //check the last accessed time; if the session expired stop the timer and close
		        Date currentTime = new Date();
		        // With the default 30, the screen closes once the last activity is at least
		        // 30*1000*60 = 1,800,000 ms old. That is noticed within 20 s of the limit passing.
		        if (currentTime.getTime() - Session.getLastActivity().getTime() >= expiry * 1000 * 60 ) {
		            //stop the timer.
		            timer.cancel();
		            finish();
		        }
		    }
		};
		
		if (expiry!=99) //99 means never
			timer.scheduleAtFixedRate(task, 2000, 20000);
	}
	
	@Override 
	protected void onStart() {
		super.onStart();
		
		lastActivity=new Date();
		ExpireSessionAfterIdleTime();
	}
	
	
	/**
	 * A positive id updates that row without the master key. A new row is saved under masterKey.
	 */
	private void SavePendingChanges(){
		if (id>0){
			dataAccess.SaveExisting(id,nameEdit.getText().toString(), userIdEdit.getText().toString(), passwordEdit.getText().toString(), urlEdit.getText().toString(), noteEdit.getText().toString());
		}
		else{
			dataAccess.SaveNewPassword(nameEdit.getText().toString(), userIdEdit.getText().toString(), passwordEdit.getText().toString(), masterKey, urlEdit.getText().toString(), noteEdit.getText().toString());
		}
	}
	
	
	/**
	 * Rebuilds Password360/password360phone.synch on external storage from scratch. The file
	 * starts with a header line holding the upper-cased master key and FREE, then a column line.
	 * After that come one line per live entry flagged N and one per deleted entry flagged Y. Every
	 * field ends with a comma and every line ends with "|" and a newline. The whole text is
	 * encrypted as one string.
	 */
	private void createSynchFile(){
		File root = Environment.getExternalStorageDirectory();
		
		Cursor results=dataAccess.GetMyPasswords(masterKey);
		StringBuilder dataBuffer = new StringBuilder();
	    Cursor deletedPwds=null;
	    
	    //check if sd card is writable
	    if (root.canWrite()){
	    	try 
	    	{   
		        if (root.canWrite()){
		        	File path = new File(root + "/Password360");
		        	// mkdir returns false when the folder already exists. The result is not
		        	// checked, so later saves reuse the folder.
		        	path.mkdir();
		            File file = new File(path, "password360phone.synch");
		            FileWriter fileWriter = new FileWriter(file);
		            
		            dataBuffer.append(masterKey.toUpperCase());
		            dataBuffer.append(",");
		            dataBuffer.append("FREE");
		            dataBuffer.append(",");
		            dataBuffer.append("|");
		            dataBuffer.append("\n");
		            
		            dataBuffer.append("Name");
		            dataBuffer.append(",");
		            dataBuffer.append("UserID");
		            dataBuffer.append(",");
		            dataBuffer.append("Password");
		            dataBuffer.append(",");
		            dataBuffer.append("URL");
		            dataBuffer.append(",");
		            dataBuffer.append("Note");
		            dataBuffer.append(",");
		            dataBuffer.append("LastUpdate");
		            dataBuffer.append(",");
		            dataBuffer.append("Deleted");
		            dataBuffer.append(",");
		            dataBuffer.append("|");
		            dataBuffer.append("\n");
		            
		           while (results.moveToNext()){
		            	// Commas and apostrophes become spaces so a value cannot split the line;
		            	// for example, "Bank, main" is written as "Bank  main". Cursor columns 1,
		            	// 2, 3, 5, 6 and 7 fill Name, UserID, Password, URL, Note and LastUpdate
		            	// in that order, and column 4 is not exported.
		            	dataBuffer.append(results.getString(1).replaceAll(",", " ").replaceAll("'", " "));
		            	dataBuffer.append(",");
		            	dataBuffer.append(results.getString(2).replaceAll(",", " ").replaceAll("'", " "));
		            	dataBuffer.append(",");
		            	dataBuffer.append(results.getString(3).replaceAll(",", " ").replaceAll("'", " "));
		            	dataBuffer.append(",");
		            	dataBuffer.append(results.getString(5).replaceAll(",", " ").replaceAll("'", " "));
		            	dataBuffer.append(",");
		            	
		            	// Notes also lose newlines, since a newline ends a record line.
		            	String notes=results.getString(6).replaceAll("\n", " ").replaceAll(",", " ").replaceAll("'", " ");
		            	
		            	dataBuffer.append(notes);
		            	dataBuffer.append(",");
		            	// LastUpdate is written as stored, with no replacement.
		            	dataBuffer.append(results.getString(7));
		            	dataBuffer.append(",");
		            	dataBuffer.append("N");
		            	dataBuffer.append(",");
		            	dataBuffer.append("|");
		            	dataBuffer.append("\n");
		            }
		           
		           // Deleted entries use the same layout, with the Deleted flag set to Y.
		           deletedPwds=dataAccess.GetMyDeletedPasswords(masterKey);
		           while (deletedPwds.moveToNext()){
		            	dataBuffer.append(deletedPwds.getString(1).replaceAll(",", " ").replaceAll("'", " "));
		            	dataBuffer.append(",");
		            	dataBuffer.append(deletedPwds.getString(2).replaceAll(",", " ").replaceAll("'", " "));
		            	dataBuffer.append(",");
		            	dataBuffer.append(deletedPwds.getString(3).replaceAll(",", " ").replaceAll("'", " "));
		            	dataBuffer.append(",");
		            	dataBuffer.append(deletedPwds.getString(5).replaceAll(",", " ").replaceAll("'", " "));
		            	dataBuffer.append(",");
		            	
		            	String notes=deletedPwds.getString(6).replaceAll("\n", " ").replaceAll(",", " ").replaceAll("'", " ");
		            	
		            	dataBuffer.append(notes);
		            	dataBuffer.append(",");
		            	dataBuffer.append(deletedPwds.getString(7));
		            	dataBuffer.append(",");
		            	dataBuffer.append("Y");
		            	dataBuffer.append(",");
		            	dataBuffer.append("|");
		            	dataBuffer.append("\n");
		            }
		            
		           // The file holds only ciphertext. FileWriter truncates any earlier file, so
		           // each save replaces the whole export.
		           String encrypted=encryption.Encrypt(dataBuffer.toString());
		            fileWriter.write(encrypted);
		            fileWriter.close();
		        }
		    }
	    	catch (Exception e) {
	            // Any exception is only printed. The finally block still passes both cursors to
	            // CloseCursor, and deletedPwds is still null if the failure came before it was
	            // opened.
	            e.printStackTrace();
	        }
	        finally{
	        	DataAccess.CloseCursor(results);
				DataAccess.CloseCursor(deletedPwds);
	        }
	    }
	}
	
	
	/**
	 * Stores a note for the next onResume of this screen. Because it is static, it is shared by
	 * every instance.
	 */
	public static void setFullNote(String fullNote){
		mFullNote=fullNote;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The note is applied once and then cleared, so a later resume does not overwrite edits.
		// Listeners are registered afterwards, so setting this text does not count as user
		// activity.
		if (mFullNote!=null){
			noteEdit.setText(mFullNote);
			mFullNote=null;
		}
		registerListeners();
	}
}

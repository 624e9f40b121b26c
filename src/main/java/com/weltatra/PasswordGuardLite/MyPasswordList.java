/*
 * Shows the decrypted password entries for the master key passed in the launching intent, and
 * sends header buttons, the options menu and a per-row options dialog to the view, edit, delete,
 * search, import, export and settings screens. Each resume merges a desktop sync file from
 * external storage into the database, reloads the list through RetrievePasswords, schedules the
 * idle-session check and may start a backup that can go on to a cloud upload. Wireless sync runs
 * on a background thread: it sends every entry to each configured PC over a socket, merges the
 * PC's reply with the same rules, and gets back to the UI thread through handler to refresh the
 * list and close the progress dialog. masterKey, adapter, rowState and timer are shared by all of
 * these paths, and rowState keeps the list's scroll position across the screens this activity
 * opens.
 */
package com.weltatra.PasswordGuardLite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weltatra.PasswordGuardLite.CloudBackup.GDriveBackup;
import com.weltatra.PasswordGuardLite.CloudBackup.IBackupRestoreNotification;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MyPasswordList extends ListActivity implements IBackupRestoreNotification {
	/**
	 * The same ListView that getListView returns, kept so that the header count and the scroll
	 * state can be read from anywhere in the class.
	 */
	ListView mListView;
	/**
	 * One Timer shared by every idle-expiry task. Each onStart and each onResume schedules another
	 * task on it, and it is cancelled in onDestroy or when a task ends the session.
	 */
	Timer timer;	
	/**
	 * Shown while wireless sync runs. Any message to handler dismisses it, and the runnables
	 * posted after a sync exchange hide it.
	 */
	ProgressDialog progress;	
	/**
	 * Read from the "MasterKey" intent extra. It is passed to every DataAccess query and forwarded
	 * to every activity opened from here, and it stays null when the intent has no extras.
	 */
	String masterKey;	
	
	/**
	 * The adapter currently on the list. Its cursor is closed before a replacement is built, so
	 * that each reload leaves only one open cursor.
	 */
	CustomizedAdapter adapter;
	View mHeaderView;
	View mFooter;
	Encryption encryption;	
	ImportExport mImportExport;
	
	Button mMenuButton;
	Button mAddButton;
	Button mSearch;
	Button mClearSearch;
	
	DataAccess dataAccess;
	FileManager mFileManager;
	ScreenLockReceiver mScreenLockReceiver;	
	GDriveBackup mGDriveBackupAction;
	/**
	 * Scroll state of the list, saved before another screen opens and on pause, and restored in
	 * onResume and after a delete.
	 */
	Parcelable rowState = null;
	
	/**
	 * The clear item of the options menu. It stays null until onCreateOptionsMenu has run.
	 */
	MenuItem mClear;
	
    /**
     * Built while the activity is constructed on the main thread, so it delivers on the UI thread.
     * Background sync code uses it to reach the dialog and the list. Any message closes the
     * progress dialog if it is showing, and an exception from the dialog is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
        		if(progress.isShowing())
        			progress.dismiss();
        	}catch(Exception e) {
        		
        	}
            
        }
    };
    
    /**
     * Reloads the list when it is posted to the UI thread.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            RetrievePasswords();
        }
    };   
	
	/**
	 * Posted by syncPasswords after a sync file has been merged, to tell the user that the entries
	 * changed.
	 */
	final Runnable mSyncMsg = new Runnable() {
		public void run() {
		 new AlertDialog.Builder(MyPasswordList.this)
		   .setMessage("Password entries have been synchronized with your desktop.")
		   .setPositiveButton("Ok", null)
		   .setTitle(R.string.Attention)
		   .show();
		}
	};	
	 
	/**
	 * The order of the steps matters. RetrievePasswords runs before lv.getCount(), so the count
	 * reflects the loaded entries, and mImportExport is built before backupData needs it. The
	 * count is taken before the header and footer views are added, so it counts entries only, and
	 * with no entries no startup backup is attempted.
	 */
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    	    	    	
    	timer = new Timer();
		setContentView(R.layout.mypasswordlist);	
		// Decrypts the desktop sync file that syncPasswords reads on every resume.
		encryption = new Encryption("SYNC_KEY_PLACEHOLDER_24C", "SYNC_IV8");
		this.progress = new ProgressDialog(this);		
		this.progress.setMessage("Trying to connect to your PC...");		
		// Sets the last-activity time to now, so the idle check measures from when the list
		// opened.
		Session.updateLastActivity();
				
		if(getIntent().getExtras() != null)
			masterKey = getIntent().getExtras().getString("MasterKey");
		
		dataAccess = new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
		mFileManager = new FileManager(this);
		// Inflate your view
		mHeaderView = View.inflate(this, R.layout.headerview, null);
		mFooter = View.inflate(this, R.layout.footerview, null);
		
		ListView lv = getListView();
		mListView = lv;
        
        mMenuButton = (Button)mHeaderView.findViewById(R.id.menu_btn);
        mAddButton = (Button)mHeaderView.findViewById(R.id.add_btn);
        mSearch = (Button)mHeaderView.findViewById(R.id.search_btn);
        mClearSearch = (Button)mHeaderView.findViewById(R.id.clear_btn);
               
        mMenuButton.setBackgroundResource(R.drawable.ic_menu_more);
        mAddButton.setBackgroundResource(android.R.drawable.ic_menu_add);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {				
				// Positions reported by the ListView include the header views, so the header count
				// is subtracted to get the adapter position. With one header, tapping the first
				// entry reports position 1 and opens row 0.
				openContextMenu(position - mListView.getHeaderViewsCount());
			}
        });           
        
        RetrievePasswords();
        rateTheApp();
        
        mMyGestures = new MyGestures(this, this);  	
        registerListeners();
        mImportExport = new ImportExport(this.masterKey, this);
        
        if(lv.getCount() > 0)
        	backupData(false);             
        lv.addHeaderView(mHeaderView, null, false);
        lv.addFooterView(mFooter, null, false);
        
        // Screen-off broadcasts go to ScreenLockReceiver for as long as the activity lives.
        // onDestroy unregisters it.
        mScreenLockReceiver = new ScreenLockReceiver(this);
        IntentFilter screenLockoutIntent = new IntentFilter("android.intent.action.SCREEN_OFF");
        registerReceiver(mScreenLockReceiver, screenLockoutIntent); 
	}	

	/**
	 * ImportExport decides whether a backup file is written; forced is true only from onResume
	 * after updates. When a file comes back, it is wrapped in a GDriveBackup that is kept in a
	 * field, so that onActivityResult can resume the connection after authorization. The upload
	 * starts only when the cloud preference selects Google.
	 */
	private void backupData(boolean forced) {	
		File xmlFile = mImportExport.startDailyBackup(forced);
		if(xmlFile != null) {		
			mGDriveBackupAction = new GDriveBackup(this, xmlFile, "BACKUP", this, masterKey);		
			if(MyPreferences.instance().getCloudOption() == MyPreferences.CloudOption.Google) 	
				createCloudBackup(xmlFile);
		}
	}

	private void createCloudBackup(File xmlFile) {	
		if(MyPreferences.instance().getCloudOption() == MyPreferences.CloudOption.Google) { 	
			mGDriveBackupAction.TakeAction();			
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An authorization result with RESULT_OK reconnects the GDriveBackup stored by the last
		// backupData call. A cancelled authorization does nothing, and every other request code
		// goes to the superclass.
		switch(requestCode) {
			// Google Drive authorization result
			case GDriveBackup.PendingConnect:
				if(resultCode == RESULT_OK){
					mGDriveBackupAction.connect();
				}
				break;		
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}	
	}	
	
	private void setGestureOption() {	
		// The "EnableGestures" preference defaults to true, so the gesture overlay stays active
		// until the user switches it off.
		boolean enableGestures = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("EnableGestures", true);		
		GestureOverlayView view=(GestureOverlayView)findViewById(R.id.gestures);	
		view.setEnabled(enableGestures);
	}	
	
	private void openNewEntry() {
		// Saves the scroll position first, so that onResume can restore it when the user comes
		// back from the new-entry screen.
		rowState = mListView.onSaveInstanceState();
		Intent i = new Intent(this, NewPasswordView.class);
		i.putExtra("MasterKey", masterKey);			
		startActivity(i);		
	}
	
	private void openSearchView() {
		Intent i = new Intent(this, SearchView.class);
		i.putExtra("MasterKey", masterKey);			
		startActivity(i);		
	}

	private void registerListeners() {	
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();				
			}				
		});
				
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openNewEntry();				
			}				
		});
		
		mSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openSearchView();				
			}			
		});
		
		mClearSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				// Clearing a search reloads the unfiltered list and hides the button again.
				// RetrievePasswordsByLetter is what shows it.
				RetrievePasswords();
				mClearSearch.setVisibility(View.INVISIBLE);
			}			
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {		
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Scrolling counts as user activity, so browsing the list delays the idle-session
				// expiry.
				Session.updateLastActivity();
			}		
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) { }
		});
	}
	
	/**
	 * Closes the previous adapter's cursor if it is still open, then queries every entry for
	 * masterKey and installs a fresh adapter. It is called at startup, on resume, when a search is
	 * cleared, after a delete and after wireless sync. The sync paths post it through handler, so
	 * it always runs on the UI thread.
	 */
	public void RetrievePasswords() {			
		if(adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()){
			adapter.getCursor().close();
		}
		
		Cursor cursor = dataAccess.GetMyPasswords(masterKey);
		adapter = new CustomizedAdapter(this, R.layout.item, cursor, MyConstants.FROM, MyConstants.TO);			
		setListAdapter(adapter);		
		setTitle("Password 360");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		super.onCreateOptionsMenu(menu);		
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.mypasswordmenu, menu);        
        // The first inflated item gets its title from the new_menu_label string instead of the
        // menu resource.
        menu.getItem(0).setTitle(R.string.new_menu_label);
        
        // If the menu has no menu_clear item, findItem returns null and the resulting exception is
        // swallowed, leaving mClear null. Returning false from the click listener lets normal menu
        // dispatch continue to onOptionsItemSelected, where no case matches it.
        try{
	   		mClear = menu.findItem(R.id.menu_clear);	   
	   		mClear.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					RetrievePasswords();	
					mClear.setVisible(false);
					return false;
				}
			});
        } catch(Exception exp) {        	
        }
		
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// Any menu choice counts as activity for the idle check. Every branch returns true, so
		// each item is treated as handled here.
		Session.updateLastActivity();
		Intent i;
	    switch (item.getItemId()) {	    
	    case R.id.menu_new_entry:
	    case R.id.NewMenu :	 
	    	rowState = mListView.onSaveInstanceState();
	    	i = new Intent(this, NewPasswordView.class);
			i.putExtra("MasterKey", masterKey);		
			startActivity(i);
	    	break;	
	    case R.id.searchMenu:
	    	openSearchView();
	    	break;
	    case R.id.settings:
	    	i = new Intent(this, Settings.class);	
			i.putExtra("MasterKey", masterKey);			
			startActivity(i);
	    	break;
	    case R.id.export:
	    	exportEncrypted(); 	        	
	    	break;
	    case R.id.importPassword:
	    	i = new Intent(this, ImportView.class);	
			i.putExtra("MasterKey", masterKey);			
			startActivity(i);
	    	break;
	    case R.id.exportPassClip:	    	
	    	exportToClipboard();
	    	break;
	    case R.id.wirelesssync:	    	
			SharedPreferences prefs = this.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);		
			String pcIPAddress = prefs.getString("PCIPAddress", "");			
			// Wireless sync needs a non-blank "PCIPAddress" preference. The progress dialog is
			// shown on the UI thread before the worker thread starts, and the worker only closes
			// it.
			if(pcIPAddress != null && pcIPAddress.trim().length() > 0)
			{
				progress.show();				
				wirelessSync();
			}
			else
			{
				new AlertDialog.Builder(getListView().getContext())
				.setMessage("You must set IP address of your PC in settings screen.")
				.setPositiveButton("OK", null)
				.setTitle("IP Address Missing")
				.show();				 			    	
			}	    	
	    	break;
	    case R.id.exitMenu:
	    	finish();
	    	break;
	    }	    
	    return true;
	}		

	/**
	 * Runs on a new thread because every socket call blocks. Each comma-separated address in the
	 * preference gets a quick probe through canConnectTo, and only the addresses that answer
	 * receive the full exchange in sendText. A preference holding two addresses separated by a
	 * comma means two probes and up to two exchanges, one after the other.
	 */
	private void wirelessSync() {
			
		Thread t = new Thread(new Runnable() {
	    	  public void run() {
	    	   	SharedPreferences prefs = MyPasswordList.this.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);		
	    		String pcIPAddress = prefs.getString("PCIPAddress", "");
	    		String []addresses = pcIPAddress.split(",");
	    		
	    		for(int i=0; i < addresses.length; i++) {
	    			if(canConnectTo(addresses[i])) {
	    				sendText(addresses[i]);
	    			}
	    		}	    		
	    		// closes the progress dialog when no PC answered too
	    		handler.sendEmptyMessage(0);
	    	  }
    	});
    	t.start();	
		
	}
	
	/**
	 * The Socket constructor connects to port 8888 immediately, so reaching isConnected means the
	 * PC accepted the connection. The read timeout of 5 seconds applies to reads only. masterKey
	 * is then written as a length-prefixed modified UTF-8 string, and closing the DataOutputStream
	 * also closes the socket. An unknown host or any I/O failure before the connection returns
	 * false.
	 */
	private boolean canConnectTo(String ipAddress) {
		Socket firstSocket;
		boolean retVal = false;
		DataOutputStream dataOutputStream = null;
        try {        	      
			firstSocket = new Socket(ipAddress, 8888);			        	
        	firstSocket.setSoTimeout(5000);  			
        	dataOutputStream = new DataOutputStream(firstSocket.getOutputStream());	
			if(firstSocket.isConnected())
				retVal = true;							
			// retVal is already true at this point, so a failed write still counts the address as
			// reachable.
			dataOutputStream.writeUTF(masterKey);	   	 	                
        } catch (UnknownHostException e) {        	
			e.printStackTrace();			
		} catch (IOException e) {
			e.printStackTrace();
		} 
        finally{	       
        	try{
				if(dataOutputStream != null)
	        		dataOutputStream.close();
			} catch (IOException e) {	
				e.printStackTrace();
			}   
        }       
        return retVal;
	}
		    
	/**
	 * Opens a second connection to port 8888 with a 2 minute read timeout. It sends the text from
	 * getPasswordEntries, waits for the PC's reply, and passes a non-empty reply to
	 * syncPasswordsWifi. writeUTF throws when the encoded text exceeds 65535 bytes; that lands in
	 * the IOException catch, so nothing is merged, but the finally block still refreshes the list.
	 */
	private void sendText(String ip) {		
		Socket firstSocket = null;
		DataOutputStream dataOutputStream = null;
		DataInputStream dataInputStream = null;		
        try {        	         	
			firstSocket = new Socket(ip, 8888);			        	
        	firstSocket.setSoTimeout(120000);        			
        	dataOutputStream = new DataOutputStream(firstSocket.getOutputStream());	
			dataInputStream = new DataInputStream(firstSocket.getInputStream());	           
       
        	String value = getPasswordEntries();      
            dataOutputStream.writeUTF(value);   
            
            // The dialog may only be changed on the UI thread, so the new message is posted
            // through handler.
            handler.post(new Runnable() { 
                @Override
                public void run() {
                	progress.setMessage("Sync in progress, please wait ...");            
                }
            });	                
            StringBuilder builder;
            int availableLength = 0; 
            
            String res = "";            
            // Polls once a second until the PC starts sending or waited reaches the socket
            // timeout. With 120000 ms that is at most 120 polls, which is about 2 minutes.
            int waited = 0;
            // wait until the PC starts answering, at most the socket's timeout
            do {
	        	 Thread.sleep(1000);	        	 
	        	 waited += 1000;
	         } while(dataInputStream.available() == 0 && waited < firstSocket.getSoTimeout());
	         
	         builder = new StringBuilder();	    
	         // Reads chunks of up to 1024 bytes every 200 ms and stops once available() reports
	         // nothing pending. Each chunk is decoded as UTF-8 on its own and appended. A read
	         // that blocks longer than the socket timeout throws SocketTimeoutException, which is
	         // caught as an IOException.
	         do {		        	 
	        	Thread.sleep(200);
	        	byte[] bytes = new byte[1024];
	        	int size = dataInputStream.read(bytes, 0, bytes.length);	        	
	        	if(size > 0) {
	        		res = new String(bytes,0,size,"UTF8");	              	        	           	
	        		builder.append(res); 	
	        	}

	        	availableLength = dataInputStream.available();
			}
			while (availableLength > 0);
		        
            value = builder.toString();
            
            if(value != null && value.length() > 0)
			{
				syncPasswordsWifi(value);
			}	                
		        
        } catch(UnknownHostException e){        
        } catch(IOException e) {	        	
        	e.getMessage();
        } catch(Exception e){        	
        	e.printStackTrace();
        }finally {	
        	// Closes the socket and both streams one by one, so that one failure does not stop the
        	// others. It then posts a list reload and hides the dialog, whether or not the
        	// exchange worked.
        	if(firstSocket != null)
        	try {
				firstSocket.close();
			} catch (IOException e1) {				
				e1.printStackTrace();
			}	
        	if(dataOutputStream != null)
        	try{        		
				dataOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  
        	if(dataInputStream != null)
            	try{        		
            		dataInputStream.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} 
        	handler.post(new Runnable() { 
                @Override
                public void run() {
					RetrievePasswords();        	
		        	progress.hide();            
                }
            });	
		}	
	}
    
    @Override
	protected void onPause() {
		super.onPause(); 
		// Keeps the scroll position whenever the activity leaves the foreground, including
		// screen-off and idle expiry.
		if(mListView != null)
			rowState = mListView.onSaveInstanceState();		
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the screen-off receiver and cancels the timer, so that no pending idle task
		// calls finish on a destroyed activity.
		if(mScreenLockReceiver != null)
			unregisterReceiver(mScreenLockReceiver);
		timer.cancel();
		
		super.onDestroy();
	}
    
    @Override
	protected void onResume() {
    	super.onResume();	
    	// Reads masterKey again in case the activity's intent was replaced. syncPasswords runs
    	// before RetrievePasswords, so entries merged from a sync file appear in this reload.
    	if(getIntent().getExtras() != null)
			masterKey = getIntent().getExtras().getString("MasterKey");
    	syncPasswords();    	
    	RetrievePasswords();        
		ExpireSessionAfterIdleTime();		
		setGestureOption();				
		if(rowState != null){
			mListView.onRestoreInstanceState(rowState);
		}
		
		// A forced backup runs when Globals reports updated entries or asks for a backup;
		// otherwise only the daily check in onCreate runs.
		if(Globals.UpdateCount > 0 || Globals.TriggerBackup)
			 backupData(true); 
	}
    
    private void openContextMenu(int position) {    	    	    	
    	// getItem moves the adapter's cursor to the tapped row. The columns read are 0 id, 1 name,
    	// 2 user id, 3 password, 5 URL and 6 note, and they are copied into finals because the
    	// cursor may be closed or reloaded before the user picks an option.
    	final Cursor cursor = (Cursor)adapter.getItem(position);  		
  		final int id = cursor.getInt(0);
  		final String pass_name = cursor.getString(1);
        final String pass_userid = cursor.getString(2);
        final String pass_password = cursor.getString(3);
        final String pass_url = cursor.getString(5);
        final String pass_note = cursor.getString(6);
        
        Session.updateLastActivity();
        new AlertDialog.Builder(this)
        .setTitle("Options (" + pass_name + ")")        
        .setItems(R.array.Options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {            	            	
                // Option 0 opens NewPasswordView with Action "V", option 1 opens it with Action
                // "E" and the same entry data, option 2 asks before deleting, and option 3 opens
                // the entry's URL.
                switch(which) {
                case 0 :
                    Intent i = new Intent(getListView().getContext(), NewPasswordView.class);
                    i.putExtra("id", id);
                    i.putExtra("name", pass_name);
                    i.putExtra("userid", pass_userid);
                    i.putExtra("password", pass_password);                    
                    i.putExtra("MasterKey", masterKey);
                    i.putExtra("url", pass_url);
                    i.putExtra("note", pass_note);
                    i.putExtra("Action", "V");
                    
                    rowState = mListView.onSaveInstanceState();
					
					startActivity(i);
                	break;  
                	
                case 1:
                	Intent editIntent = new Intent(getListView().getContext(), NewPasswordView.class);
                	editIntent.putExtra("id", id);
                	editIntent.putExtra("name", pass_name);
                	editIntent.putExtra("userid", pass_userid);
                	editIntent.putExtra("password", pass_password);                  
                	editIntent.putExtra("MasterKey", masterKey);
                	editIntent.putExtra("url", pass_url);
                	editIntent.putExtra("note", pass_note);
                	editIntent.putExtra("Action", "E");
                	
                	rowState = mListView.onSaveInstanceState();
					
					startActivity(editIntent);
                	break; 
                	
                case 2:
                	new AlertDialog.Builder(getListView().getContext())
                    .setIcon(android.R.drawable.ic_delete)
                    .setMessage("'" + pass_name + "' will be deleted permanently. Continue?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {    	                	
    	                	// Deletes the row by id, records the removed values through
    	                	// SavePasswordDelete and rewrites the sync file through FileManager.
    	                	// It then reloads the list and restores the scroll position saved just
    	                	// before the reload.
    	                	dataAccess.DeletePassword(id);
    	                	dataAccess.SavePasswordDelete(pass_name, pass_userid, pass_password, masterKey, pass_url, pass_note);
    	                	mFileManager.createSynchFile(masterKey);
    	                	rowState = mListView.onSaveInstanceState();
    	                	RetrievePasswords();
    	                	if(rowState != null)
    	                		mListView.onRestoreInstanceState(rowState);
    	                }
                    })
                    .setTitle("Delete")
                    .setNegativeButton("Cancel", null)
                    .show();
                	break;
                case 3:
                	openWebsite(pass_url);
                	break;                	
             }
            }
        })      
        .show();  
    }
    
    /**
     * The "sessionExpiry" preference holds minutes as a string, with a default of "30", and a
     * value that is not numeric makes parseInt throw. The task first runs after 2 seconds and then
     * every 20 seconds, and it ends the activity once the idle time reaches expiry*1000*60 ms; 30
     * gives 1,800,000 ms. The product is int arithmetic, so it only holds for expiries up to 35791
     * minutes.
     */
    private final void ExpireSessionAfterIdleTime() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String minutes = prefs.getString("sessionExpiry", "30");
        int expiry = Integer.parseInt(minutes);
		TimerTask task = new TimerTask() {					
			@Override
			public void run() {				 
				Date currentTime = new Date();
				Date lastActivity = Session.getLastActivity();
				
				if(currentTime.getTime() - lastActivity.getTime() >= expiry*1000*60) {   						
					timer.cancel();
					// This runs on the timer's thread. Cancelling the timer stops every task
					// scheduled on it, including those added by earlier onStart and onResume
					// calls.
					finish();
				}
			}	
		};    	
	
		if(expiry != 99) //99 means never
			timer.scheduleAtFixedRate(task, 2000, 20000);
	}	
    
    @Override
    protected void onStart() {    	
		super.onStart();		
		// Both onStart and onResume call this, so each return to the screen adds another task to
		// the same timer. All of those tasks test the same last-activity time.
		ExpireSessionAfterIdleTime();
	}

	@Override
    public void OnBackupRestoreComplete(String masterKey) {
    }    

	/**
	 * Writes every entry as unencrypted comma-separated text to Password360/password360.csv on
	 * external storage. It writes a header row, then name, user id, password, URL, note and
	 * last-update columns, with line breaks inside notes turned into spaces, and ends with two
	 * lines of notes for the user. Any exception is printed, and no message is shown.
	 */
	private void export()  {
		 	File sdCard = Environment.getExternalStorageDirectory();
		 	
		 	Cursor cursor = dataAccess.GetMyPasswords(masterKey);		 	
        	if (!sdCard.canWrite()) {        		
        		Toast.makeText(getListView().getContext(), "Can not export because your phone/device does not have an SD card or external storage." ,Toast.LENGTH_LONG).show();        		
            } else {
            	try {
            		if (sdCard.canWrite()) {
            			File passboxDir = new File(sdCard + "/Password360");
            			passboxDir.mkdir();
            			File fName = new File(passboxDir, "password360.csv");
            			FileWriter fw = new FileWriter(fName);
				        BufferedWriter buffer = new BufferedWriter(fw);
				        buffer.write("Name");        	
            			buffer.write(",");
            			buffer.write("UserID");
            			buffer.write(",");
            			buffer.write("Password");
            			buffer.write(",");
            			buffer.write("URL");
            			buffer.write(",");
            			buffer.write("Note");
            			buffer.write(",");
            			buffer.write("LastUpdate");
            			buffer.write(",");            			
            			buffer.write("\n");      			
            			   			
            			while (cursor.moveToNext()) {			                       
							buffer.write(cursor.getString(1));
	                        buffer.write(",");
	                        buffer.write(cursor.getString(2));
	                        buffer.write(",");
	                        buffer.write(cursor.getString(3));
	                        buffer.write(",");	                        
	                        buffer.write(cursor.getString(5));
	                        buffer.write(",");
	                        String notes = cursor.getString(6).replaceAll("\n"," ");
	                        buffer.write(notes);
	                        buffer.write(",");	                        
	                        buffer.write(cursor.getString(7));
	                        buffer.write(",");
	                        buffer.write("\n");  
            			}	                     
			           
			            buffer.write("\n");
			            buffer.write("\n");
			            buffer.write("*You can open this comma-delimited file(.csv) with Microsoft Excel or any other spreadsheet program.");
			            buffer.write("\n");
			            buffer.write("**It is your responsibility to delete the clear text exported password file (" + fName.getAbsolutePath() + ") from your device(phone/tab) after using it.");
			            
			            cursor.close();
			           
			            buffer.close();	
            			Toast.makeText(getListView().getContext(), "Password list has been exported to " + fName.getAbsoluteFile(), Toast.LENGTH_LONG).show();
            		}
            	} catch (Exception e) {
            		e.printStackTrace();          
				}
        	}
    }
    
	/**
	 * Builds the same rows as export, without the last-update column, and places them on the
	 * clipboard through the text ClipboardManager. A row whose note is null throws at replaceAll;
	 * the exception is caught, and nothing is copied.
	 */
	private void exportToClipboard()  {
		ClipboardManager clipManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);		
	 	Cursor cursor = dataAccess.GetMyPasswords(masterKey);
	 		
    	try {
        	StringBuilder buffer = new StringBuilder();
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
			buffer.append("\n");		
			   			
			while (cursor.moveToNext()) {			                       
				buffer.append(cursor.getString(1));
				buffer.append(",");
				buffer.append(cursor.getString(2));
				buffer.append(",");
				buffer.append(cursor.getString(3));
				buffer.append(",");	                        
				buffer.append(cursor.getString(5));
				buffer.append(",");
				String notes = cursor.getString(6).replaceAll("\n"," ");
				buffer.append(notes);
				buffer.append(",");	                        
				buffer.append("\n"); 
				
			}	                     
			
			cursor.close();
	           
			clipManager.setText(buffer.toString());			
			Toast.makeText(getListView().getContext(), "Password list has been copied to your clipboard." , Toast.LENGTH_LONG).show();
    	} catch (Exception exp) {
    		exp.printStackTrace();
		}
    }
    
	/**
	 * The desktop sync file lives in the same Password360 folder as the exports.
	 */
	private File getSynchFile() {
		File sdCard = Environment.getExternalStorageDirectory();	
		File passboxDir = new File(sdCard + "/Password360");
		File synchDataFile = new File(passboxDir, "password360pc.synch");
		return synchDataFile;
	}
	
	/**
	 * Runs on the UI thread from onResume. It returns early when external storage is not mounted
	 * or the sync file does not exist. The file is read whole, decrypted with encryption, split
	 * into rows on "|" and into fields on ",", and the first row is skipped. The file is deleted
	 * only when the whole merge succeeds, so a file that fails to decrypt or parse is tried again
	 * on the next resume.
	 */
	private void syncPasswords() {
    	boolean isSuccessful = false;
        	    	   	    		
    	BufferedReader in = null;	    		
    	FileReader r = null;  
    	File dataFile = null;  
    	try {		
    		String state = Environment.getExternalStorageState();    		
    		if(Environment.MEDIA_MOUNTED.equals(state)) {
    				Environment.getExternalStorageDirectory();
				}
				else {
					return;
				}   
    		    
    		    //figure out the directory path for the file    		
	    		dataFile = getSynchFile();
	    		if(dataFile.exists())//check if the file exists or not
	    		{
	    			if(!dataFile.exists()) 
	    				return;
	    		
					r = new FileReader(dataFile);
					in = new BufferedReader(r);
					
					int index = 0, ch;
					StringBuilder encrypted = new StringBuilder();
			        
					while ((ch = in.read()) != -1)
						encrypted.append((char)ch);			        
			               				
					String plainText = encryption.Decrypt(encrypted.toString());
					// "|" is a regex metacharacter, so it must be escaped for split.
					String[] values = plainText.split("\\|");
					for(int i=0; i < values.length; i++) {			        	
						String[] RowData = values[i].split(",");			 				        
			        
						// Rows with 3 to 7 fields are merged. Four fields give a URL, and seven
						// fields give a URL, note, last update and delete flag. Here the flag
						// defaults to empty and the date to null, so a row with fewer than seven
						// fields neither inserts a new entry nor updates an existing one.
						if(i==0)
							index++;
						else if(RowData.length > 2 && RowData.length <= 7) {			        
							String name = RowData[0].replace("\r\n", "");
							String userId = RowData[1].replace("\r\n", "");
							String pass = RowData[2].replace("\r\n", "");
							String url = "";
							if(RowData.length == 4) {
								url = RowData[3].replace("\r\n", ""); 
							}
			    			String note = "";
			    			Date lastupdateDate = null;
			    			String deleteIt ="";
			    			if(RowData.length == 7) {
			    				url = RowData[3].replace("\r\n", "");
			    				note = RowData[4].replace("\r\n", "");			    			
			    				lastupdateDate = FileManager.parseDate(RowData[5].replace("\r\n", ""));			    			
			    				deleteIt = RowData[6].replace("\r", "").replace("\n",""); 	
			    			}
			    			
				    		System.out.println("name = " + name);
			    			ArrayList<String> newEntries = new ArrayList<String>();
			    			// Merge rule: an unknown name and user id with flag "N" is inserted. A
			    			// known entry with flag "Y" is deleted when the incoming date is
			    			// newer. Any other known entry is overwritten when the incoming date
			    			// is newer. For example, an incoming row dated after the stored one
			    			// replaces it, while a row with the same or an older date leaves it
			    			// unchanged.
			    			if(!dataAccess.passwordEntryExists(name, userId, masterKey)) {
			    				if(deleteIt.equalsIgnoreCase("N")){
			    					if(dataAccess.SaveNewPasswordFromSync(name.trim(), userId, pass, masterKey, url, note, lastupdateDate)){
			    						newEntries.add(name.toLowerCase()+userId.toLowerCase());      	           
			    					}   		
			    				}
			    			}
			    			else {
			    				int id = dataAccess.getPasswordEntryId(name.trim(), userId, masterKey);	
			    				if(id >= 0) {
			    					Date currentLastUpdate = dataAccess.getPasswordLastUpdate(id);			    				
			    					if(deleteIt.equalsIgnoreCase("Y")){
			    						if(!newEntries.contains(name.toLowerCase()+userId.toLowerCase())){
			    							if(lastupdateDate.getTime() > currentLastUpdate.getTime()){
			    								dataAccess.DeletePassword(masterKey, name, userId);
			    							}  	
			    						}			    						
			    					}
			    					else if(currentLastUpdate != null && lastupdateDate != null && lastupdateDate.getTime() > currentLastUpdate.getTime()){	   
			    						dataAccess.SaveExistingFromSync(id, name.trim(), userId, pass, url, note, lastupdateDate);
			    					}			    				
			    				}
			    			}		    			
			    		}
			    		else if(RowData.length > 6){
							
			    		}
					}
					
					// Dismisses the progress dialog if it is open and posts the notice that
					// entries were synchronized. The notice runs after onResume returns.
					isSuccessful = true;
					handler.sendEmptyMessage(0);
					handler.post(mSyncMsg);
	    		}	
		} catch(Exception e) {
			e.printStackTrace();	
		} finally {
	    	try {
				if(in != null)
					in.close();
				if(r != null)
					r.close();
				if(isSuccessful)
				{
					dataFile.delete();
				}
			} catch (IOException e) {				
				e.printStackTrace();
			}  			
		}		
	}
	
	/**
	 * Builds the same "|"-terminated row format that the sync code parses. The first row holds the
	 * upper-cased master key, followed by a header row, and commas and apostrophes inside fields
	 * become spaces so that they cannot split a field; a name of "Bank, main" is written as "Bank
	 * main". The text is encrypted with SimpleEncryption keyed by the upper-cased master key and
	 * written to password360.csv, so it replaces any plain export of the same name.
	 */
	private void exportEncrypted()  {
		 	
		 File sdCard = Environment.getExternalStorageDirectory();		 	
		 Cursor cursor = dataAccess.GetMyPasswords(masterKey);		 	
		 StringBuilder buffer = new StringBuilder();
		 
        	if (!sdCard.canWrite()) {        		
        		Toast.makeText(getListView().getContext(), "Can not export because your phone/device does not have an SD card or external storage." ,Toast.LENGTH_LONG).show();        		
            } else {
            	try {
            		if (sdCard.canWrite()) {
            			File passboxDir = new File(sdCard + "/Password360");
            			passboxDir.mkdir();
            			File fName = new File(passboxDir, "password360.csv");
            			FileWriter fw = new FileWriter(fName);
				        
            			buffer.append(masterKey.toUpperCase());
	        			buffer.append(",");
				        buffer.append("|");
				        buffer.append("\n");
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
            			   			
            			while (cursor.moveToNext()) {			                       
							buffer.append(cursor.getString(1).replaceAll(",", " ").replaceAll("'", " "));
	                        buffer.append(",");
	                        buffer.append(cursor.getString(2).replaceAll(",", " ").replaceAll("'", " "));
	                        buffer.append(",");
	                        buffer.append(cursor.getString(3).replaceAll(",", " ").replaceAll("'", " "));
	                        buffer.append(",");	                        
	                        buffer.append(cursor.getString(5).replaceAll(",", " ").replaceAll("'", " "));
	                        buffer.append(",");
	                        String notes = cursor.getString(6).replaceAll("\n"," ").replaceAll(",", " ").replaceAll("'", " ");
	                        buffer.append(notes);
	                        buffer.append(",");	                        
	                        buffer.append("|");
	                        buffer.append("\n"); 
            			}	                     
			           			            
			            cursor.close();
            			
				        String encrypted = com.weltatra.PasswordGuardLite.SimpleEncryption.encrypt(masterKey.toUpperCase(), buffer.toString());				        				        		          
				        fw.write(encrypted);				        
				        fw.close();
				        
            			Toast.makeText(getListView().getContext(), "Password list has been exported to " + fName.getAbsoluteFile(), Toast.LENGTH_LONG).show();
            		}
            	} catch (Exception exp) {
            		exp.printStackTrace();          
				}
        	}
        	// Runs on every path, including when storage is not writable, after the cursor has
        	// already been closed on the success path.
        	DataAccess.CloseCursor(cursor);
    }
	
	private void openWebsite(String url) {		
		try{
			if(url != null && url.length() > 0)
			{
				String fullURL = url;				
				if(!url.startsWith("http"))
					  fullURL = "http://" + url;
				
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fullURL));				
				startActivity(i);
			}
			else {
				new AlertDialog.Builder(this )
	            .setTitle("Attention")
	            .setMessage("Your password entry does not have a website URL. Please check you password entry and try again.")	            
	            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();					
					}
	            })
	            .create()
	            .show();	
			}
		}
		catch(Exception exp) {
			new AlertDialog.Builder(this)
            .setTitle("Attention")
            .setMessage("Unable to open the website.Please make sure that you have a valid URL in the password entry.")	            
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();					
				}
            })
            .create()
            .show();			
		}
	}
	
	MyGestures mMyGestures;
	
	private void rateTheApp() {
		SharedPreferences prefs = this.getSharedPreferences("PassBoxLitePreference", Context.MODE_PRIVATE);
		int appUseCounter = prefs.getInt("AppUseCounter", 1);
		boolean remindMeLater = prefs.getBoolean("ReminderMeLater", true);
		if(appUseCounter % 5 == 0 && remindMeLater) {	
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Review & Rate")
				.setMessage("Please review/rate the app.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.weltatra.PasswordGuardLite"));
							MyPasswordList.this.startActivity(intent);													
					}
				})
				.setNeutralButton("I did rate it", new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {		
							SharedPreferences prefs = MyPasswordList.this.getSharedPreferences(
								    "PassBoxLitePreference", Context.MODE_PRIVATE);
							prefs.edit().putBoolean("ReminderMeLater", false).commit();
							dialog.cancel();
					}
				})
				.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = MyPasswordList.this.getSharedPreferences(
								    "PassBoxLitePreference", Context.MODE_PRIVATE);
							prefs.edit().putBoolean("ReminderMeLater", true).commit();							
							dialog.cancel();							
						}
				})
				.create();		
				dialog.show();
		}
		
		SharedPreferences.Editor preferenceEditor = prefs.edit();		
		appUseCounter++;		
		preferenceEditor.putInt("AppUseCounter", appUseCounter).commit();
	}	
    
	/**
	 * Binds each entry to the item layout itself instead of relying on the from/to mapping. It
	 * applies a font scale and hides the user id and password when the "PasswordVisibility"
	 * preference is false. The default preferences are read once, when the adapter is built, while
	 * the font size is read from "PrefFile" on every getView call.
	 */
	class CustomizedAdapter extends SimpleCursorAdapter {	
		SharedPreferences prefs = null;
		
		public CustomizedAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			// Reuses a recycled row when the list supplies one and inflates the item layout only
			// when it does not. Either way the adapter's shared cursor is moved to this position
			// before reading.
			View row = convertView;
			final Cursor cursor = this.getCursor();			
			
			//reads the layout file
			if(row==null){ 
			   LayoutInflater inflater = getLayoutInflater();
			   row = inflater.inflate(R.layout.item, parent, false);
			}
		
			// Sets the correct values			
			TextView nameText = (TextView) row.findViewById(R.id.name);
			TextView userIdText = (TextView) row.findViewById(R.id.userid);
			TextView passwordText = (TextView) row.findViewById(R.id.password);
			TextView userIdLabelText = (TextView) row.findViewById(R.id.userid_label);
			TextView passwordLabelText = (TextView) row.findViewById(R.id.password_label);
			
			// "FontSizeKey" is a percentage increase. At 20 the name size is 15.5 + 3.1 = 18.6 and
			// the other texts are 13 + 2.6 = 15.6, and at 0 both stay at their base sizes.
			int fontIncreaseBy = MyPasswordList.this.getSharedPreferences("PrefFile", Context.MODE_PRIVATE).getInt("FontSizeKey", 0);
			
			float nameSize = 15.5f + 15.5f*(fontIncreaseBy/100f);			
			float otherSize = 13.0f + 13.0f*(fontIncreaseBy/100f);
			
			nameText.setTextSize(nameSize);
			
			userIdText.setTextSize(otherSize);
			passwordText.setTextSize(otherSize);
			
			userIdLabelText.setTextSize(otherSize);
			passwordLabelText.setTextSize(otherSize);			
						
			nameText.setTextColor(Color.parseColor("#F87217"));
						
			String name = "";
			if(cursor.moveToPosition(position)){
				name = cursor.getString(1);
				nameText.setText(name);
				
				String userId = cursor.getString(2);
				userIdText.setText(userId);
				
				String password = cursor.getString(3);
				passwordText.setText(password);
				
				boolean showUserIdPass = prefs.getBoolean("PasswordVisibility", true);
				if(!showUserIdPass) {
					userIdText.setVisibility(View.GONE);
					userIdLabelText.setVisibility(View.GONE);
					passwordLabelText.setVisibility(View.GONE);
					passwordText.setVisibility(View.GONE);
				}
			}        	
			
			return row;
		}
	}
	
	/**
	 * Builds the text sent to the PC. The first row holds the upper-cased master key and "FREE",
	 * followed by a header row, then every live entry with flag "N", then every entry from
	 * GetMyDeletedPasswords with its stored date and flag "Y". Each row ends with ",|\n", so after
	 * splitting on "|" and "," a data row gives exactly seven fields, because split drops the
	 * trailing empty string; this is the seven-field case the merge methods handle. Any exception
	 * returns an empty string, and both cursors are closed in finally.
	 */
	private String getPasswordEntries() {
		
		 String entries = "";	
		 Cursor cursor = null, deletedPwdCursor = null;
		 StringBuilder buffer = new StringBuilder();
		 
        	try {        		
		            			
				cursor = dataAccess.GetMyPasswords(masterKey);
				
        		buffer.append(masterKey.toUpperCase());
    			buffer.append(",");
                buffer.append("FREE");			            
		        buffer.append(",");
		        buffer.append("|");
		        buffer.append("\n");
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
    			buffer.append("LastUpdate");
    			buffer.append(",");
    			buffer.append("Delete");
    			buffer.append(",");
    			buffer.append("|");
    			buffer.append("\n");            			
    			   			
    			while (cursor.moveToNext()) {			                       
					buffer.append(cursor.getString(1).replaceAll(",", " ").replaceAll("'", " "));
	                buffer.append(",");
	                buffer.append(cursor.getString(2).replaceAll(",", " ").replaceAll("'", " "));
	                buffer.append(",");
	                buffer.append(cursor.getString(3).replaceAll(",", " ").replaceAll("'", " "));
	                buffer.append(",");	                        
	                buffer.append(cursor.getString(5).replaceAll(",", " ").replaceAll("'", " "));
	                buffer.append(",");
	                String notes = cursor.getString(6).replaceAll("\n"," ").replaceAll(",", " ").replaceAll("'", " ");
	                buffer.append(notes);
	                buffer.append(",");	                        
	                // A live entry's stored last-update text is parsed, and the Date is then
	                // written in "yyyy-MM-dd hh:mm:ss a" form; 14:05:09 becomes "02:05:09 PM".
	                // Deleted rows keep the stored text unchanged.
	                Date lastupdateDate = FileManager.parseDate(cursor.getString(7).replace("\n", ""));
	                {
	    				Calendar cal = Calendar.getInstance();	    				
	    				cal.set(Calendar.YEAR, lastupdateDate.getYear());
	    				cal.set(Calendar.MONTH, lastupdateDate.getMonth());
	    				cal.set(Calendar.DAY_OF_MONTH, lastupdateDate.getDay());
	    				cal.set(Calendar.HOUR, lastupdateDate.getHours());
	    				cal.set(Calendar.MINUTE, lastupdateDate.getMinutes());
	    				cal.set(Calendar.SECOND, lastupdateDate.getSeconds());
	    					
	    				SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");			
	    						
	    		        String updateDate = simpleFormat.format(lastupdateDate.getTime());
	    		        buffer.append(updateDate);
	    		        buffer.append(",");
					}
	                
	                buffer.append("N");
	                buffer.append(",");
	                
	                buffer.append("|");
	                buffer.append("\n"); 
    			}
    			
    			deletedPwdCursor = dataAccess.GetMyDeletedPasswords(masterKey);
    			
    			while (deletedPwdCursor.moveToNext()) {			                       
					buffer.append(deletedPwdCursor.getString(1).replaceAll(",", " ").replaceAll("'", " "));
	                buffer.append(",");
	                buffer.append(deletedPwdCursor.getString(2).replaceAll(",", " ").replaceAll("'", " "));
	                buffer.append(",");
	                buffer.append(deletedPwdCursor.getString(3).replaceAll(",", " ").replaceAll("'", " "));
	                buffer.append(",");	                        
	                buffer.append(deletedPwdCursor.getString(5).replaceAll(",", " ").replaceAll("'", " "));
	                buffer.append(",");
	                String notes = deletedPwdCursor.getString(6).replaceAll("\n"," ").replaceAll(",", " ").replaceAll("'", " ");
	                buffer.append(notes);
	                buffer.append(",");	                        
	                buffer.append(deletedPwdCursor.getString(7));
	                buffer.append(",");	                
	                buffer.append("Y");
	                buffer.append(",");	                
	                buffer.append("|");
	                buffer.append("\n"); 
    			}	                     
    			
    			entries = buffer.toString();
	            
        	} catch (Exception exp) {
        		exp.printStackTrace();          
			} finally {
				DataAccess.CloseCursor(cursor);
				DataAccess.CloseCursor(deletedPwdCursor);
        	}
        	
        	return entries;
    }
	
	/**
	 * Merges the PC's reply on the sync thread, with the same rules as syncPasswords. The
	 * differences are that the delete flag defaults to "N", so a row with 3 to 6 fields for an
	 * unknown name and user id is inserted, and that "\r" and "\n" are stripped separately, so
	 * fields are cleaned whether the reply uses LF or CRLF line endings. The finally block posts a
	 * reload and hides the dialog on the UI thread.
	 */
	private void syncPasswordsWifi(String plainText) {    			    		   			
    	try {		    		    		
	    		int index = 0;	    				        
	    				               				
				String[] values = plainText.split("\\|");
				for(int i=0; i < values.length; i++) {			        	
					String[] RowData = values[i].split(",");			 				        
		        
					if(i==0)
						index++;
					else if(RowData.length > 2 && RowData.length <= 7) {			        
						String name = RowData[0].replace("\r", "").replace("\n","");
						String userId = RowData[1].replace("\r", "").replace("\n","");
						String pass = RowData[2].replace("\r", "").replace("\n","");
						String url = "";
						if(RowData.length == 4) {
							url = RowData[3].replace("\r", "").replace("\n",""); 
						}
		    			String note = "";
		    			Date lastupdateDate = null;
		    			String deleteIt = "N";
		    			if(RowData.length == 7) {
		    				url = RowData[3].replace("\r", "").replace("\n","");
		    				note = RowData[4].replace("\r", "").replace("\n","");			    			
		    				lastupdateDate = FileManager.parseDate(RowData[5].replace("\r", "").replace("\n",""));			    			
		    				deleteIt = RowData[6].replace("\r", "").replace("\n",""); 	
		    			}		    			
			    		
		    			ArrayList<String> newEntries = new ArrayList<String>();
		    			if(!dataAccess.passwordEntryExists(name, userId, masterKey)) {
		    				
		    				if(deleteIt.equalsIgnoreCase("N")){
		    					if(dataAccess.SaveNewPasswordFromSync(name.trim(), userId, pass, masterKey, url, note, lastupdateDate)){
		    						newEntries.add(name.toLowerCase()+userId.toLowerCase());      	           
		    					}   		
		    				}
		    			}
		    			else {
		    				int id = dataAccess.getPasswordEntryId(name.trim(), userId, masterKey);	
		    				if(id >= 0) {
		    					Date currentLastUpdate = dataAccess.getPasswordLastUpdate(id);			    				
		    					if(deleteIt.equalsIgnoreCase("Y")){
		    						if(!newEntries.contains(name.toLowerCase()+userId.toLowerCase())){
		    							if(lastupdateDate.getTime() > currentLastUpdate.getTime()){
		    								dataAccess.DeletePassword(masterKey, name, userId);
		    							}  	
		    						}			    						
		    					}
		    					else if(currentLastUpdate != null && lastupdateDate != null && lastupdateDate.getTime() > currentLastUpdate.getTime()){	   
		    						dataAccess.SaveExistingFromSync(id, name.trim(), userId, pass, url, note, lastupdateDate);
		    					}			    				
		    				}
		    			}		    			
		    		}
		    		else if(RowData.length > 7){
						
		    		}
				}
	    		
		} catch(Exception e) {
			e.printStackTrace();	
		} finally {
			handler.post(new Runnable() { 
                @Override
                public void run() {
					RetrievePasswords();        	
		        	progress.hide();            
                }
            });			
		}		
	}

	/**
	 * Works like RetrievePasswords but only lists entries whose name starts with letter, through
	 * FindPasswordsByStartingLetter. It makes the header clear button and the menu clear item
	 * visible, so the user can get back to the full list.
	 */
	public void RetrievePasswordsByLetter(String letter) {		
		if(adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()){
			adapter.getCursor().close();
		}
		
		Cursor cursor = dataAccess.FindPasswordsByStartingLetter(masterKey, letter);		
		adapter = new CustomizedAdapter(this, R.layout.item, cursor, MyConstants.FROM, MyConstants.TO);			
		setListAdapter(adapter);		
		setTitle("Password 360");
		mClearSearch.setVisibility(View.VISIBLE);
		// the options menu may not have been created yet
		if(mClear != null)
			mClear.setVisible(true);
	}

}

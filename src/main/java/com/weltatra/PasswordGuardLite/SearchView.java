/*
 * Runs a local search over the passwords of the master key from the "MasterKey" extra and lists
 * the matches, and a tap on a row opens a view, edit or delete dialog. Search intents arrive at
 * creation or through onNewIntent and go to FindMyPassword, which swaps in a new cursor and
 * adapter. User actions refresh Session's shared last-activity time, and a Timer scheduled from
 * onStart and onResume finishes the screen after the configured idle minutes. A screen-off
 * receiver registered in onCreate is removed in onDestroy, and the timer is cancelled there too.
 * Rows follow the font-size and password-visibility preferences.
 */
package com.weltatra.PasswordGuardLite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SearchView extends ListActivity {

	CustomizedAdapter adapter;
	DataAccess dataAccess;
	String masterKey;
	TextView searchTitle;
	String selectedItem; 
	int selectedItemId = 0;
	/**
	 * The last search text, kept so the list can be rerun with the same query after a delete.
	 */
	String query = "";
	private ScreenLockReceiver mScreenLockReceiver;
	/**
	 * All idle-check tasks share this one timer, so cancelling it in a task or in onDestroy stops
	 * all of them.
	 */
	Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timer = new Timer();
		setContentView(R.layout.searchpassword);
		searchTitle=(TextView)findViewById(R.id.searchTitle_Label);
		// Opens the search box as soon as the screen appears so a query can be typed on arrival.
		onSearchRequested();
		dataAccess = new DataAccess(this, MyConstants.MyDatabase, null, MyConstants.VERSION);
		Session.updateLastActivity();		
		// The extras can be absent, for example when the screen is started without any, and
		// masterKey then stays null.
		if (getIntent().getExtras() !=null){
			masterKey = getIntent().getExtras().getString("MasterKey");
		}
		
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			handleIntent(intent);
		}
		
		final ListView l = getListView();
		l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContextMenu(position); 
			}
		});
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		//Setting screen off broadcaster
		mScreenLockReceiver = new ScreenLockReceiver(this);
	    IntentFilter screenLockoutIntent = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	    registerReceiver(mScreenLockReceiver, screenLockoutIntent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The key is read from the current intent before it is replaced and copied onto the new
		// search intent, so later getIntent() reads in onResume still find it.
		masterKey = getIntent().getExtras().getString("MasterKey");
		intent.putExtra("MasterKey", masterKey);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			//use the query to search your data somehow
			FindMyPassword(query);
			// Reopens the search box after each search so another query can follow.
			onSearchRequested();
		}
	}


	private void FindMyPassword (String query){
		Session.updateLastActivity();
		// The previous cursor is released from activity management and closed before a new one
		// replaces it, so repeated searches don't leave cursors open.
		if(adapter !=null && adapter.getCursor() !=null){
			stopManagingCursor(adapter.getCursor());
			adapter.getCursor().close();	
		}
		
		Cursor cursor = dataAccess.FindPasswords(masterKey,query);
		startManagingCursor(cursor);
		//Loading all the data to cursor
		adapter = new CustomizedAdapter(this,R.layout.item, 
				cursor,MyConstants.FROM,MyConstants.TO);
		setListAdapter(adapter);//binding cursor to list adapter
		// The count title is set only for a non-blank query; for example, 3 rows for "mail" shows
		// 3 results for "mail". A blank query leaves the title unchanged.
		if (query.trim().length()>0){
			searchTitle.setText(String.valueOf(cursor.getCount())+" results for \""+query+"\"");
		}
		
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (getIntent().getExtras() !=null){
			masterKey = getIntent().getExtras().getString("MasterKey");
		}
		ExpireSessionAfterIdleTime();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.mypasswordmenu, menu);
		menu.getItem(0).setTitle(R.string.new_menu_label);
		// Items 0, 2, 3 and 4 of the shared menu are hidden, which leaves only search. A release
		// string such as "4.0.3" makes parseDouble throw, and because the exception is ignored,
		// the icon stays as inflated while the items above remain hidden.
		try{
			//if version is above 1.5, use menu icon
			menu.getItem(0).setVisible(false);
			menu.getItem(2).setVisible(false);
			menu.getItem(3).setVisible(false);
			menu.getItem(4).setVisible(false);
			double version = Double.parseDouble(Build.VERSION.RELEASE);
			if (version > 1.5){
				menu.getItem(1).setIcon(R.drawable.ic_menu_search);
			}
		}catch(Exception exc){
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Session.updateLastActivity();
		switch (item.getItemId()) {
		case R.id.searchMenu:
			onSearchRequested(); 
			break;
		}
		return true;
	}
	
	/**
	 * Columns are read by index: 0 id, 1 name, 2 user id, 3 password, 5 url, 6 note.
	 */
	private void openContextMenu(final int position){
		Cursor cursor = (Cursor)adapter.getItem(position);
		final int id = cursor.getInt(0);
		final String name = cursor.getString(1);
		final String userid = cursor.getString(2);
		final String password = cursor.getString(3);
		final String url = cursor.getString(5);
		final String note = cursor.getString(6);
		Session.updateLastActivity();
		new AlertDialog.Builder(this).setTitle("Options ("+name+")")
			.setItems(R.array.SearchOptions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Choices 0 and 1 open NewPasswordView with the same extras and differ only in
					// Action "V" or "E"; choice 2 asks for confirmation before deleting.
					switch (which){
					case 0://view
						Intent i = new Intent(getListView().getContext(), NewPasswordView.class);
		    			i.putExtra("id",id );
		    			i.putExtra("name", name);
		    			i.putExtra("userid",userid );
		    			i.putExtra("password", password);
		    			i.putExtra("MasterKey", masterKey);
		    			i.putExtra("url", url);
		    			i.putExtra("note", note);
		    			i.putExtra("Action", "V");//view
		    			startActivity(i);
						break;
					case 1://edit
						Intent editIntent = new Intent(getListView().getContext(), NewPasswordView.class);
						editIntent.putExtra("id", id);
						editIntent.putExtra("name", name);
						editIntent.putExtra("userid", userid);
						editIntent.putExtra("password", password);
						editIntent.putExtra("MasterKey", masterKey);
						editIntent.putExtra("url", url);
						editIntent.putExtra("note", note);
	    			    editIntent.putExtra("Action", "E");//edit
	    			    startActivity(editIntent); //opening edit view
						break;
					case 2://delete
						new AlertDialog.Builder(getListView().getContext())
				    	.setIcon(android.R.drawable.ic_delete)
				    	.setMessage("'"+name +"' will be deleted permanently. Continue?")
				    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {	    		
				    		public void onClick(DialogInterface arg0, int arg1) {
				    			dataAccess.DeletePassword(id);
				    			// Rerunning the last query refreshes the list without the deleted
				    			// row.
				    			FindMyPassword(query);
				    		}
				    	})
				    	.setTitle("Delete")
				    	.setNegativeButton("Cancel", null)
				    	.show();
					}
				}
	    	}
		).show();		
	}
	/**
	 * Reads the idle limit in minutes from the "sessionExpiry" preference, 30 if unset; a value of
	 * 99 schedules nothing. Otherwise a task starts after 2 seconds and then runs every 20
	 * seconds. When the time since Session's last activity reaches the limit, for example 30
	 * minutes giving 1,800,000 ms, it cancels the timer and finishes the activity. Each call from
	 * onStart or onResume adds another task to the same timer.
	 */
	private final void ExpireSessionAfterIdleTime(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final String sessionExpiryStr = prefs.getString("sessionExpiry", "30");
		final int expiry = Integer.parseInt(sessionExpiryStr);
		TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Date currentTime = new Date();
					if (currentTime.getTime() - Session.getLastActivity().getTime()>=expiry*1000*60){// expiry minutes in milisec
						timer.cancel();
						finish();
					}
				}
			};
		if (expiry!=99){	
			timer.scheduleAtFixedRate(task,2000, 1000*20);
		}
	}	
	@Override
	protected void onStart() {
		super.onStart();
		ExpireSessionAfterIdleTime();
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration and timer set up in onCreate before the activity goes away.
		unregisterReceiver(mScreenLockReceiver);
		timer.cancel();
		super.onDestroy();
	}
	
	/**
	 * A cursor adapter that inflates its own rows so it can scale the text and hide credentials
	 * according to preferences.
	 */
	class CustomizedAdapter extends SimpleCursorAdapter{
        SharedPreferences prefs = null;
		public CustomizedAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	// Get a View that displays the data at the specified
	    	// position in the data set
			View row = convertView;
			// The shared cursor is moved to each requested position rather than read from a
			// per-row holder.
			Cursor cursor = getCursor();
			if(row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.item, parent, false);
			}
			
			// Get references to text views, buttons and images
			TextView nameText = (TextView)row.findViewById(R.id.name);
			TextView userIdText = (TextView)row.findViewById(R.id.userid);
			TextView passText = (TextView)row.findViewById(R.id.password);
			TextView userIdLabelText = (TextView)row.findViewById(R.id.userid_label);
			TextView passLabelText = (TextView)row.findViewById(R.id.password_label);

			//Reading from preferences
			SharedPreferences applicationSharedPreferences =getSharedPreferences("PrefFile",MODE_PRIVATE);
			int fontIncreaseBy = applicationSharedPreferences.getInt("FontSizeKey", 0);
			float nameSize = 15.5f + 15.5f*(fontIncreaseBy/100f);
			float otherSize = 13.0f + 13.0f*(fontIncreaseBy/100f); 
			nameText.setTextSize(nameSize);
			userIdText.setTextSize(otherSize);
			passText.setTextSize(otherSize);
			userIdLabelText.setTextSize(otherSize);
			passLabelText.setTextSize(otherSize);

			if (cursor.moveToPosition(position)) {
				nameText.setText(cursor.getString(1));
				userIdText.setText(cursor.getString(2));
				passText.setText(cursor.getString(3));
				// Visibility comes from the default preferences and is shown when the key is
				// unset; when it is off, the user id, the password and both labels are hidden.
				boolean showUserIdPass = prefs.getBoolean("PasswordVisibility", true);
				if (!showUserIdPass){
					userIdText.setVisibility(View.GONE);
					userIdLabelText.setVisibility(View.GONE);
					passLabelText.setVisibility(View.GONE);
					passText.setVisibility(View.GONE);
				}
			}
			return row;
		}
	}
}

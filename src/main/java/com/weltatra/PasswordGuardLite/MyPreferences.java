/*
 * Singleton holding the app's default SharedPreferences. init(context) must run before
 * getViewType, whose mPrefs stays null until then; getCloudOption also needs the stored context.
 */
package com.weltatra.PasswordGuardLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPreferences 
{
	private static MyPreferences mInstance = new MyPreferences(); 
	SharedPreferences mPrefs; 
	private Context mContext;

	private MyPreferences()
	{ } 
	    
	public static MyPreferences instance() 
	{
		return mInstance;
	}
	    
	public void init(Context context)
	{
		mContext = context; 
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
	}
	
	public int getViewType()
	{
		// Returns 1 when ViewType has never been stored.
		int view = mPrefs.getInt("ViewType", 1);
		return view;
	}
	
	public enum CloudOption 
	{
		None,
		Google,
	}
	
	
	public CloudOption getCloudOption()
	{
		// A missing key reads as "0" and gives None, "1" gives Google, and any other string keeps
		// this Google default.
		CloudOption result = CloudOption.Google;
		
		String  option = PreferenceManager.getDefaultSharedPreferences(mContext).getString("cloudStorageOption", "0");
		
		if (option.equals("0"))
			result = CloudOption.None; 
		else if (option.equals("1"))
			result = CloudOption.Google;
		
		return result;
	}

}

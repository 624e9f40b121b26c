/*
 * Writes an encrypted sync file, password360phone.synch, in the Password360 folder on external
 * storage. It holds every active entry of a master key flagged "N" and every deleted entry flagged
 * "Y", each with its LastUpdate value. parseDate turns timestamp text from either of two formats
 * into a Date.
 */
package com.weltatra.PasswordGuardLite;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManager {

	Context mContext;
	DataAccess dataAccess;
	/**
	 * Uses the same key and IV strings as Backup, so one Decrypt setup reads files from both.
	 */
	Encryption encryption = new Encryption("REPLACE_WITH_24_BYTE_KEY", "IV_8BYTE");
	
	public FileManager(Context context)
	{
   	    dataAccess = new DataAccess(context, MyConstants.MyDatabase, null, MyConstants.VERSION);
	    mContext = context;
	    
	}

	public void createSynchFile(String theMasterKey) {
		
		File sdCard = Environment.getExternalStorageDirectory();
		// The cursor is opened before the writability check, and the CloseCursor call at the end
		// releases it on every path.
		Cursor cursor = dataAccess.GetMyPasswords(theMasterKey);
		StringBuilder buffer = new StringBuilder();
		if(sdCard.canWrite()) {
			try
			{
				if (sdCard.canWrite())
				{
					File dir = new File (sdCard+"/Password360");
					dir.mkdir();
					File file = new File(dir,"password360phone.synch");
					// The file is created or truncated here, before any row is built.
					FileWriter fw = new FileWriter(file);
					//masterkey,paid
					buffer.append(theMasterKey.toUpperCase());
					buffer.append(",");
					buffer.append("PAID");
					buffer.append(",");
					buffer.append("|");
					buffer.append("\n");
					//Header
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
					buffer.append("Deleted");
					buffer.append(",");
					buffer.append("|");
					buffer.append("\n");


					while(cursor.moveToNext()) 
					{
					buffer.append(cursor.getString(1).replaceAll(",", " ").replaceAll("'", " "));
					buffer.append(",");
					buffer.append(cursor.getString(2).replaceAll(",", " ").replaceAll("'", " "));
					buffer.append(",");
					buffer.append(cursor.getString(3).replaceAll(",", " ").replaceAll("'", " "));
					buffer.append(",");
					buffer.append(cursor.getString(5).replaceAll(",", " ").replaceAll("'", " "));
					buffer.append(",");
					String notes = cursor.getString(6).replaceAll("\n", " ").replaceAll(",", " ").replaceAll("'", " ");
					buffer.append(notes);
					buffer.append(",");
					// Column 7 is written unchanged, unlike the text columns, which have commas
					// and quotes replaced.
					buffer.append(cursor.getString(7));
					buffer.append(",");
					buffer.append("N");
					buffer.append(",");
					buffer.append("|");
					buffer.append("\n");
				    }

				    cursor.close();
				 
				     //get the deleted

					Cursor deletedPwdCursor = dataAccess.GetMyDeletedPasswords(theMasterKey);
					    while(deletedPwdCursor.moveToNext()) 
					    {
						    buffer.append(deletedPwdCursor.getString(1).replaceAll(",", " ").replaceAll("'", " "));
						    buffer.append(",");
						    buffer.append(deletedPwdCursor.getString(2).replaceAll(",", " ").replaceAll("'", " "));
						    buffer.append(",");
						    buffer.append(deletedPwdCursor.getString(3).replaceAll(",", " ").replaceAll("'", " "));
						    buffer.append(",");
						    buffer.append(deletedPwdCursor.getString(5).replaceAll(",", " ").replaceAll("'", " "));
						    buffer.append(",");
						    String notes = deletedPwdCursor.getString(6).replaceAll("\n", " ").replaceAll(",", " ").replaceAll("'", " ");
						    buffer.append(notes);
						    buffer.append(",");
						    buffer.append(deletedPwdCursor.getString(7));
						    buffer.append(",");
						    buffer.append("Y");
						    buffer.append(",");
						    buffer.append("|");
						    buffer.append("\n");
					    }
				    deletedPwdCursor.close();
				    // Unlike Backup, the sync file is always encrypted.
				    String encrypted = encryption.Encrypt(buffer.toString());
					fw.write(encrypted);
					fw.close();
				}
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}		
		DataAccess.CloseCursor(cursor);
	}
	
	/**
	 * Tries a 12-hour pattern with an AM/PM marker first, then the same pattern without the
	 * marker. Each attempt removes "\r\n" pairs first. If both attempts fail, including on null
	 * input, where each attempt's NullPointerException is caught, the current time from new Date()
	 * is returned.
	 */
	public static Date parseDate(String dateTime)
	{
		Date lastupdate = new Date();
        SimpleDateFormat dfPHP = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        SimpleDateFormat dfAndroid = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        
        boolean exceptionOccurred = false;
        try {
		      lastupdate = dfPHP.parse(dateTime.replace("\r\n", ""));
		    } catch(Exception e){
		      exceptionOccurred = true;
		    }
        
        if (exceptionOccurred)
        {
        	try {
        		lastupdate = dfAndroid.parse(dateTime.replace("\r\n", ""));
		    	} catch(Exception e){
		    	}
        }
        return lastupdate;
	}

}

/*
 * Backs up the stored passwords to a dated, encrypted file in a Password360 folder on external
 * storage, and restores them from such a file. Export reads a cursor from DataAccess and writes a
 * master key row, a heading row and one escaped, pipe-ended row per entry. It encrypts the whole
 * text with the upper-cased master key, renames older .bak files to .bak.old first and deletes
 * those only after the new file is written. Import locates a backup, checks that it decrypts,
 * splits it on pipes and commas, verifies the key row and saves entries that are not already
 * stored. Outcomes are reported by posting dialog and finish runnables to handler.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ImportExport
{
	/**
	 * activity owns every dialog and is the one finished after an import. masterKey, upper-cased,
	 * encrypts and decrypts backups and is also passed to DataAccess; importEncrypted(File,
	 * String) replaces it for the rest of this object's life.
	 */
	Activity 	        activity;
	DataAccess	        dataAccess;
	String 		        masterKey;
    	
    BackupManager mBackupManager;
    /**
     * Filled by getPasswordsBackup during a storage walk and cleared at the start of
     * getCurrentBackupFile, so it only holds results of the latest search.
     */
    ArrayList<File> backupFiles;
    FilenameFilter backupFilter;
    FilenameFilter ignoreFolderFilter;
	
    /**
     * Each of these runnables shows a single alert with an OK button and the Attention title; they
     * are run by posting them to handler.
     */
    final Runnable mValidationNoSdCard = new Runnable()
    {
        public void run()
        {   	
        	new AlertDialog.Builder(activity)
        	.setMessage("Passwords cannot be imported because your device does not have SD card installed.").setPositiveButton("Ok", null)
        	.setTitle(R.string.Attention).show(); 	
        }
    };
    
    final Runnable mValidationFileNotFound = new Runnable()
    {
        public void run()
        {
        	new AlertDialog.Builder(activity)
        	.setMessage("File not found. Verify that import file exists.").setPositiveButton("Ok", null)
        	.setTitle(R.string.Attention).show(); 
        }
    };

    final Runnable mValidationWrongHeading = new Runnable()
    {
        public void run()
        {   	
        	new AlertDialog.Builder(activity)
        	.setMessage("Incorrect Password import(.csv) format or column headings are incorrect/missing. Read import instructions on the app instructions site and try again.").setPositiveButton("Ok", null)
        	.setTitle(R.string.Attention).show(); 	
        }
    };
    
    final Runnable mValidationWrongFormat = new Runnable()
    {
        public void run()
        {   	
        	new AlertDialog.Builder(activity)
        	.setMessage("Some Passwords entries were not imported because of incorrect format. Read instructions to import passwords on the app's instructions site.").setPositiveButton("Ok", null)
        	.setTitle(R.string.Attention).show(); 	
        }
    };
    
    final Runnable mValidationMissingValues = new Runnable()
    {
        public void run()
        {   	
        	new AlertDialog.Builder(activity)
        	.setMessage("Some entries were not imported because these were missing some required values. Name/Title, UserID, Password are required fields.").setPositiveButton("Ok", null)
        	.setTitle(R.string.Attention).show(); 	
        }
    };
    
  	/**
  	 * The no-argument Handler binds to the Looper of the constructing thread, so posted dialogs
  	 * and finish run on that thread; constructing this class on a thread without a Looper throws.
  	 */
  	private Handler handler = new Handler()
  	{
  		public void handleMessage(Message msg)
  		{
  		}
  	};
 
    /**
     * Posted last by both import methods, so any wrong-format dialog is queued before the activity
     * finishes.
     */
    final Runnable mUpdateResults = new Runnable()
    {
    	public void run()
    	{     
    		activity.finish(); 
    	}
    };
    
    final Runnable mValidationWrongMasterKey = new Runnable()
    {
        public void run()
        {
        	new AlertDialog.Builder(activity)
        	.setMessage("Unable to restore the backup because it was created under different Master Key.").setPositiveButton("Ok", null)
        	.setTitle(R.string.Attention).show(); 
        }
    };

	public ImportExport(String masterKey, Activity activity)
    {
        // Registers Bouncy Castle process-wide; a repeated registration from a second instance is
        // ignored by Security.addProvider.
        Security.addProvider(new BouncyCastleProvider());
    	
        this.activity = activity;
    	this.masterKey = masterKey;
    	
    	this.dataAccess = new DataAccess(activity, MyConstants.MyDatabase, null, MyConstants.VERSION);
    	// On releases where canBackup is false mBackupManager stays null, so each use of it is
    	// guarded by canBackup.
    	if(canBackup()) mBackupManager = new BackupManager(activity); 
    	
    	backupFiles = new ArrayList<File>();
    	// Accepts only names ending in .bak inside a directory whose absolute path contains
    	// Password360.
    	backupFilter = new FilenameFilter()
    	{
    		public boolean accept(File dir, String filename)
    		{
    			boolean accept = false;
    			if((dir.getAbsolutePath().contains("Password360")) 
    					&& filename.endsWith(".bak"))
    				accept = true;
    			
    			return accept;
    		}
    	};
    	// Tests the name of the directory being listed, not the entry: listing a directory whose
    	// name has a dot or matches one of these system or media names returns nothing, so the
    	// search never descends below it.
    	ignoreFolderFilter = new FilenameFilter()
    	{
    		public boolean accept(File dir, String filename)
    		{
    			boolean accept = true;
    			if(dir.getName().contains(".") || dir.getName().equalsIgnoreCase("system") 
    					|| dir.getName().equalsIgnoreCase("sys") 
    					|| dir.getName().equalsIgnoreCase("sbin") 
    					|| dir.getName().equalsIgnoreCase("res") 
    					|| dir.getName().equalsIgnoreCase("proc") 
    					|| dir.getName().equalsIgnoreCase("factory") 
    					|| dir.getName().equalsIgnoreCase("music") 
    					|| dir.getName().equalsIgnoreCase("pictures") 
    					|| dir.getName().equalsIgnoreCase("movies") 
    					|| dir.getName().equalsIgnoreCase("dcim") 
    					) 
    				accept = false;
    			
    			return accept;
    		}
    	};
    }
	
	public boolean canBackup()
	{
		// True only on releases newer than Froyo.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO);
	}
	
    /**
     * Returns today's backup file, or null when there are no entries, external storage cannot be
     * written, or writing or encrypting throws. automated suppresses every dialog so scheduled
     * backups stay silent.
     */
    public File exportEncrypted(boolean automated)
    {	
    	File dataFile = null;
    	FileWriter fw = null;
    	File rootPath = Environment.getExternalStorageDirectory();
    	Cursor c;
    	
    	c = dataAccess.GetMyPasswords(masterKey);
    	
    	if(c.getCount() == 0)
    	{
    		if(!automated) 
    		{
    			new AlertDialog.Builder(activity)
    			.setMessage("There is no data to backup.").setPositiveButton("Ok", null)
    			.setTitle(R.string.Attention).show(); 
    		}
    	}
    	else
    	{
    		// Existing .bak files become .bak.old before the new file is created, so today's file
    		// is the only .bak afterwards and the old ones survive if this export fails.
    		renameOld();
    		
    		String name;
    		String userID;
    		String password;
    		String note;
    		String url;

    		StringBuilder buffer = new StringBuilder();
    		
	    	if(!rootPath.canWrite())
	    	{	
	    		if(!automated)
	    		{
	    			new AlertDialog.Builder(activity)
	    			.setMessage("Can not export because your phone/device does not have an SD card or external storage.").setPositiveButton("Ok", null)
	    			.setTitle(R.string.Attention).show(); 
	    		}
	    	}
	    	else
	    	{
		    	try
		    	{
		    		if(rootPath.canWrite())
		    		{
		    			File path = new File(rootPath + "/Password360");
		    			// mkdir returns false when the folder already exists; only its presence
		    			// matters to the FileWriter below.
		    			path.mkdir();
		    			dataFile = GetTodaysBackupFile();
		    			fw = new FileWriter(dataFile);
	
			    		//store master key for verification	at top
			    		buffer.append(masterKey.toUpperCase());
			    		// The key row is the key plus a comma and pipe, so after splitting on pipe
			    		// and comma it is exactly one field, the shape the key checks expect.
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
			    			  
		    			while (c.moveToNext())
		    			{  
		    				// Fields are escaped so a comma or pipe inside a value cannot split it
		    				// into extra fields when importing.
		    				name = escape(c.getString(1));
		    				userID = escape(c.getString(2));
		    				password = escape(c.getString(3));
		    				url = escape(c.getString(5));
		    				// Line breaks in a note become spaces; import strips line breaks from
		    				// every row anyway.
		    				note = escape(c.getString(6).replaceAll("\n", " "));
		    				
		    	    		buffer.append(name);
		    	    		buffer.append(",");
		    	    		buffer.append(userID);
		    	    		buffer.append(",");
		    	    		buffer.append(password);
		    	    		buffer.append(",");
		    	    		buffer.append(url);
		    	    		buffer.append(",");
		    	    		buffer.append(note);
		    	    		buffer.append(",");
		    	    		// Every row ends with a comma, so the empty final field is dropped by
		    	    		// split and a full row parses as five fields.
		    	    		buffer.append("|");
		    	    		buffer.append("\n");
		
		    			}
		    			
		    			c.close();
		    			
		    			// The whole text is encrypted at once; the writer is closed before
		    			// deleteOld so old backups are removed only after the new file is
		    			// complete.
		    			String bufferEncrypted = SimpleEncryption.encrypt(masterKey.toUpperCase(), buffer.toString());
		    			fw.write(bufferEncrypted);
			    		fw.close();
			    		deleteOld();
						
			    		if(!automated)
			    		{
			    			new AlertDialog.Builder(activity)
			    			.setMessage("Successfully backed up the passwords.").setPositiveButton("Ok", null)
			    			.setTitle(R.string.Attention).show(); 
			    		}
		    		}
		    	}
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();
		    		// a failed export leaves no partial backup and returns none
		    		try { if(fw != null) fw.close(); } catch (IOException ioe) {}
		    		if(dataFile != null) dataFile.delete();
		    		dataFile = null;
		    	}
	    	}
    	}  	
    	DataAccess.CloseCursor(c);
    	return dataFile;
    }

    /**
     * Restores from the backup found by getCurrentBackupFile, after isEncrypted confirms
     * today's-name backup decrypts with the current key.
     */
    public void importEncrypted()
    {
		if(isEncrypted())
		{
			File backupFile = getCurrentBackupFile();
			if(!backupFile.exists()) return;
			
			String name;
			String userID;
			String password;
			String url;
			String note;
			
			int index;
			int startingIndex;
			
			boolean partialSuccess = false;
			
			String bufferOriginal;
			
			String fileName;
	    
			fileName = backupFile.getPath(); 
			bufferOriginal = getClearText(fileName);
    	
    		// Pipes end rows, so the first piece is the key row, then the heading, then one piece
    		// per entry, each starting with the newline written after the previous pipe.
    		String rows[] = Pattern.compile("\\|").split(bufferOriginal);

    		index = 0;
    		
    		if(!isFileEncryptedUsingCorrectMasterkey(rows))
    			handler.post(mValidationWrongMasterKey);
    		else
    		{
    			startingIndex = ImportView.getHeadingLine(rows);
    			
    			// Only the first eleven rows are examined; with the key and heading rows included,
    			// that covers up to nine entries.
    			for (int i=0; i<11; i++)
    			{
    				if(i < rows.length)
    				{
	    				// The leading newline is removed before splitting, and fields are
	    				// unescaped only after the split so restored commas cannot create fields.
	    				String rowData[] = rows[i].replace("\n", "").split(",");  
	    				for (int j=0; j<rowData.length; j++) rowData[j] = unescape(rowData[j]);

	    				if(i == startingIndex)
	    					index++;
	    				else if(rowData.length >= 3) //accept 3 values too
	    				{
	    					// Trailing empty fields are dropped by split: "n,u,p,,," gives 3
	    					// fields (no URL, no note), "n,u,p,site,," gives 4 (URL only),
	    					// "n,u,p,,memo," gives 5 with an empty URL.
	    					if(rowData.length <= 5)
	    					{
		    					name = rowData[0];
		    					userID = rowData[1];
		    					password = rowData[2];

		    					url = "";
		    					if(rowData.length == 4) url = rowData[3];

		    					note = "";
		    					if(rowData.length == 5)
		    					{
			    					url = rowData[3];
			    					note = rowData[4];
		    					}

		    	    		    // Entries for which passwordEntryExists reports a match are not
		    	    		    // saved again, so re-importing the same backup adds nothing.
		    	    		    if(!dataAccess.passwordEntryExists(name, userID, masterKey))
			    				dataAccess.SaveNewPassword(name.trim(), userID, password, masterKey, url, note);
	    					}
	    	    		    else if(rowData.length > 5)
	    	    		    {
	    	    		    	// Rows with more than five fields are skipped and trigger the
	    	    		    	// wrong-format dialog after the loop.
	    	    		    	partialSuccess = true;
	    	    		    }
	    				}
    				}
    			}	
    	    	
    			handler.sendEmptyMessage(0);
    			
		        if(partialSuccess) handler.post(mValidationWrongFormat);
		    		
    			handler.post(mUpdateResults);
    		}
		}
    }
    
    /**
     * readLine drops line breaks, so the decrypted input is all lines joined; any read or decrypt
     * failure returns an empty string.
     */
    private String getClearText(String fileName)
    {
    	String result = "";
		
    	try 
		{
    		FileReader fileReader = new FileReader(fileName);
			BufferedReader bufferReader = new BufferedReader(fileReader);
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = bufferReader.readLine()) != null)
			{
				buffer.append(line);
			}	
			bufferReader.close();
			
			result = SimpleEncryption.decrypt(masterKey.toUpperCase(), buffer.toString());
		} 	
		catch (Exception e) {}
    	return result;
    }
    
    /**
     * Reads the .bak named by getCurrentBackupFileName and reports true only when it decrypts with
     * the upper-cased current key; any exception yields false.
     */
    public boolean isEncrypted()
    {
    	boolean result = false;
    	
    	try 
		{
    		File backupFile = new File(getAppDataPath(), getCurrentBackupFileName());
    		FileReader fileReader = new FileReader(backupFile);
			BufferedReader bufferReader = new BufferedReader(fileReader);
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = bufferReader.readLine()) != null)
			{
				buffer.append(line);
			}	
			bufferReader.close();
			
			// decryption throws if the file was not encrypted with this key
			SimpleEncryption.decrypt(masterKey.toUpperCase(), buffer.toString());					
			result = true;
		} 
		catch (Exception e) {}
    	
    	return result;
    }
    
    private File getAppDataPath()
    {
    	File rootPath = Environment.getExternalStorageDirectory();
		File path = new File(rootPath + "/Password360");
		
		return path;
    }
    
    /**
     * Only builds the path; the name is the current date as eight digits (year, month, day) plus
     * .bak, so backups made on the same day share one file.
     */
    public static File GetTodaysBackupFile()
    {
    	File rootPath = Environment.getExternalStorageDirectory();
		File path = new File(rootPath + "/Password360");
		Date today = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String date = format.format(today);
		String name = String.format("%s.bak", date);
		File dataFile = new File(path, name);
		
		return dataFile;
    }
    
    /**
     * Removes every .bak.old file, the copies renameOld set aside before a new backup.
     */
    public void deleteOld()
    {
    	File rootPath = Environment.getExternalStorageDirectory();
    	if(rootPath.canWrite())
		{
			File path = new File(rootPath + "/Password360");
    		
    		String[] children = path.list();
    		if (children != null)
    			for (String child : children)
    			{
    				File f = new File(path, child);
    				if(f.getName().endsWith(".bak.old"))
    					f.delete();
    			}
		}
    }
    
    /**
     * A.bak becomes A.bak.old; the new name no longer ends in .bak, so backup lookups ignore it.
     */
    public void renameOld()
    {
    	File rootPath = Environment.getExternalStorageDirectory();
    	if(rootPath.canWrite())
		{
			File path = new File(rootPath + "/Password360");
    		
    		String[] children = path.list();
    		if (children != null)
    			for (String child : children)
    			{
    				File f = new File(path, child);
    				if(f.getName().endsWith(".bak"))
    					f.renameTo(new File(path, f.getName() + ".old"));
    			}
		}
    }
    
    /**
     * Makes at most one automatic backup per day unless forcebackup is set, and returns the
     * written file or null when nothing was written.
     */
    public File startDailyBackup(boolean forcebackup)
    {
    	File file = null;
    	
    	PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).getBoolean("AutoBackup", true);
    	
	    //if today's backup already exists, do not back up again, else replace old backups with a new one
   		if(!IsTodaysBackupExists() || forcebackup)
   		{
   			renameOld();
   			file = exportEncrypted(true);
	    	// Tells the Android backup service that app data changed so it schedules a backup.
	    	if(canBackup()) mBackupManager.dataChanged();
	    	// the old backups go only once a new one is written
	    	if(file != null) deleteOld();
   		}
    	return file;
    }
    
    public boolean IsTodaysBackupExists()
    {
    	File backupFile = GetTodaysBackupFile();
    	return backupFile.exists();
    }
    
    /**
     * Returns the first name ending in .bak in the folder's listing order, or an empty string when
     * storage is not writable or none exists.
     */
    public static String getCurrentBackupFileName()
    {
    	String name = "";
    	GetTodaysBackupFile();
    	File rootPath = Environment.getExternalStorageDirectory();
    	if(rootPath.canWrite())
		{
			File path = new File(rootPath + "/Password360");
    		
    		String[] children = path.list();
    		if (children != null)
    			for (String child : children)
    			{
    				File f = new File(child);
    				if(f.getName().endsWith(".bak"))
    				{
    					name = f.getName();
    					break;
    				}
    			}
		}
    	return name;
    }
    
    /**
     * True when the Password360 folder holds at least one file ending in .bak.
     */
    public boolean anyBackupExist()
    {
    	boolean retVal = false;
    	
    	File rootPath = Environment.getExternalStorageDirectory();
    	if(rootPath.canWrite())
		{
			File path = new File(rootPath + "/Password360");
    		
    		String[] children = path.list();
    		if (children != null)
    			for (String child : children)
    			{
    				File f = new File(path, child);
    				if(f.getName().endsWith(".bak"))
    					retVal = true;
    			}
		}
    	return retVal;
    }
    
    /**
     * index never changes, so the first row with a single field is compared with the key
     * (case-insensitively) and a mismatch returns false; the first row with more than one field
     * ends the check with true.
     */
    public boolean isFileEncryptedUsingCorrectMasterkey(String[] rows)
    {
    	boolean retVal = true;
    	int index = 0;
    	
		for (int i=0; i<rows.length; i++)
		{
			String rowData[] = rows[i].split(",");  
			if(index == 0) 
			{
				if(rowData.length != 1)
					return retVal;
				if(!rowData[0].toUpperCase().contentEquals(this.masterKey.toUpperCase()))
					return false;
			}
		}	
    	
    	return retVal;
    }
    
    /** A backup field keeps its commas, pipes and apostrophes: each is written as an apostrophe and a letter. */
    static String escape(String value)
    {
    	// Apostrophes are escaped first so the markers added for commas and pipes are not escaped
    	// again: "a'c" becomes "a'ac", and "x,y" becomes "x'cy".
    	return value.replace("'", "'a").replace(",", "'c").replace("|", "'p");
    }
    
    static String unescape(String value)
    {
    	// The apostrophe marker is restored last; "a'ac" has no "'c" pair, so it only turns back
    	// into "a'c".
    	return value.replace("'c", ",").replace("'p", "|").replace("'a", "'");
    }
    
    /**
     * Walks directories depth-first, adding every .bak inside a Password360 path to backupFiles.
     * The returned file reflects only the last branch visited, so callers should read backupFiles.
     */
    public File getPasswordsBackup(File f)
    {
    	File retVal = null;
    	if(f.isDirectory())
    	{
    		if(f.getAbsoluteFile().getAbsolutePath().contains("Password360"))
			{
				String children[] = f.list(backupFilter);
				if(children != null)
					for(String child: children)
					{
    					File childf = new File(f.getAbsoluteFile().getAbsolutePath() + "/" + child);
    					
    					if(childf.getName().endsWith(".bak")) 
    					{
    						retVal = childf;
    						backupFiles.add(childf);
    					}
					}
			}
    		else
    		{
    			String subFolders[] = f.list(ignoreFolderFilter);
    			if(subFolders != null)
    				for(String subf: subFolders)
    				{
    					retVal = getPasswordsBackup(new File(f.getAbsolutePath() + "/" + subf));
    				}
    		}
    	}
    	return retVal;
    }
    
    /**
     * Prefers a .bak in the Password360 folder; failing that, searches from the first filesystem
     * root and picks the largest .bak found. Returns null when none exists or storage is
     * unreadable.
     */
    public File getCurrentBackupFile()
    {
    	File currentBackupFile = null;
    	
    	File root[] = File.listRoots();
    	backupFiles.clear();
    	
    	File rootPath = Environment.getExternalStorageDirectory();
    	if(rootPath.canRead())
		{
			File path = new File(rootPath + "/Password360");
    		
    		String[] children = path.list();
    		if (children != null)
    			for (String child : children)
    			{
    				File f = new File(child);
    				if(f.getName().endsWith(".bak"))
					{
						currentBackupFile = new File(path, f.getName());
						break;
					}
    			}
    		
    		if(currentBackupFile == null && root != null && root.length > 0)
    		{
    			getPasswordsBackup(root[0]);
    			// search the biggest file
    			boolean isFirst = true;
    			// The first file seeds the choice and only a strictly larger file replaces it, so
    			// ties keep the earlier one.
    			for(File file: backupFiles)
    			{
    				if(isFirst)
    				{
    					currentBackupFile = file;
    					isFirst = false;
    				}
    				
    				if(file.length() > currentBackupFile.length())
    					currentBackupFile = file;
    			}
    		}
		}
    	return currentBackupFile;
    }
    
    /**
     * Decrypts with the current key and returns the first row when it is a single field, otherwise
     * an empty string; only the first row is ever examined.
     */
    public String GetMasterKeyFromBackupFile(File backupFile)
    {
    	String masterKey = "";
       	String fileName;

		if(backupFile.exists())
		{
			fileName = backupFile.getPath();

			String rows[] = Pattern.compile("\\|").split(getClearText(fileName));// split to headline + data

			for (int i=0; i<rows.length; i++)
			{
				String rowData[] = rows[i].split(",");  
				if(i == 0)
				{
					if(rowData.length == 1)
						masterKey = rowData[0];
					else break;
				}
				break;
			}	
		}
    	return masterKey;
    }
    
    /**
     * isEncrypted runs with the old key, then the key is replaced by masterkey before decrypting,
     * so the file must open under both keys to be imported.
     */
    public void importEncrypted(File backupFile, String masterkey)
    {
		if(isEncrypted(backupFile))
		{
			this.masterKey = masterkey;
			
			if(!backupFile.exists()) return;
			
			String name;
			String userID;
			String password;
			String url;
			String note;
			
			int index;
			int startingIndex;
			
			boolean partialSuccess = false;
			
			String bufferOriginal;
			
			String fileName;
	    
			fileName = backupFile.getPath(); 
			bufferOriginal = getClearText(fileName);
    	
    		String rows[] = Pattern.compile("\\|").split(bufferOriginal);

    		index = 0;
    		
    		if(!isFileEncryptedUsingCorrectMasterkey(rows))
    			handler.post(mValidationWrongMasterKey);
    		else
    		{
    			startingIndex = ImportView.getHeadingLine(rows);
    			
    			for (int i=0; i<11; i++)
    			{
    				if(i < rows.length)
    				{
	    				String rowData[] = rows[i].replace("\n", "").split(",");  
	    				for (int j=0; j<rowData.length; j++) rowData[j] = unescape(rowData[j]);
	
	    				if(i == startingIndex)
	    					index++;
	    				else if(rowData.length >= 3) //accept 3 values too
	    				{		
	    					if(rowData.length <= 5)
	    					{
		    					name = rowData[0];
		    					userID = rowData[1];
		    					password = rowData[2];
		
		    					url = "";
		    					if(rowData.length == 4) url = rowData[3];
		
		    					note = "";
		    					if(rowData.length == 5)
		    					{
			    					url = rowData[3];
			    					note = rowData[4];
		    					}
		    					
	    					
			    				if(!dataAccess.passwordEntryExists(name, userID, masterKey))
			    					dataAccess.SaveNewPassword(name.trim(), userID, password, masterKey, url, note);
	    					}
	    					else if(rowData.length > 5)
	    					{
	    						partialSuccess = true;
	    					}
	    				}
    				}
    			}	
    	    	
    			handler.sendEmptyMessage(0);
    			
		        if(partialSuccess) handler.post(mValidationWrongFormat);
		    		
    			handler.post(mUpdateResults);
    		}
		}
    }
    
    /**
     * Same check as isEncrypted() but for a given file; the finally block closes the reader
     * whether decryption succeeds or throws.
     */
    public boolean isEncrypted(File backupFile)
    {
    	boolean result = false;
    	FileReader fileReader = null;
    	
    	try 
		{
    		fileReader = new FileReader(backupFile);
			BufferedReader bufferReader = new BufferedReader(fileReader);
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = bufferReader.readLine()) != null)
			{
				buffer.append(line);
			}	
			
			// decryption throws if the file was not encrypted with this key
			SimpleEncryption.decrypt(masterKey.toUpperCase(), buffer.toString());					
			result = true;
		} 
		catch (Exception e) {}
    	finally
    	{
    		if(fileReader != null)
				try 
    			{
					fileReader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
    	}
    	return result;
    }
}

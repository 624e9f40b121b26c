package com.weltatra.PasswordGuardLite;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Handles backup and restore operations for the application. The current
 * password backup file is sent as one entity and restored to external storage.
 */
public class MyBackupAgent extends BackupAgentHelper
{
  // The name of the backup file
  String fileName = "password3604.bak";

  // A key to uniquely identify the set of backup data
  String key = "passwordboxlite";

  static Object locker = new Object();
  
  @Override
public void onCreate() {
	  fileName  = getFilesDir() + "/" + fileName;
	  
        FileBackupHelper fileHelper = new FileBackupHelper(this, fileName);
        addHelper(key, fileHelper);
    }

  @Override
public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
          ParcelFileDescriptor newState) throws IOException
  {
      synchronized (locker)
      {
    	  // read the current password backup file
    	  File rootPath = Environment.getExternalStorageDirectory();
  		  String backupFile = ImportExport.getCurrentBackupFileName();
  		  File file = new File(rootPath + "/" + MyConstants.App_Data + "/" + backupFile);
         RandomAccessFile f = new RandomAccessFile(file, "r");
         
         int size = (int)f.length();
         
   	
         
         byte[] passwords = new byte[size];
         
         f.readFully(passwords);
         
         f.close();
          
         
         // write the backup file contents as a single entity
          data.writeEntityHeader(key, -1);
          data.writeEntityHeader(key, passwords.length);
          data.writeEntityData(passwords, passwords.length);
          
          super.onBackup(oldState, data, newState);
      }
  }

  @Override
  public void onRestore(
	  BackupDataInput data,
	  int appVersionCode,
      ParcelFileDescriptor newState) throws IOException
  {
      synchronized (locker)
      {
    	  while (data.readNextHeader())
    	  {
    		  String key = data.getKey();

    		  if (key.equalsIgnoreCase(this.key))
    		  {
    			  int size = data.getDataSize();

    			  byte[] mydata = new byte[size];

    			  data.readEntityData(mydata, 0, mydata.length);

    			  String dataString = new String(mydata, 0, mydata.length);

    			  File rootPath = Environment.getExternalStorageDirectory();

    			  // file that receives the restored data
    			  File dataFile = new File(rootPath + "/" + MyConstants.App_Data + "/" +MyConstants.App_Data + "Cloud.bak");

    					  //  write the restored data
    					  RandomAccessFile raFile = new RandomAccessFile(dataFile, "rw");

    					  raFile.write(mydata, 0, mydata.length);
    					  // an older, longer restore leaves no bytes behind
    					  raFile.setLength(mydata.length);

    					  raFile.close();
    					  // the file helper's entities sort after this key: super.onRestore restores them
    					  break;
    		  }
    		  else
    		  {
    			  data.skipEntityData();
    		  }                                   
    	  }
         
          // restored data read from cloud
          
          super.onRestore(data, appVersionCode, newState);
      }
  }
}

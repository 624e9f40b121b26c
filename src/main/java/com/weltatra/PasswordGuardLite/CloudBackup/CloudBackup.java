/*
 * Holds everything one cloud backup or restore run needs: the activity, the local backup file, a
 * mode string, the master key, a completion handler, and ImportExport and Encryption helpers built
 * in the constructor. Subclasses supply the cloud-specific work in doBackup, doRestore and
 * createAppFolderOnCloud, and reach the shared state through the protected accessors. TakeAction
 * is the single public trigger, and it always runs doBackup on a background thread. save lets a
 * subclass write downloaded text to the local daily backup file on external storage.
 */
package com.weltatra.PasswordGuardLite.CloudBackup;

import android.app.Activity;
import android.os.Environment;

import com.weltatra.PasswordGuardLite.Encryption;
import com.weltatra.PasswordGuardLite.ImportExport;

import java.io.File;
import java.io.FileWriter;

public abstract class CloudBackup implements ICloudBackup {
    private Activity  mActivity;
    private File mBackupFile;
    private String mMode = "";

    protected ImportExport mImportExport;
    protected Encryption  mEncryption;

    private IBackupRestoreNotification mNotificationHandler;
    private String mMasterKey;


    /**
     * Title used both when a backup is uploaded and when the newest backup is searched for. It is
     * static and not final, so a change here affects both sides.
     */
    public static String CloudBackupFileName = "Password360Backup.encrypted.bak";

    public CloudBackup(Activity activity, File backupFile, String mode, IBackupRestoreNotification
            notificationHandler, String masterKey){
        mActivity = activity;
        mBackupFile = backupFile;
        mMode = mode;
        mImportExport = new ImportExport(masterKey, activity);
        mEncryption = new Encryption("REPLACE_WITH_24_CHAR_KEY", "8CHAR_IV");
        mNotificationHandler = notificationHandler ;
        mMasterKey = masterKey;
    }
    /**
     * Returns at once and calls doBackup even when the mode is a restore. Subclasses choose the
     * action from getMode.
     */
    public void TakeAction(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                doBackup();
            }
        });
        t.start();
    }


    public Activity getActivity(){
        return mActivity;
    }

    public abstract void createAppFolderOnCloud();

    public File getBackupFile(){
        return mBackupFile;
    }

    public String getMode(){
        return mMode;
    }

    protected abstract void doRestore();
    protected abstract void doBackup();

    protected Encryption getEncryption(){
        return mEncryption;
    }

    /**
     * Writes nothing unless external storage reports it is writable. The Password360 directory is
     * created if needed; mkdir returning false for an existing directory does no harm. The data
     * overwrites the file that ImportExport.GetTodaysBackupFile names. Any exception is swallowed,
     * so the caller cannot tell whether the write happened.
     */
    protected void save(String data){
        File ExternalStorage = Environment.getExternalStorageDirectory();

        if(ExternalStorage.canWrite())
        {
            try {

                if(ExternalStorage.canWrite()) {
                    File dir = new File(ExternalStorage + "/Password360");
                    dir.mkdir();
                    File file = ImportExport.GetTodaysBackupFile();
                    FileWriter writer = new FileWriter(file);
                    writer.write(data);
                    writer.close();
                }
            }
            catch (Exception e){

            }
        }
    }

    protected ImportExport Import(){
        return mImportExport;
    }

    protected IBackupRestoreNotification NotificationHandler(){
        return mNotificationHandler;
    }

    protected String getMasterKey(){
        return mMasterKey;
    }

}

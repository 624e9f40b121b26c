/*
 * Finds the app's Drive folder and the newest backup file inside it, using the client passed at
 * construction. Every lookup blocks on await, so callers must be on a background thread and the
 * client must already be connected. Both methods return null when nothing is found, and
 * FindLatestBackupFile also returns null when a failure occurs before any file is picked.
 */
package com.weltatra.PasswordGuardLite.CloudBackup;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class GoogleDriveQuery {

    private GoogleApiClient mGoogleApiClient;

    public GoogleDriveQuery(GoogleApiClient googleApiClient){
        mGoogleApiClient = googleApiClient;
    }



    /**
     * Searches all of Drive for a folder with the fixed title Password360, whatever folderName
     * holds, and returns the DriveId of the first match or null. The query is issued again for
     * each check and for the final read.
     */
    public DriveId FindFolder(String folderName){
        DriveId folder = null;

        Collection<DriveId> selectedFolders = new ArrayList<DriveId>();

        selectedFolders.add(Drive.DriveApi.getRootFolder(mGoogleApiClient).getDriveId());
        Drive.DriveApi.getRootFolder(mGoogleApiClient).getDriveId();

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "Password360"))
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                .build();

       if( Drive.DriveApi.query(mGoogleApiClient, query).await().getMetadataBuffer() != null &&
               Drive.DriveApi.query(mGoogleApiClient, query).await().getMetadataBuffer().getCount() > 0) {
           folder = Drive.DriveApi.query(mGoogleApiClient, query).await().getMetadataBuffer().get(0).getDriveId();
       }

        return folder;
    }


    /**
     * Lists the children of the app folder titled CloudBackupFileName and keeps the one with the
     * latest creation date. A file whose metadata request fails is skipped.
     */
    public DriveFile FindLatestBackupFile(){
        // get the app folder

        DriveId appFolder = FindFolder("Password360");

        DriveFile latestFile = null;
        Calendar latestFileDateCalendar = Calendar.getInstance();


        if(appFolder != null){
            try {
                DriveFolder folder = Drive.DriveApi.getFolder(mGoogleApiClient, appFolder);

                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, CloudBackup.CloudBackupFileName))
                        .build();

                Calendar fileCreateDateCalendar = Calendar.getInstance();
                // Month index 0 means January, so the baseline is 1 January 2014 at the current
                // time of day. Only files created after that can be chosen.
                latestFileDateCalendar.set(2014, 0,1);



                if(folder.queryChildren(mGoogleApiClient,query).await().getMetadataBuffer() != null) {
                    int fileCnt = folder.queryChildren(mGoogleApiClient,query).await().getMetadataBuffer().getCount();
                    Log.d("SKI-BackupCount", String.valueOf(fileCnt));
                    for (int i=0;i<fileCnt;i++) {
                        DriveId f = folder.queryChildren(mGoogleApiClient, query).await().getMetadataBuffer().get(i).getDriveId();
                        DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, f);

                        if (file.getMetadata(mGoogleApiClient).await().getStatus().isSuccess()) {
                            Date date = file.getMetadata(mGoogleApiClient).await().getMetadata().getCreatedDate();
                            Log.d("SKI - File # ", String.valueOf(i));
                            Log.d("SKI - File Create Date ", date.toString());

                            fileCreateDateCalendar.setTimeInMillis(date.getTime());

                            // The comparison is strictly after, so when two files share a creation
                            // time the first one listed is kept. For example, with files created
                            // on 1 March 2015 and then 10 May 2016, the second one wins; a third
                            // file from 1 January 2015 would not replace it.
                            if(fileCreateDateCalendar.after(latestFileDateCalendar)){
                                latestFileDateCalendar.setTime(date);
                                latestFile = file;
                            }
                        }
                    }

                    Log.d("SKI - Latest File Date", latestFileDateCalendar.getTime().toString());
                }
            }catch (Exception e){
                // On any exception the method returns the latest file found so far, or null.
                Log.d("SKI-ERRO", String.valueOf(e.getMessage()));
            }
        }
        return latestFile;
    }

}

/*
 * Carries out both Google Drive backup and restore through one chain of steps. TakeAction leads to
 * doBackup, which starts a thread that builds and connects a GoogleApiClient. On connection, an
 * empty DriveContents is requested, and contentsCallback then spawns a worker thread that branches
 * on getMode. In BACKUP mode it copies the local backup file into those contents and creates a
 * file in the Password360 folder, creating the folder first if needed. In RESTORE mode it
 * downloads the newest backup, saves it locally, imports it and notifies the handler on the UI
 * thread.
 */
package com.weltatra.PasswordGuardLite.CloudBackup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.weltatra.PasswordGuardLite.Globals;
import com.weltatra.PasswordGuardLite.SimpleEncryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class GDriveBackup extends CloudBackup{

    /**
     * Stays null until connectToGoogleDrive runs. The callbacks read this field when they fire, so
     * they always use the most recently built client.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code passed to startResolutionForResult. The activity receives the resolution
     * outcome in onActivityResult under this code.
     */
    public static final int PendingConnect = 999;
    private GoogleDriveQuery mQuery = new GoogleDriveQuery(mGoogleApiClient);

    public GDriveBackup(Activity activity, File backupFile, String mode, IBackupRestoreNotification
            notificationHandler, String masterKey) {
        super(activity, backupFile, mode, notificationHandler, masterKey);
    }

    /**
     * Blocks on await, so it must run off the main thread; its only caller is the worker thread in
     * contentsCallback. It does not check for an existing folder, so callers query first. The
     * callback only returns, which means the caller learns whether creation succeeded only by
     * searching for the folder again.
     */
    public void createAppFolderOnCloud(){
        ResultCallback<DriveFolder.DriveFolderResult> folderCreatedCallback = new
                ResultCallback<DriveFolder.DriveFolderResult>() {

                    @Override
                    public void onResult(DriveFolder.DriveFolderResult result) {
                        if (!result.getStatus().isSuccess()) {
                            return;
                        }
                    }
                };

        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("Password360")
                .build();

        // waits for the folder, so that the backup that follows finds it
        folderCreatedCallback.onResult(Drive.DriveApi.getRootFolder(mGoogleApiClient)
                .createFolder(mGoogleApiClient, changeSet)
                .await());

    }

    /**
     * Intentionally empty. Restores also go through doBackup, which branches on getMode.
     */
    @Override
    protected void doRestore() {

    }

    /**
     * Starts the asynchronous chain: PerformAction, then connectToGoogleDrive, then onConnected,
     * then contentsCallback.
     */
    protected void doBackup() {
        PerformAction();
    }

    /**
     * Receives the empty DriveContents requested in onConnected. If the request fails, nothing
     * further happens and no notification is sent.
     */
    ResultCallback<DriveApi.DriveContentsResult> contentsCallback = new
            ResultCallback<DriveApi.DriveContentsResult>() {

                @Override
                public void onResult(final DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        return;
                    }else{
                        //if backup file is already created
                        if( getBackupFile() != null) {
                            // This branch requires a non-null backup file in both modes, so with a
                            // null file a restore is skipped as well.
                            final GoogleDriveQuery query = new GoogleDriveQuery(mGoogleApiClient);

                            // The Drive lookups below block on await, which Play services does not
                            // allow on the main thread, so the work moves to its own thread.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                        if (getMode() == "BACKUP") {
                                            // These contents are later handed to createFile, so
                                            // whatever is written here becomes the uploaded file's
                                            // body.
                                            final OutputStream outputStream = result.getDriveContents().getOutputStream();
                                            Writer writer = new OutputStreamWriter(outputStream);
                                            BufferedReader input = null;
                                            try {

                                                String line = "";
                                                try {
                                                    input = new BufferedReader(new FileReader(getBackupFile()));
                                                    // readLine strips line terminators and nothing is
                                                    // written back between lines. For example, the lines
                                                    // "ab" and "cd" upload as "abcd"; a restore rebuilds
                                                    // the text the same way by appending each line with
                                                    // no separator.
                                                    while ((line = input.readLine()) != null) {
                                                        writer.write(line);
                                                        SimpleEncryption.decrypt(getMasterKey(), line);

                                                    }
                                                } catch (Exception e) {
                                                    Log.e("file", String.valueOf(e.getMessage()));
                                                    // a backup that could not be read is not uploaded
                                                    return;
                                                }
                                            }
                                            finally {
                                                // Runs before the early return too. Closing the
                                                // writer flushes buffered text into the Drive
                                                // contents before createFile uses them.
                                                if (input != null) {
                                                    try {
                                                        input.close();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                if (writer != null) {
                                                    try {
                                                        writer.close();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }

                                            // The title matches what FindLatestBackupFile filters
                                            // on, so the restore side can find this upload.
                                            MetadataChangeSet changeSet = new
                                                    MetadataChangeSet.Builder()
                                                    .setTitle(CloudBackup.CloudBackupFileName)
                                                    .setMimeType("text/plain")
                                                    .build();

                                            // createAppFolderOnCloud returns no id, so the folder
                                            // is looked up a second time. If it still cannot be
                                            // found, nothing is uploaded and the Globals fields
                                            // are left unchanged.
                                            DriveId appFolder = query.FindFolder("Password360");
                                            if(appFolder == null){
                                                createAppFolderOnCloud();
                                            }
                                            DriveId appDrive = query.FindFolder("Password360");

                                            if (appDrive != null) {
                                                // Each backup creates a new file with the same title
                                                // instead of replacing the old one; restore picks
                                                // the newest by creation date. The returned pending
                                                // result is not awaited, so the counters are reset
                                                // as soon as the request is issued.
                                                Drive.DriveApi.getFolder(mGoogleApiClient,
                                                        appDrive)
                                                        .createFile(mGoogleApiClient, changeSet,
                                                                result.getDriveContents());
                                                Globals.UpdateCount = 0;
                                                Globals.TriggerBackup = false;
                                            }
                                        } else if (getMode() == "RESTORE") {
                                            // When no backup is found, the user is told and the
                                            // default account is cleared. Reconnecting fires
                                            // onConnected again, which repeats this flow with
                                            // whichever account is chosen next.
                                            DriveFile file = query.FindLatestBackupFile();
                                            if(file == null){
                                                Runnable noDataAlert = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), "Your data was not found under this gmail account. Select a different account.", Toast.LENGTH_LONG).show();
                                                    }
                                                };
                                                getActivity().runOnUiThread(noDataAlert);

                                                mGoogleApiClient.clearDefaultAccountAndReconnect();
                                            }
                                            else {
                                                // Opens the file read-only with no progress
                                                // listener. The contents arrive in the nested
                                                // callback.
                                                file.open(
                                                        mGoogleApiClient,
                                                        DriveFile.MODE_READ_ONLY,
                                                        null).setResultCallback(
                                                        new ResultCallback<DriveApi.DriveContentsResult>() {
                                                            @Override
                                                            public void onResult(final DriveApi.DriveContentsResult result) {
                                                                if (!result.getStatus().isSuccess()) {
                                                                    return;
                                                                }

                                                                Reader streamReader = new InputStreamReader(result.getDriveContents().getInputStream());

                                                                // and create BufferedReader with it
                                                                try {
                                                                    // The downloaded lines are joined with no
                                                                    // separators, mirroring how the upload wrote them.
                                                                    // Any exception is swallowed, and in that case the
                                                                    // handler is never notified.
                                                                    StringBuilder sb = new StringBuilder();
                                                                    BufferedReader br = new BufferedReader(streamReader);
                                                                    String line = null;
                                                                    while ((line = br.readLine()) != null) {
                                                                        Log.d("FILE", line);
                                                                        sb.append(line);

                                                                        SimpleEncryption.decrypt(getMasterKey(), line);
                                                                    }

                                                                    // The downloaded text is written locally before
                                                                    // importEncrypted is called. Because save fails
                                                                    // silently, the import runs even if that write did
                                                                    // not happen.
                                                                    save(sb.toString());
                                                                    Import().importEncrypted();
                                                                    // only a restore that went through is reported complete
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            NotificationHandler().OnBackupRestoreComplete(getMasterKey());
                                                                        }
                                                                    });
                                                                } catch (Exception e) {
                                                                }
                                                                finally {
                                                                    try {
                                                                        // The stream is closed whether reading succeeded or
                                                                        // not.
                                                                        streamReader.close();
                                                                    } catch (Exception e) {
                                                                    }
                                                                }

                                                            }
                                                        }
                                                );
                                            }
                                        }
                                }
                            });
                            t.start();
                        }
                    }
                }
            };

    /**
     * Each call replaces mGoogleApiClient with a new client that uses the Drive API, the per-file
     * scope and the default account. connect returns immediately; the rest of the work happens in
     * onConnected or onConnectionFailed.
     */
    private void connectToGoogleDrive(){
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .useDefaultAccount()
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle connectionHint) {
                                Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                        .setResultCallback(contentsCallback);

                                Log.d("DRIVE CONNECTED", "true");

                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                                Log.d("DRIVE suspended", "true");
                            }
                        }
                )
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {

                                Log.d("DRIVE failed", "true");
                                try {
                                    // Hands the failure to the activity, for example to pick an
                                    // account, using PendingConnect. A failure here is only
                                    // logged, and nothing in this class retries the connection.
                                    result.startResolutionForResult(getActivity(), PendingConnect);

                                } catch (Exception e) {
                                    Log.d("DRIVE", "Failed to start resolution");
                                }
                            }
                        }
                )
                .build();
        mGoogleApiClient.connect();
   }
    /**
     * connectToGoogleDrive only builds the client and starts connecting, so this thread ends
     * quickly; the later steps run in client callbacks.
     */
    private void PerformAction() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                connectToGoogleDrive();

            }
        });
        t.start();
    }


    /**
     * Needs connectToGoogleDrive to have run first, because mGoogleApiClient is null until then. A
     * successful reconnect fires onConnected and reruns the whole flow.
     */
    public void connect(){
        mGoogleApiClient.connect();
    }
}

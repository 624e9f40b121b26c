/*
 * Receives the master key after a cloud restore has been imported.
 */
package com.weltatra.PasswordGuardLite.CloudBackup;

public interface IBackupRestoreNotification {

     void OnBackupRestoreComplete(String masterKey);
}

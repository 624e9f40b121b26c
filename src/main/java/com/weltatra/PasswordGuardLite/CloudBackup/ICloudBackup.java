/*
 * Single entry point that starts a cloud backup or restore run.
 */
package com.weltatra.PasswordGuardLite.CloudBackup;

public interface ICloudBackup {

    public void TakeAction();
}

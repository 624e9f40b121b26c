// Plain stand-in for the Google Drive API of Google Play services (Drive), written for this project.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * Entry point of the Drive stand-in. The drive is a folder on this machine, named by the system
 * property drive.stub.dir (default: drive-stub under java.io.tmpdir); see DriveApi.
 */
public class Drive {
	public static final Api API = new Api();
	public static final Scope SCOPE_FILE = new Scope();
	public static final DriveApi DriveApi = new DriveApi();
}

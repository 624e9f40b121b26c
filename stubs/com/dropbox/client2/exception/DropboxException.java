// Plain stand-in for the Dropbox Android SDK v1 (DropboxException), written for this project.
package com.dropbox.client2.exception;

/** A failed Dropbox call. */
public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}
}

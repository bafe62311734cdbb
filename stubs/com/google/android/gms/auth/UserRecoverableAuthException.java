/*
 * Stand-in for Google Play services' UserRecoverableAuthException (a sign-in service, not served
 * by any registry): the user must first allow the access, through the activity of getIntent().
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() { return intent; }
}

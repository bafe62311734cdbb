/*
 * Stand-in for Google Play services' GoogleAuthUtil (a sign-in service, not served by any
 * registry): getToken makes a token here for the account and scope and keeps it until
 * invalidateToken drops it. An account listed in askPermission must first be allowed by the user:
 * its next getToken throws UserRecoverableAuthException, and the one after gives the token.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GoogleAuthUtil {

	public static final String ASK_PERMISSION = "com.google.android.gms.auth.ASK_PERMISSION";

	public static final Set<String> askPermission = new HashSet<String>();

	private static final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleAuthUtil() { }

	/**
	 * Makes and caches a random token locally and never reaches Google Play services, unlike the
	 * library, which fetches the token from there.
	 */
	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null) throw new GoogleAuthException("BadUsername");
		if (askPermission.remove(accountName))
			throw new UserRecoverableAuthException("NeedPermission", new Intent(ASK_PERMISSION).putExtra("scope", scope));
		String key = accountName + "\n" + scope;
		String token = tokens.get(key);
		if (token == null) {
			token = "g-" + UUID.randomUUID();
			tokens.put(key, token);
		}
		return token;
	}

	public static synchronized void invalidateToken(Context context, String token) {
		tokens.values().remove(token);
	}
}

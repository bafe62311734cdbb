package com.elnorio.abcde.services.auth;

import android.accounts.Account;

/**
 * This class represents a social network authentication token
 * 
 */
public class AuthToken {

	/** There is no social network defined (undefined token) */
	public static final int NONE=0;

	/** Constant describing the Google social network */
	public static final int GOOGLE=1;
	
	/** Permissions from the user were not yet given, or were not given */
	public static final int NOT_GRANTED=1;
	
	/** There was an I/O error on the network for the social network*/
	public static final int IO_ERROR=2;
	
	/** Constant describing the Facebook social network */
	public static final int FACEBOOK=2;

	/** Constant describing the Twitter social network */
	public static final int TWITTER=3;

	/**
	 * These must stay sorted ascending for binarySearch in AccountFetcher and in the same order as
	 * AccountFetcher.accounts. The order is also the priority used by getFirstAvailableAccount.
	 */
	public static final int[] types={GOOGLE,FACEBOOK,TWITTER};
	
	/** The associated social network account */
	public Account account;
	/** The social network authentication token */
	public String token;
	/** The type of the social network */
	public int type;
	/** Is there an error with the current authentication token ? NONE means there is no authentication error for this social network user */
	public int error=NONE;
	
	/**
	 * Any error with the corresponding token
	 * 
	 * @return true if there is an error
	 */
	public boolean hasError() {
		// error holds NOT_GRANTED (1) or IO_ERROR (2), values that overlap GOOGLE and FACEBOOK, so
		// error is compared only against NONE. A token still null also counts as an error.
		return ((error!=NONE) || (token==null) || (account==null) || (type== NONE));
	}
	
	/**
	 * Returns the JSON string representation of this AuthToken
	 * 
	 * @return JSON serialized AuthToken
	 */
	public String toJson() {
		// account must be non-null here. The values are concatenated as they are.
		return "{\"token\":\""+token+"\",\"type\":"+type+",\"account\":\""+account.name+"\"}"; 
	}

	@Override
	public String toString() {
		return "AUTHTOK: "+token+" "+account+" "+type+" "+error;
	}
}

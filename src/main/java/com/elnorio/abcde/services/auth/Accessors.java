package com.elnorio.abcde.services.auth;

import android.util.SparseArray;

/**
 * All the {@link Accessor}s of social apps for the current app
 * 
 */
public class Accessors {

	/** The {@link Accessor} set for the current application */	
	private static SparseArray<Accessor> credentials=new SparseArray<Accessor>();
	
	/**
	 * Set an {@link Accessor} for the current application
	 * 
	 * @param accessor the accessor to set
	 */
	public static void setAccessor(Accessor accessor) {
		if (credentials==null)
			credentials=new SparseArray<Accessor>();
		// There is one accessor per type: setting a second accessor of the same type replaces the
		// first. A null accessor throws here when its type is read.
		credentials.put(accessor.type, accessor);
	}
	
	/**
	 * Gets the Google accessor
	 * 
	 * @return the Google accessor
	 */
	public static Accessor getGoogle() {
		// Keys are the AuthToken types. Each getter returns null if no accessor of that type was
		// set.
		return credentials.get(AuthToken.GOOGLE);
	}
	
	/**
	 * Gets the Facebook accessor
	 * 
	 * @return the Facebook accessor
	 */
	public static Accessor getFacebook() {
		return credentials.get(AuthToken.FACEBOOK);
	}

	/**
	 * Gets the Twitter accessor
	 * 
	 * @return the Twitter accessor
	 */
	public static Accessor getTwitter() {
		return credentials.get(AuthToken.TWITTER);
	}
}

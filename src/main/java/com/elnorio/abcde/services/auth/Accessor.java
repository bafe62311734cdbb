package com.elnorio.abcde.services.auth;

/**
 * A 3rd part social app accessor
 * 
 */
public class Accessor {
	
	/** The social app id  */
 	public String app_id; // the associated app id of this accessor with the social app
 	
 	/** The type of the related social app */
 	public int type;
 	
 	/**
 	 * Create an {@link Accessor} of the passed type
 	 * 
 	 * @param type the type to associate to the {@link Accessor}
 	 * @return an {@link Accessor} of the given type
 	 */
 	public static Accessor newAccessor(int type) {
 		// The constructor is private, so this is the only way to create an Accessor. The type
 		// should be one of the keys Accessors reads: 1 Google, 2 Facebook, 3 Twitter.
 		Accessor a=new Accessor();
 		a.type=type;
 		return a;
 	}
 	
 	/**
 	 * Constructor
 	 */
 	private Accessor() {
 		
 	}
 	
 	/**
 	 * Set the accessor's Google app id
 	 * 
 	 * @param id the google app id
 	 * @return this object itself
 	 */
 	public Accessor setGoogleAppID(String id) {
 		// Both setters write the same app_id field. The type given at creation decides which
 		// network the id belongs to.
 		this.app_id=id;
 		return this;
 	}
 	
 	/**
 	 * Set the accessor's Facebook app id
 	 * 
 	 * @param id the facebook app id
 	 * @return this object itself
 	 */
 	public Accessor setFacebookAppID(String id) {
 		this.app_id=id;
 		return this;
 	}
}

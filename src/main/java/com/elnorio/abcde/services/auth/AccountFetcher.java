package com.elnorio.abcde.services.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Helper class for getting accounts
 * 
 */
public class AccountFetcher {
	
	public static final String GOOGLE="com.google";
	public static final String FACEBOOK="com.facebook.auth.login";
	public static final String TWITTER="com.twitter.auth.login";

	
	/**
	 * This order must match AuthToken.types {1,2,3}. getAccountByType picks a string here by an
	 * index found in AuthToken.types, and getAccounts pairs index i with its own types array.
	 */
	public static final String[] accounts = {GOOGLE,FACEBOOK,TWITTER};
	
	
	/**
	 * Gets the email of the first Google account for the current context
	 * 
	 * @param context the context for which to get the account email
	 * @return the email of the first Google account, <b>null</b> otherwise
	 * 
	 */
	public static String getEmail(Context context)
	{
	    AccountManager accountManager = AccountManager.get(context);
	    Account account = getAccount(accountManager);

	    // Returns null when the device has no Google account.
	    return account==null ? null : account.name;
	}
	
	/**
	 * Gets the first Google account for the current context
	 * 
	 * @param accountManager the account manager for the current context
	 * @return the first available Google account for the current context 
	 */
	public static Account getAccount(AccountManager accountManager)
	{
	    Account[] accounts = accountManager.getAccountsByType(GOOGLE);
	    // Takes the first account in AccountManager order. An empty array gives null.
	    return accounts.length>0 ? accounts[0] : null;
	}
	
	/**
	 * Gets the first account of the specified type
	 * 
	 * @param accountManager the account manager for the current context
	 * @param type type of account to fetch
	 * @return the first account of the passed type, <b>null</b> if no such account
	 */
	public static Account getAccount(AccountManager accountManager,String type)
	{
	    Account[] accounts = accountManager.getAccountsByType(type);
	    return accounts.length>0 ? accounts[0] : null;
	}
	
	/**
	 * Gets the first account with the specified name
	 * 
	 * @param ctx the activity context for which to get the account
	 * @param name name of the account to fetch
	 * @return the first account with the passed name or <b>null</b> if no such registered account
	 */
	public static Account getAccountByName(Context ctx,String name)
	{
		AccountManager accountManager = AccountManager.get(ctx);
		Account[] accs = accountManager.getAccounts();
		
		for (Account a : accs) {
			// The name must match exactly and is case-sensitive. A null name never matches, so
			// null is returned.
			if (a.name.equals(name)) return a;
		}
			
		return null;
	}	
	
	/**
	 * Gets the first account of the specified type
	 * 
	 * @param ctx the context for which to get the account
	 * @param type type of account to fetch
	 * @return the first account of the passed type or <b>null</b> if no such registered account
	 */
	public static Account getAccountByType(Context ctx,int type)
	{
		AccountManager accountManager = AccountManager.get(ctx);
		Account[] accs = accountManager.getAccounts();

		// binarySearch needs AuthToken.types sorted ascending. The type must be listed there: type
		// 2 gives where=1, which is "com.facebook.auth.login". NONE (0) or any unlisted value
		// gives a negative index, which throws on the next line before the try.
		int where = java.util.Arrays.binarySearch(AuthToken.types, type);	
		String atype=accounts[where];

		try {
			for (Account a : accs) {
		        if (a.type.equals(atype)) return a;
			}
		} catch (Exception e) {}
		
		return null;
	}

	
	/**
	 * Gets the first account of the specified type
	 * 
	 * @param ctx the context for which to get the account
	 * @param type type of account to fetch
	 * @return the first account of the passed type
	 */
	public static Account getAccount(Context ctx,String type)
	{
		AccountManager accountManager = AccountManager.get(ctx);
	    return getAccount(accountManager,type);
	}
	
	/**
	 * Gets all the accounts available in the current context
	 * 
	 * @param ctx the context for which to get the accounts 
	 * @return the list of all accounts for the passed context
	 */
	public static List<AuthToken> getAccounts(Context ctx)
	{
			List<AuthToken> res = new ArrayList<>();
			AccountManager accountManager = AccountManager.get(ctx);
			// Index i must point at the same network here and in the accounts array. The token is
			// left null, so hasError() is true until a token is fetched.
			int[] types = { AuthToken.GOOGLE,AuthToken.FACEBOOK,AuthToken.TWITTER };
			for (int i=0;i<types.length;i++) {
				Account a=getAccount(accountManager,accounts[i]);
				if (a!=null) {
					AuthToken at = new AuthToken();
					at.account=a;
					at.type=types[i];
					at.token=null;
					res.add(at);
				}
			}
								
			return res;
	}
	
	/**
	 * Gets the first available account for the current context or NONE (0) if there are no accounts available
	 * 
	 * @param ctx the context for which to get the account
	 * @return the first available account for the current context
	 */
	public static int getFirstAvailableAccount(Context ctx)
	{
		// The priority order is Google, Facebook, Twitter, as given by AuthToken.types.
		for (int type : AuthToken.types) {
			Account account=getAccountByType(ctx, type);
			if (account!=null) {
				return type;
			}
		}
		return AuthToken.NONE;
	}
	
	/**
	 * Fetches all the accounts for debugging purposes
	 * 
	 * @param ctx the context for which to fetch the accounts
	 */
	public static void showAccounts(Context ctx) {
		AccountManager accountManager = AccountManager.get(ctx);
		Account[] acc=accountManager.getAccounts();
		for (int i=0;i<acc.length;i++) {
		}
	}
	
	/**
	 * Gets the account type of the passed account
	 * 
	 * @param account the account from which to get the type
	 * @return the type of the passed account, 0 if no account
	 */
	public static int getType(Account account) {
		// Unknown account types map to NONE, the same as a null account.
		int res=AuthToken.NONE;
				
		if (account!=null) { 
			if (GOOGLE.equals(account.type)) {
				res=AuthToken.GOOGLE;
			} else
				if (FACEBOOK.equals(account.type)) {
					res=AuthToken.FACEBOOK; 
				} else if (TWITTER.equals(account.type)) res=AuthToken.TWITTER; 			
		} 
		
				
		return res;
	}
	
}

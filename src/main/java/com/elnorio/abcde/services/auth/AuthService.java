package com.elnorio.abcde.services.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.AbcdeApp;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * An {@link IntentService} for the authentication in multiple social networks
 * 
 */
public class AuthService extends IntentService {

	/**
	 * Message for the notification on the bus
	 */
	public static class AuthMessage {

		/**
		 * Message is asking to pass an account to the authenticator
		 */
		public static final int AUTH_ASK_ACCOUNT=9999;
		/**
		 * Message is asking to pass the permission to the authenticator
		 */
		public static final int AUTH_ASK_PERMISSION=8888;
		/**
		 * Response of the activity to the permission request (666 is the mark of the beast), but here the response is good (!)
		 */
		public static final int AUTH_PERMISSION_OK=5555;
		/**
		 * Response of the activity to the permission request (666 is the mark of the beast)
		 */
		public static final int AUTH_PERMISSION_KO=6666;
		/**
		 * Permission fatal error
		 */
		public static final int AUTH_PERMISSION_ERROR=7777;
		/**
		 * Facebook (called from the activity)
		 */
		public static final int AUTH_FACEBOOK=1111;
		/**
		 * Social Networks permission ask
		 */
		public static final int AUTH_SOCIAL_PERMISSION_ASK=2222;
		/**
		 * Access token invalidation request
		 */
		public static final int AUTH_INVALIDATE_TOKEN=4444;


		/** The type of the notification */
		public int what;
		/** The data for the notification */
		public Object data;

		/**
		 * Constructor
		 * 
		 * @param what the type
		 * @param data the associated data
		 */
		public AuthMessage(int what,Object data) {
			this.what=what;
			this.data=data;
		}

		/**
		 * Constructor with a null data
		 * 
		 * @param what the type
		 */
		public AuthMessage(int what) {
			this.what=what;
			this.data=null;
		}
	}

	private static final String AUTH_ACCOUNT = "AuthAccount";
	private static final String AUTH_CODE = "AuthCode";

	/**
	 * This initializer runs before authIntents and facebook_callback. It needs
	 * AbcdeApp.getContext() to be usable when the class loads.
	 */
	private static SparseArray<AuthToken> tokens=init_tokens();


	private static SparseArray<AuthToken> init_tokens() { 
		 // tokens is assigned here before the getCurrentToken calls, because getCurrentToken reads
		 // the static field and would fail while it is still null.
		 tokens = new SparseArray<AuthToken>();
		 getCurrentToken(AuthToken.GOOGLE);
		 getCurrentToken(AuthToken.FACEBOOK);
		 getCurrentToken(AuthToken.TWITTER);
		 return tokens;
	}

	/**
	 * The RPC intents waiting for authentication, in arrival order
	 */
	private static LinkedList<Intent> authIntents=new LinkedList<Intent>();


	/**
	 * One callback instance is shared by every Facebook session that connect opens.
	 */
	private static Session.StatusCallback facebook_callback=init_facebook();
	
	/**
	 * Starts the authentication service for the given RPC call on the first available account
	 * 
	 * @param ctx the current application context
	 * @param rpci the RPCIntent to start if all the accounts are authenticated
	 */
	public static void startService(Context ctx,Intent rpci) {
		startService(ctx,rpci,AccountFetcher.getFirstAvailableAccount(ctx));
	}

	/**
	 * Starts authentication on the given account to unblock the RPC call
	 * 
	 * @param ctx the current application context
	 * @param rpci the RPCIntent to start if all the accounts are authenticated
	 * @param account the account type to authenticate to unblock the RPC
	 */	
	public static void startService(Context ctx,Intent rpci,int account) {
		// NONE means no account is available. The intent is then neither queued nor started.
		if (account!=AuthToken.NONE) {
			rpci.putExtra(AUTH_ACCOUNT,new int[]{account});
			authIntents.addLast(rpci);
			Authenticate(ctx,account);
		}
	}

	/**
	 * Starts authentication on the given account to unblock the RPC call
	 * 
	 * @param ctx the current application context
	 * @param rpci the RPCIntent to start if all the accounts are authenticated
	 * @param accounts the accounts type to authenticate to unblock the RPC
	 */	
	public static void startService(Context ctx,Intent rpci,int...accounts) {
			// rpci is started by tokenReady only once every listed type has a token entry.
			rpci.putExtra(AUTH_ACCOUNT,accounts);
			authIntents.addLast(rpci);
			Authenticate(ctx,accounts);
	}

	/**
	 * Starts the authentication service on the first account having a token
	 *      
	 * @param ctx the current application context
	 */
	public static void Authenticate(Context ctx) {
		// getCurrentToken creates an entry for any type that has a device account. This picks the
		// first of Google, Facebook, Twitter that has one.
		AuthToken tok=getCurrentToken(AuthToken.GOOGLE);
		if (tok==null) { 
			tok=getCurrentToken(AuthToken.FACEBOOK);
			if (tok==null) tok=getCurrentToken(AuthToken.TWITTER);
		}
		if (tok!=null) Authenticate(ctx,tok.type);
	}

	/**
	 * Starts authentication on the passed account
	 * 
	 * @param ctx the current application context
	 * @param account the type of the account to authenticate
	 */	
	public static void Authenticate(Context ctx,int account) {
		Intent ii=new Intent (ctx,AuthService.class);
		// AUTH_CODE is not set, so onHandleIntent reads 0 and fetches a fresh token.
		ii.putExtra(AUTH_ACCOUNT,new int[]{account});		
		ctx.startService(ii);
	}

	/**
	 * Starts authentication on the passed accounts
	 * 
	 * @param ctx the current application context
	 * @param accounts the types of the accounts to authenticate
	 */	
	public static void Authenticate(Context ctx,int... accounts) {
		Intent ii=new Intent (ctx,AuthService.class);
		ii.putExtra(AUTH_ACCOUNT,accounts);		
		ctx.startService(ii);
	}


	public AuthService() {
		super("AUTHSERVICE");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles intents one at a time on a worker thread. The lock on tokens is
		// shared with the token fetch task and getToken().
		synchronized (tokens) {
			int code=intent.getIntExtra(AUTH_CODE, 0);
			final int[] iatype=intent.getIntArrayExtra(AUTH_ACCOUNT);
			if (iatype!=null) {
				for (int atype:iatype) {
					AuthToken token=getCurrentToken(atype);
					// Types with no device account have no entry and are skipped. Facebook always
					// has an entry.
					if ((token==null) || (token.account==null)) continue;
					switch (code) {
					// Code 0 and a granted permission both clear the error and fetch the token
					// again.
					case 0 ://This is a random call, we need the current token
					case AuthMessage.AUTH_PERMISSION_OK :
						token.error=AuthToken.NONE;
						runTask(token);
						break;
					case AuthMessage.AUTH_INVALIDATE_TOKEN :
						invalidateToken(token);
						break;
					// tokenReady still runs after a refusal or failure, and the error set here lets
					// queued intents start with an errored token.
					case AuthMessage.AUTH_PERMISSION_KO:
						token.error=AuthToken.NOT_GRANTED;
						tokenReady(token.type);
						break;
					case AuthMessage.AUTH_PERMISSION_ERROR:
						token.error=AuthToken.IO_ERROR;
						tokenReady(token.type);
						break;
					}								
				}
			}

		}
	}

	/**
	 * doInBackground runs off the main thread and waits for onHandleIntent to release tokens.
	 * onPostExecute runs on the main thread.
	 */
	private void runTask(AuthToken token) {
		AsyncTask<AuthToken, Void, Integer> task = new AsyncTask<AuthToken, Void, Integer>() {

			@Override
			protected Integer doInBackground(AuthToken ... params) {
				synchronized (tokens) {
					AuthToken tok=params[0];
					Integer notify=null;
					switch(tok.type) {
					case AuthToken.GOOGLE :
						notify=getGoogleToken();
						break;
					case AuthToken.FACEBOOK :
						notify=getFacebookToken();
						break;
						//TODO add case AuthToken.TWITTER 
					}
					
					// The result is the type passed to tokenReady. Google gives GOOGLE when done
					// and NONE while permission is asked. Facebook gives FACEBOOK or
					// NONE. Twitter gives null.
					return notify;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				//Do not notify a NONE because if this call belongs to an account, this means the account was not revalidated
				//through the process, so it is not useful to notify it.
				if (result!=null && result!=AuthToken.NONE)	tokenReady(result);
			}
		};
		task.execute(token);
	}	

	/**
	 * Tells the authentication service that the token of the specified account has changed state
	 * <ul>
	 * <li><b>OK</b> :the token is available and can be use for authentication</li>
	 * <li><b>KO</b> :the user decided not to give the permission to the application</li>
	 * <li><b>FATAL ERROR</b> : there is an error of some BAD kind</li>
	 * </ul>
	 * Every waiting RPC intent whose accounts all have a token is then started
	 *       
	 * @param type the type of the account whose token changed
	 */
	public static void tokenReady(int type) {
		synchronized (authIntents) {
			// Started intents are collected and removed after the loop. Removing from the
			// LinkedList inside the for-each would throw ConcurrentModificationException.
			LinkedHashSet<Intent> toremove=new LinkedHashSet<Intent>();
			for (Intent rpcintent : authIntents) {
				int[] atype=rpcintent.getIntArrayExtra(AUTH_ACCOUNT);
				boolean ok=true;
				// Every queued intent carries AUTH_ACCOUNT, because the startService overloads set
				// it before queuing. A type is ready once its token was fetched or its fetch failed.
				for (int i : atype) {
					AuthToken tok=getCurrentToken(i);
					ok&=tok!=null && (tok.token!=null || tok.error!=AuthToken.NONE);
				}
				if (ok) {
					toremove.add(rpcintent);
					// The RPC intent is started with the application context, not the caller's.
					AbcdeApp.getContext().startService(rpcintent);
				}			
			}

			authIntents.removeAll(toremove);
		}
	}
	

	/**
	 * Gets the current authentication token of the required account type
	 * 
	 * @param type the type of the account to get authentication for
	 * @return the authentication token, if any
	 */	
	private static AuthToken getCurrentToken(int type) {
		AuthToken tok;
		// NONE returns null without touching the map.
		if (type==AuthToken.NONE) tok=null;
		else {
		 tok=tokens.get(type);
		 if (tok==null) {
			 tok = new AuthToken();
			 tok.type = type;
			 tok.account = AccountFetcher.getAccountByType(AbcdeApp.getContext(), type);
			 // Facebook always gets an entry, with a placeholder account when the device has none.
			 // This lets it pass the account check in onHandleIntent.
			 if ((tok.account==null) && (tok.type==AuthToken.FACEBOOK)) tok.account=new Account("no_facebook_account_present", AccountFetcher.FACEBOOK);
			 // Types without an account are not cached, so every later call looks them up again.
			 if(tok.account != null) tokens.put(type, tok);
		 }
		}
		return tok;
	}

	/**
	 * Indicator saying that the current token has to be removed
	 * 
	 * @param token the token to remove
	 */
	private void invalidateToken(AuthToken token) {
		if (token.account!=null) { 
			switch (token.type) {
			case AuthToken.GOOGLE:
				if(token.token != null)
					GoogleAuthUtil.invalidateToken(AbcdeApp.getContext(), token.token);
				// getToken then skips Google until a new token is fetched.
				token.token = null;
				break;
			case AuthToken.FACEBOOK:
				disconnect(token.type);
				break;
			case AuthToken.TWITTER:
				//TODO
				break;
			}
		}
	}

	/**
	 *  Gets the Google access token
	 *  
	 *  @return GOOGLE if the update finished, NONE if the user permission is being asked
	 */	
	private int getGoogleToken() {
		int res=AuthToken.GOOGLE;
		AuthToken token=getCurrentToken(AuthToken.GOOGLE);
		try {
			// The scope is "audience:server:client_id:" plus the Google app id. A Google Accessor
			// must be set through Accessors.setAccessor first.
			String tok=GoogleAuthUtil.getToken(AbcdeApp.getContext(), token.account.name,  "audience:server:client_id:"+Accessors.getGoogle().app_id);
			token.token=tok;
			token.error=AuthToken.NONE;
		} catch (IOException e) {
			// network or server error, the call is expected to succeed if you try again later.
			// Don't attempt to call again immediately - the request is likely to
			// fail, you'll hit quotas or back-off.
			e.printStackTrace();
			// res stays GOOGLE, so onPostExecute still notifies tokenReady for it.
			token.error=AuthToken.IO_ERROR;
		} catch (UserRecoverableAuthException userRecoverableException) {
			// Notify user
			Abcde.bus().post(new AuthMessage(AuthMessage.AUTH_ASK_PERMISSION,userRecoverableException.getIntent()));
			// NONE is not notified. The waiting RPC stays queued until a permission result
			// arrives.
			res=AuthToken.NONE;
		} catch (GoogleAuthException e) {
			// Some other type of unrecoverable exception has occurred.
			// Report and log the error as appropriate for your app.
			e.printStackTrace();
			token.error=AuthToken.IO_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			token.error=AuthToken.IO_ERROR;
		}
		return res;
	}

	/**
	 *  Handles the activity result of the authentication part (should be called from every Activity having Abcde.onActivityResult)
	 */
	public static void onActivityResult(Activity ctx,int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
		case AuthMessage.AUTH_FACEBOOK:

			if(Session.getActiveSession() != null)
				Session.getActiveSession().onActivityResult(ctx, requestCode, resultCode, data);
			break;
		case AuthMessage.AUTH_ASK_PERMISSION :
			// Result codes other than OK and CANCELED send no permission message.
			if (data==null) //Fallback for earlier versions
				Permission(ctx,AuthMessage.AUTH_PERMISSION_ERROR);
			else
				if (resultCode == Activity.RESULT_OK) 
					Permission(ctx,AuthMessage.AUTH_PERMISSION_OK);
				else 
					if (resultCode == Activity.RESULT_CANCELED)
						Permission(ctx,AuthMessage.AUTH_PERMISSION_KO);
			break;

		case AuthMessage.AUTH_ASK_ACCOUNT:
			if (resultCode == Activity.RESULT_OK) {
				// data must be non-null when the result is OK.
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

				Account a = AccountFetcher.getAccountByName(ctx, accountName); 

				// null is posted if no registered account has that name.
				Abcde.bus().post(a);

			}
			break;
		}


	}
	private static Session.StatusCallback init_facebook() {
		return new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,Exception exception) {
				// Only opened states update the token. The entry is never null, because
				// getCurrentToken always creates a Facebook entry.
				if (state.isOpened()) {
						AuthToken tok=getCurrentToken(AuthToken.FACEBOOK);
						tok.token=session.getAccessToken();
						tokenReady(tok.type);
				}
			}
		};
	}

	/**
	 *  Checks whether the app is currently connected to Facebook (active session)
	 * 
	 *  @return <b>true</b> if the current app is connected to Facebook, <b>false</b> otherwise
	 */ 	
	private static boolean isConnectedToFacebook() {
		Session session = Session.getActiveSession();
		return (session == null) ? false : session.isOpened(); 
	}

	/**
	 *  Starts the authentication process to Facebook
	 */ 	
	private int getFacebookToken() {
		// FACEBOOK is returned when a session is already open, so waiting intents are rechecked.
		// Otherwise login is requested on the bus and NONE suppresses the notification.
		int res=AuthToken.FACEBOOK;
		if(isConnectedToFacebook()) {
			AuthToken tok=getCurrentToken(AuthToken.FACEBOOK);
				tok.token=Session.getActiveSession().getAccessToken();
		} else {
			Abcde.bus().post(new AuthMessage(AuthMessage.AUTH_SOCIAL_PERMISSION_ASK,AuthToken.FACEBOOK));
			res=AuthToken.NONE;
		}
		return res;
	}

	/**
	 *  Starts the connection process to the passed social network
	 *  
	 *  @param ctx the activity context from which the activity is called
	 *  @param type the type of the social network to connect to
	 *  
	 */ 	
	public static void connect(Activity ctx,int type) {
		switch (type) {
		case AuthToken.FACEBOOK : 
			// start Facebook Login
			Session session = Session.getActiveSession();
			// An existing session that is not closed is kept, and connect does nothing. A Facebook
			// Accessor must be set before a new session is built.
			if (session == null || session.isClosed()) {
				session = new Session(ctx, Accessors.getFacebook().app_id,null);
				Session.setActiveSession(session);
				session.addCallback(facebook_callback);
				// The request code AUTH_FACEBOOK makes onActivityResult forward the login result
				// to the active session.
				session.openForPublish(new Session.OpenRequest(ctx)
				.setCallback(facebook_callback)
				.setRequestCode(AuthMessage.AUTH_FACEBOOK)
				.setPermissions(java.util.Arrays.asList("publish_stream")));
			}
			break;
		}
	}
	
	/**
	 *  Disconnects from the given social network
	 *
	 */ 
	public static void disconnect(int where) {
		switch (where) {
		case AuthToken.FACEBOOK :
			Session session = Session.getActiveSession();
			if (session != null) {
				// Clearing the cached token makes hasError() true, so getToken() then skips
				// Facebook.
				session.closeAndClearTokenInformation();
				Session.setActiveSession(null);
				AuthToken tok = getCurrentToken(where);
				if (tok!=null)
					tok.token = null;
			}
			break;
		}
	}
	
	/**
	 *  Asks the authentication service to invalidate the token of the given account type
	 *  
	 *  @param ctx the application context
	 *  @param type the type of the account whose token is invalidated
	 */
	public static void Invalidate(Context ctx,int type) {
		Intent ii=new Intent (ctx,AuthService.class);		
		ii.putExtra(AUTH_CODE, AuthMessage.AUTH_INVALIDATE_TOKEN);
		ii.putExtra(AUTH_ACCOUNT, new int[]{type});		
		ctx.startService(ii);
	}

	/**
	 *  Sends a permission result code to the authentication service
	 *  
	 *  @param ctx the application context
	 *  @param msg the associated message
	 */
	public static void Permission(Context ctx,int msg) {
		Intent ii=new Intent (ctx,AuthService.class);		
		ii.putExtra(AUTH_CODE, msg);
		// Only Google asks the user's permission (getGoogleToken), so the result is for its token.
		ii.putExtra(AUTH_ACCOUNT, new int[]{AuthToken.GOOGLE});
		ctx.startService(ii);
	}
	
	/**
	 *  Gets the current access token for the given social network
	 *  
	 *  @return the current access token
	 */
	public static AuthToken getToken(int type) {
		return getCurrentToken(type);
	}
	
	/**
	 *  Gets the first valid access token, trying Google, then Facebook, then Twitter
	 *  
	 *  @return the current access token, <b>null</b> if none is valid
	 */
	public static AuthToken getToken() {
		// This reads only the cache, so unlike getCurrentToken it never creates entries. A null or
		// errored token falls through to the next network.
		synchronized (tokens) {
			AuthToken tok=tokens.get(AuthToken.GOOGLE);
			if (tok==null || tok.hasError()) {
				tok=tokens.get(AuthToken.FACEBOOK);
				if (tok==null || tok.hasError()) {
					tok=tokens.get(AuthToken.TWITTER);
					if (tok==null || tok.hasError())
						tok=null;
				}
			}
			return tok;
		}
	}
}

/*
 * Sends a social message to the Facebook Graph API and reports the result on the app bus.
 * postSocialMessage serializes a SocialMessage to JSON and starts this service through
 * AuthService; onHandleIntent rebuilds it, checks the stored token for that network, posts the
 * message's parameters with the active session's access token, and sends a SocialServicePing
 * carrying OK, IO_ERROR or SOCIAL_ERROR plus the raw reply. When the token is missing or has an
 * error, nothing is sent and no ping is posted.
 */
package com.elnorio.abcde.services.social;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.facebook.Session;
import com.elnorio.abcde.Abcde;
import com.elnorio.abcde.net.Net;
import com.elnorio.abcde.net.Params;
import com.elnorio.abcde.services.auth.AuthService;
import com.elnorio.abcde.services.auth.AuthToken;

import java.util.LinkedHashSet;
import java.util.Set;

public class SocialService extends IntentService {
	
	private static Set<SocialMessage> msgs = new LinkedHashSet<SocialMessage>();
	
	public SocialService() {
		super("SOCIALSERVICE");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		SocialMessage msg = Abcde.gson().fromJson(intent.getStringExtra("msg"), SocialMessage.class);
		if (msg != null) {
			AuthToken token = AuthService.getToken(msg.where);
			if (token != null && !token.hasError())
				switch (msg.where) {
				case AuthToken.FACEBOOK: {
					// Only Facebook is handled; other values post nothing.
					Params pst = msg.getFacebookMessage();
					pst.put("access_token", Session.getActiveSession().getAccessToken());
					String res;
					// An "fb_action" entry picks the Graph path under /me in place of /feed, and
					// is removed first so it is not sent as a field.
					if (pst.has("fb_action")) {
						String act = pst.remove("fb_action").toString();
						res = Net.Http.getUrlPost("https://graph.facebook.com/me/"+act, pst);
					} else {
						res = Net.Http.getUrlPost("https://graph.facebook.com/me/feed", pst);
					}
					if (res != null) {
						// Any reply containing "error" anywhere, even inside ordinary content,
						// counts as SOCIAL_ERROR.
						if (res.contains("error"))
							Abcde.bus().post(new SocialServicePing(AuthToken.FACEBOOK, SocialServicePing.SOCIAL_ERROR, res));
						else 
							Abcde.bus().post(new SocialServicePing(AuthToken.FACEBOOK, SocialServicePing.OK, res));
					} else 
						Abcde.bus().post(new SocialServicePing(AuthToken.FACEBOOK, SocialServicePing.IO_ERROR, res));
					msgs.remove(msg);
					break;
				}
				}
		}
	}
	
	public static class SocialInfo {
		public String email, name, surname, fullname, id;
	}
	
	/**
	 * what holds the Params in string form, so the message survives JSON serialization into the
	 * intent extra.
	 */
	public static class SocialMessage {
		public int where;
		public String what;
		
		public void setFacebookMessage(Params prms) {
			this.where = AuthToken.FACEBOOK;
			this.what = prms.toString();
		}
		
		public Params getFacebookMessage() {
			// Builds a new Params from the text on each call, so the access token and removals
			// made in onHandleIntent do not change what.
			return new Params(what);
		}
	}

	
	public static class SocialServicePing {
		public static final int OK = 0;
		public static final int IO_ERROR = 1;
		public static final int SOCIAL_ERROR = 2;
		public int where;
		public int what;
		public Object data;
		
		public SocialServicePing(int where, int what, Object data) {
			this.where = where;
			this.what = what;
			this.data = data;
		}
	}
	
	public static SocialInfo getSocialInfo(Context ctx, int where) {
		return null;
	}

	public static void postSocialMessage(Context ctx, SocialMessage msg) {
		Intent ii = new Intent(ctx, SocialService.class);
		ii.putExtra("msg", Abcde.gson().toJson(msg));
		// The network id in msg.where is handed to AuthService along with the intent.
		AuthService.startService(ctx, ii, msg.where);
	}
}

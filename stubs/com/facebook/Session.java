/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not served by any registry): a plain
 * session that openForPublish opens at once with an access token made here, telling its callbacks,
 * and that closeAndClearTokenInformation closes again. No Facebook server is reached.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) { }

		public OpenRequest setCallback(StatusCallback callback) { this.callback = callback; return this; }

		public OpenRequest setRequestCode(int requestCode) { return this; }

		public OpenRequest setPermissions(List<String> permissions) { return this; }
	}

	private static Session active;

	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public Session(Context context, String applicationId, Object tokenCachingStrategy) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() { return active; }

	public static void setActiveSession(Session session) { active = session; }

	public void addCallback(StatusCallback callback) { if (!callbacks.contains(callback)) callbacks.add(callback); }

	/**
	 * Opens at once with a token made here, unlike the SDK, which starts a login activity and
	 * reports OPENING first.
	 */
	public void openForPublish(OpenRequest request) {
		if (request.callback != null) addCallback(request.callback);
		accessToken = "fb-" + applicationId + "-" + UUID.randomUUID();
		setState(SessionState.OPENED);
	}

	/**
	 * Ignores the result, unlike the SDK, which completes the login from it.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return isOpened(); }

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	public String getAccessToken() { return accessToken; }

	public boolean isOpened() { return state.isOpened(); }

	public boolean isClosed() { return state.isClosed(); }

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback c : new ArrayList<StatusCallback>(callbacks)) c.call(this, state, null);
	}
}

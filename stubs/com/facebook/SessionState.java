/*
 * Stand-in for the Facebook SDK's SessionState (a sign-in service, not served by any registry):
 * the states of the Session stand-in.
 */
package com.facebook;

public enum SessionState {
	/**
	 * Only three states, unlike the SDK, which also has OPENING, OPENED_TOKEN_UPDATED and
	 * CLOSED_LOGIN_FAILED, among others.
	 */
	CREATED, OPENED, CLOSED;

	public boolean isOpened() { return this == OPENED; }

	public boolean isClosed() { return this == CLOSED; }
}

/* Stand-in for the Facebook SDK 3.x sign-in session (com.facebook.Session), a sign-in service that
 * cannot be had: a login against the stand-in opens the active session for an app id with a fresh
 * access token; closing it ends the session, and there is none until the next login. */
package com.facebook;

import java.util.UUID;

public class Session {

	private static Session activeSession;

	private final String applicationId;
	private final String accessToken;

	private Session(String applicationId) {
		this.applicationId = applicationId;
		this.accessToken = "EAA" + UUID.randomUUID().toString().replace("-", "");
	}

	/** null until a login opens a session, and again after it is closed */
	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	/** Logs the stand-in's user in to the app and makes that session the active one. */
	public static synchronized Session openActiveSession(String applicationId) {
		activeSession = new Session(applicationId);
		return activeSession;
	}

	/**
	 * Drops the session; the SDK's only closes it, leaving it active.
	 */
	public static synchronized void closeActiveSession() {
		activeSession = null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getApplicationId() {
		return applicationId;
	}
}

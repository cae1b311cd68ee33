/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: the Weibo account this
 * stand-in signs in, the switch tests use to choose how the next authorisation ends, and the
 * stand-in Weibo app: none is installed unless a test gives its API level, and the requests it
 * received, which it answers with the errCode a test sets (0 unless set); its answer to a sign-in
 * request (answerSignIn) follows nextOutcome. */
package com.sina.weibo.sdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.BaseRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiboStandIn {

	public enum Outcome { COMPLETE, CANCEL, ERROR }

	/** uid of the stand-in's Weibo account */
	public static final String ACCOUNT_UID = "1900000001";
	/** lifetime of an issued token, in seconds */
	public static final long EXPIRES_IN = 86400;

	/** how the next authorisation ends; back to COMPLETE once it is used */
	public static Outcome nextOutcome = Outcome.COMPLETE;

	/** API level of the installed Weibo app; 0: no Weibo app (the default) */
	public static int appApiLevel = 0;
	/** the errCode the Weibo app answers each request with: 0 shared, 1 cancelled, 2 failed */
	public static int appErrCode = 0;
	/** the share requests the Weibo app received, in order */
	public static final List<BaseRequest> appRequests = new CopyOnWriteArrayList<BaseRequest>();

	/** action of the Weibo app's sign-in, started for a result with the app key as extra "appKey" */
	public static final String APP_SIGN_IN = "com.sina.weibo.sdk.action.SIGN_IN";

	private static final Set<String> issuedTokens = new HashSet<String>();

	public static synchronized Outcome takeOutcome() {
		Outcome o = nextOutcome;
		nextOutcome = Outcome.COMPLETE;
		return o;
	}

	public static synchronized String issueToken() {
		String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
		issuedTokens.add(token);
		return token;
	}

	/** @return false when the token was never issued or is already revoked */
	public static synchronized boolean revokeToken(String token) {
		return issuedTokens.remove(token);
	}

	/** What an authorisation gives for a fresh token of the stand-in's account. */
	public static Bundle tokenValues() {
		Bundle values = new Bundle();
		values.putString("uid", ACCOUNT_UID);
		values.putString("access_token", issueToken());
		values.putString("expires_in", Long.toString(EXPIRES_IN));
		values.putString("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		return values;
	}

	public static String refusal(String appKey) {
		return "access_denied: the user refused app " + appKey;
	}

	/**
	 * The Weibo app's answer to a sign-in request, as nextOutcome says: accepted, RESULT_OK with a
	 * token's values; cancelled, RESULT_CANCELED; refused, RESULT_OK with an "error".
	 */
	public static Instrumentation.ActivityResult answerSignIn(Intent request) {
		switch (takeOutcome()) {
			case CANCEL:
				return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
			case ERROR:
				return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("error", refusal(request.getStringExtra("appKey"))));
			default:
				return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtras(tokenValues()));
		}
	}
}

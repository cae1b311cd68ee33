/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: the Weibo account this
 * stand-in signs in, the switch tests use to choose how the next authorisation ends, and the
 * stand-in Weibo app: none is installed unless a test gives its API level, and the requests it
 * received, which it answers with the errCode a test sets (0 unless set). */
package com.sina.weibo.sdk;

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
}

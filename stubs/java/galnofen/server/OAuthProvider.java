/*
 * Stand-in for Tumblr's and Twitter's sign-in services: the OAuth 1.0a provider behind the
 * addresses scribe's TumblrApi and TwitterApi fix (http://www.tumblr.com/oauth/request_token and
 * /oauth/access_token; the same paths at https://api.twitter.com). Served under /oauth on the
 * galnofen server stand-in's listener, which Java's proxy setting (http.proxyHost, http.proxyPort)
 * makes the proxy for Tumblr's addresses: a proxied request line carries the absolute address, and
 * the signature is checked over it; and on the https stand-in (HttpsStandIn) for Twitter's, named
 * by the Host header, with the scheme the request came in on. Each request must carry a
 * valid HMAC-SHA1 signature made with a consumer key and secret from the settings' cargo
 * (oauth.<service>) and the token's secret. A request token is issued fresh to a signed request,
 * approved by authorize (the user's approval on the authorize page, which gives a fresh verifier),
 * and traded once, with that verifier, for a fresh access token and secret.
 */
package galnofen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class OAuthProvider implements HttpHandler {
	/** An issued request token: its secret, consumer and callback, and its verifier once approved. */
	private static class Grant {
		final String secret = fresh();
		final String consumerKey;
		final String callback;
		volatile String verifier;

		Grant(String consumerKey, String callback) {
			this.consumerKey = consumerKey;
			this.callback = callback;
		}
	}

	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** consumer key → consumer secret */
	private final Map<String, String> consumers = new HashMap<String, String>();
	/** request token → its grant */
	private final Map<String, Grant> requestTokens = new ConcurrentHashMap<String, Grant>();

	OAuthProvider(JSONObject settings) {
		JSONObject cargo = settings.optJSONObject("cargo"), services = cargo == null ? null : cargo.optJSONObject("oauth");
		if (services != null) {
			for (Iterator<String> it = services.keys(); it.hasNext();) {
				JSONObject service = services.optJSONObject(it.next());
				consumers.put(service.optString("consumer_key"), service.optString("consumer_secret"));
			}
		}
	}

	/**
	 * The user approves requestToken on the authorize page: returns where the page sends the
	 * browser back (the token's callback with oauth_token and a fresh oauth_verifier), or null
	 * for a token this provider has not issued.
	 */
	public String authorize(String requestToken) {
		Grant grant = requestTokens.get(String.valueOf(requestToken));
		if (grant == null) {
			return null;
		}
		grant.verifier = fresh();
		return grant.callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + grant.verifier;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = new HashMap<String, String>();
		Matcher m = HEADER_PARAM.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		while (m.find()) {
			oauth.put(decode(m.group(1)), decode(m.group(2)));
		}
		String path = exchange.getRequestURI().getPath(), token = oauth.get("oauth_token");
		Grant grant = token == null ? null : requestTokens.get(token);
		String reply = "oauth_problem=parameter_rejected";
		// oauth_timestamp and oauth_nonce are never checked, so a replayed signed request_token
		// request gets another token. Twitter's service refuses a stale timestamp.
		if (path.equals("/oauth/request_token") && signed(exchange, oauth, "")) {
			token = fresh();
			grant = new Grant(oauth.get("oauth_consumer_key"), oauth.get("oauth_callback"));
			requestTokens.put(token, grant);
			reply = "oauth_token=" + token + "&oauth_token_secret=" + grant.secret + "&oauth_callback_confirmed=true";
		} else if (path.equals("/oauth/access_token") && grant != null && grant.verifier != null
				&& grant.verifier.equals(oauth.get("oauth_verifier")) && grant.consumerKey.equals(oauth.get("oauth_consumer_key"))
				&& signed(exchange, oauth, grant.secret) && requestTokens.remove(token) != null) {
			reply = "oauth_token=" + fresh() + "&oauth_token_secret=" + fresh();
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(reply.startsWith("oauth_problem") ? 401 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Whether oauth_signature is the HMAC-SHA1, keyed with the consumer's secret and tokenSecret,
	 * of the signature base string: method, base address, and the sorted header and query
	 * parameters.
	 */
	private boolean signed(HttpExchange exchange, Map<String, String> oauth, String tokenSecret) throws IOException {
		String consumerSecret = consumers.get(oauth.get("oauth_consumer_key"));
		if (consumerSecret == null || oauth.get("oauth_signature") == null) {
			return false;
		}
		// Only header and query parameters go into the base string. OAuth 1.0a, and Twitter's
		// service, also sign the parameters of a form-encoded body, so a request with such a body
		// gets a signature that does not match here.
		List<String[]> params = new ArrayList<String[]>();
		for (Map.Entry<String, String> p : oauth.entrySet()) {
			if (!p.getKey().equals("oauth_signature") && !p.getKey().equals("realm")) {
				params.add(new String[] { encode(p.getKey()), encode(p.getValue()) });
			}
		}
		URI uri = exchange.getRequestURI();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] p = pair.split("=", 2);
				params.add(new String[] { encode(decode(p[0])), encode(p.length > 1 ? decode(p[1]) : "") });
			}
		}
		params.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
		StringBuilder normalized = new StringBuilder();
		for (String[] p : params) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
		}
		// a proxied request names its host in the request line, a direct one in the Host header
		String host = uri.getHost() == null ? exchange.getRequestHeaders().getFirst("Host")
				: uri.getHost() + (uri.getPort() < 0 || uri.getPort() == 80 ? "" : ":" + uri.getPort());
		String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
		String base = exchange.getRequestMethod() + "&" + encode(scheme + String.valueOf(host).toLowerCase() + uri.getRawPath())
				+ "&" + encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))).equals(oauth.get("oauth_signature"));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0a signs with */
	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String decode(String s) throws IOException {
		return URLDecoder.decode(s, "UTF-8");
	}

	private static String fresh() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}

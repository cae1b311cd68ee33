/*
 * Stand-in for Sina Weibo's web service, at the https addresses the first commit's Weibo code
 * posts to, reached through the https stand-in (HttpsStandIn) of the galnofen server stand-in:
 * - POST /oauth2/access_token (SinaweiboPlugin's "code" login): swaps an authorisation code, once,
 *   for a fresh access token of the Weibo stand-in's account (access_token, expires_in in seconds,
 *   uid), when client_id, client_secret and redirect_uri are the settings' envars
 *   sinaweibo.appKey, appSecret and redirectUri, read at start, and grant_type is
 *   authorization_code;
 * - POST /2/statuses/update.json (form: status, access_token) and /2/statuses/upload.json
 *   (multipart: access_token, status, pic): for an access token that an install has registered
 *   through setSinaWeibo (SinaWeiboMethods), keeps the post's fields as received (an upload's
 *   status part URL-decoded, as the game writes it URL-encoded) and its picture,
 *   prints a line for it and answers 200 with the new status (id, text, and pic_bytes for an
 *   upload).
 * Anything else is answered with {"error"} and another status.
 */
package galnofen.server;

import com.sina.weibo.sdk.WeiboStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboService implements HttpHandler {
	/** One status: its id, its fields as received, and an upload's picture. */
	public static class Post {
		public final long id;
		public final Map<String, String> fields;
		public final byte[] pic;

		Post(long id, Map<String, String> fields, byte[] pic) {
			this.id = id;
			this.fields = fields;
			this.pic = pic;
		}
	}

	/** A refused request: the status and message it is answered with. */
	private static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public final List<Post> posts = new CopyOnWriteArrayList<Post>();
	/** each used code → the access token it was swapped for */
	public final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final AtomicLong ids = new AtomicLong();
	private final String appKey, appSecret, redirectUri;
	private final SinaWeiboMethods sessions;

	SinaWeiboService(JSONObject settings, SinaWeiboMethods sessions) {
		JSONObject envars = settings.optJSONObject("envars"), weibo = envars == null ? null : envars.optJSONObject("sinaweibo");
		weibo = weibo == null ? new JSONObject() : weibo;
		appKey = weibo.optString("appKey");
		appSecret = weibo.optString("appSecret");
		redirectUri = weibo.optString("redirectUri");
		this.sessions = sessions;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		JSONObject reply;
		try {
			try {
				if (!"POST".equals(exchange.getRequestMethod())) {
					throw new Refused(405, "POST only");
				} else if (path.equals("/oauth2/access_token")) {
					reply = accessToken(form(exchange));
				} else if (path.equals("/2/statuses/update.json")) {
					reply = post(form(exchange), null, false);
				} else if (path.equals("/2/statuses/upload.json")) {
					CrashUploads.Upload upload = CrashUploads.read(exchange);
					Map<String, String> fields = upload == null ? new TreeMap<String, String>() : upload.fields;
					if (fields.containsKey("status")) { // the caption part comes URL-encoded
						fields.put("status", URLDecoder.decode(fields.get("status"), "UTF-8"));
					}
					reply = post(fields, upload == null ? null : upload.file, true);
				} else {
					throw new Refused(404, "no " + path);
				}
			} catch (Refused r) {
				status = r.status;
				reply = new JSONObject().put("error", r.getMessage());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject accessToken(Map<String, String> form) throws Refused, JSONException {
		if (!appKey.equals(form.get("client_id")) || !appSecret.equals(form.get("client_secret"))) {
			throw new Refused(403, "unknown client_id or wrong client_secret");
		} else if (!"authorization_code".equals(form.get("grant_type")) || !redirectUri.equals(form.get("redirect_uri"))) {
			throw new Refused(400, "wrong grant_type or redirect_uri");
		}
		String code = form.get("code"), token = "2.00" + UUID.randomUUID().toString().replace("-", "");
		if (code == null || codes.putIfAbsent(code, token) != null) {
			throw new Refused(400, "no code, or the code was used");
		}
		System.out.println("weibo access token " + token + " for code " + code);
		return new JSONObject().put("access_token", token).put("expires_in", WeiboStandIn.EXPIRES_IN).put("uid", WeiboStandIn.ACCOUNT_UID);
	}

	private JSONObject post(Map<String, String> fields, byte[] pic, boolean upload) throws Refused, JSONException {
		String token = fields.get("access_token"), text = fields.get("status");
		if (token == null || sessions.sessions.values().stream().noneMatch(s -> token.equals(s.optString("accessToken")))) {
			throw new Refused(403, "unknown access_token");
		} else if (text == null || text.isEmpty()) {
			throw new Refused(400, "no status");
		} else if (upload && pic == null) {
			throw new Refused(400, "no pic");
		}
		Post post = new Post(ids.incrementAndGet(), fields, pic);
		posts.add(post);
		System.out.println("weibo status " + post.id + " " + fields + (upload ? " pic (" + pic.length + " bytes)" : ""));
		JSONObject status = new JSONObject().put("id", post.id).put("text", text);
		return upload ? status.put("pic_bytes", pic.length) : status;
	}

	/** The form-urlencoded body's fields. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new TreeMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] p = pair.split("=", 2);
			if (p.length == 2) {
				fields.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
			}
		}
		return fields;
	}
}

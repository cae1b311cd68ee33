/*
 * Stand-in for the galnofen SDK's server (the in-house backend the SDK's ApiManager posts to).
 * A small HTTP server on this machine: POST /api takes a batch
 * {"appId", "appSecret", "installId", "calls": [{"id", "method", "params"}]} and answers
 * {"replies": [{"id", "method", "params"[, "error": {"code", "message"}]}]}, each reply computed
 * by the method registered under the call's name, from the call and the state kept here; a
 * method may add replies of its own (sent unasked). A call's params.cargo comes back in its
 * reply. Settings (credentials, envars, cargo, minimum version, store URL) come from a JSON file,
 * stubs/server/settings.json by default. Beside it, the https stand-in (HttpsStandIn) serves the
 * sign-in service at /oauth and Weibo's web service (SinaWeiboService).
 */
package galnofen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalnofenServer {
	/** One API method: the reply's params, or a Fail. */
	public interface Method {
		JSONObject call(Call call) throws Exception;
	}

	/** What a method is given: the call's params, the whole batch, and a way to send replies unasked. */
	public static class Call {
		public final JSONObject params;
		public final JSONObject batch;
		private final JSONArray replies;

		Call(JSONObject params, JSONObject batch, JSONArray replies) {
			this.params = params;
			this.batch = batch;
			this.replies = replies;
		}

		public void send(String method, JSONObject params) throws JSONException {
			replies.put(new JSONObject().put("method", method).put("params", params));
		}
	}

	/** A method's refusal, sent as the reply's error. */
	public static class Fail extends Exception {
		final String code;

		public Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final String ID_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	public final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();
	public final JSONObject settings;
	/** tinyId → installId of its creator */
	public final Map<String, String> tinyIds = new ConcurrentHashMap<String, String>();
	/** the NDK crash reporter's uploads, at /crash */
	public final CrashUploads crashUploads = new CrashUploads();
	/** Tumblr's and Twitter's sign-in service, at /oauth: the proxy for Tumblr's plain-http addresses, and on the https stand-in */
	public final OAuthProvider oauth;
	/** Weibo's web service, on the https stand-in */
	public final SinaWeiboService weibo;
	/** the https listener and its CONNECT tunnel, on the next port (or a free one for port 0) */
	public final HttpsStandIn https;
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;

	public GalnofenServer(int port, File settingsFile) throws IOException, JSONException {
		settings = new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), "UTF-8"));
		methods.put("init", this::init);
		methods.put("talk", call -> call.params);
		methods.put("tinyIdCreate", this::tinyIdCreate);
		methods.put("tinyIdFind", this::tinyIdFind);
		SinaWeiboMethods.register(this);
		MembershipMethods.register(this);
		GooglepushMethods.register(this);
		FeatureMethods.register(this);
		oauth = new OAuthProvider(settings);
		weibo = new SinaWeiboService(settings, (SinaWeiboMethods) methods.get("setSinaWeibo"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api", this::handle);
		http.createContext("/crash", crashUploads);
		http.createContext("/oauth", oauth);
		http.start();
		https = new HttpsStandIn(port == 0 ? 0 : port + 1);
		https.server.createContext("/oauth/", oauth);
		https.server.createContext("/oauth2/", weibo);
		https.server.createContext("/2/", weibo);
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
	}

	public void stop() {
		http.stop(0);
		https.stop();
	}

	/** Authorizes the app; a version code below minimumVersion also gets checkAppVersion. */
	private JSONObject init(Call call) throws JSONException {
		if (call.params.optInt("versionCode") < settings.optInt("minimumVersion")) {
			call.send("checkAppVersion", new JSONObject().put("appStoreUrl", settings.optString("appStoreUrl"))
					.put("critical", settings.optBoolean("critical")));
		}
		return new JSONObject().put("authorized", true).put("envars", settings.optJSONObject("envars"))
				.put("cargo", settings.optJSONObject("cargo"));
	}

	private JSONObject tinyIdCreate(Call call) throws JSONException {
		String id;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
			}
			id = sb.toString();
		} while (tinyIds.putIfAbsent(id, call.batch.optString("installId")) != null);
		return new JSONObject().put("tinyId", id);
	}

	private JSONObject tinyIdFind(Call call) throws Exception {
		String id = call.params.optString("tinyId");
		if (!tinyIds.containsKey(id)) {
			throw new Fail("NOT_FOUND", "No tinyId " + id);
		}
		return new JSONObject().put("tinyId", id);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			JSONObject batch = new JSONObject(read(exchange.getRequestBody()));
			boolean authorized = settings.optString("appId").equals(batch.optString("appId"))
					&& settings.optString("appSecret").equals(batch.optString("appSecret"));
			JSONArray calls = batch.getJSONArray("calls");
			JSONArray replies = new JSONArray();
			for (int i = 0; i < calls.length(); i++) {
				JSONObject call = calls.getJSONObject(i);
				JSONObject params = call.optJSONObject("params") == null ? new JSONObject() : call.getJSONObject("params");
				JSONObject reply = new JSONObject().put("id", call.opt("id")).put("method", call.optString("method"));
				replies.put(reply);
				JSONObject out = new JSONObject();
				try {
					Method method = methods.get(call.optString("method"));
					if (!authorized) {
						throw new Fail("UNAUTHORIZED", "Unknown app or wrong secret");
					} else if (method == null) {
						throw new Fail("UNKNOWN_METHOD", "No method " + call.optString("method"));
					}
					out = method.call(new Call(params, batch, replies));
				} catch (Fail f) {
					reply.put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()));
				}
				if (params.has("cargo") && !out.has("cargo")) {
					out.put("cargo", params.get("cargo"));
				}
				reply.put("params", out);
			}
			answer = new JSONObject().put("replies", replies);
		} catch (Exception e) {
			status = 400;
			answer = new JSONObject();
			try {
				answer.put("error", e.toString());
			} catch (JSONException never) {
				// a string always goes in
			}
		}
		byte[] bytes = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	/** Arguments: [port (8765)] [settings file (stubs/server/settings.json)]. */
	public static void main(String[] args) throws Exception {
		GalnofenServer server = new GalnofenServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
				new File(args.length > 1 ? args[1] : "stubs/server/settings.json"));
		System.out.println("galnofen server stand-in at " + server.getEndpoint());
		System.out.println("https stand-in for " + HttpsStandIn.HOSTS + " at 127.0.0.1:" + server.https.server.getAddress().getPort()
				+ ", CONNECT tunnel at 127.0.0.1:" + server.https.getTunnelPort() + "; point the game at it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="
				+ server.https.getTunnelPort() + " -Djavax.net.ssl.trustStore=" + HttpsStandIn.trustStore + " -Djavax.net.ssl.trustStorePassword="
				+ HttpsStandIn.PASSWORD);
	}
}

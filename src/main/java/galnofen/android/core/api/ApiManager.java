/*
 * Batches API calls on one background thread and hands their replies back on the services Handler.
 * execute checks that a handler is registered, queues the call under a fresh id and submits a
 * send. send drains whatever is queued, so calls queued before it runs go out together, and later
 * sends may find an empty queue. Replies are matched to calls by id. On any transport or parse
 * failure, every call in the batch gets a made-up error reply instead.
 */
package galnofen.android.core.api;

import android.os.Bundle;
import android.os.Handler;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends API calls to the server (meta-data galnofen.endpoint, with galnofen.appId and
 * galnofen.appSecret). One worker POSTs what is queued as one batch
 * {"appId", "appSecret", "installId", "calls": [{"id", "method", "params"}]}; the server answers
 * {"replies": [{"id", "method", "params"[, "error"]}]}, where a reply without id comes unasked.
 * Each reply goes, on the services Handler, to the handler registered for its method.
 */
public class ApiManager {
	private static final Logger log = new Logger(ApiManager.class);

	private final GalnofenContext galnofenContext;
	private final ApiHandlerRegistry registry;
	private final MethodHandlerRegistry methods;
	private final Handler handler;
	/**
	 * A single thread runs the sends one after another, so batches never overlap.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final List<Api> queue = new ArrayList<Api>();
	/**
	 * The last id handed out. Ids start at 1, so they never equal the -1 that send uses for
	 * replies without an id.
	 */
	private int lastId;

	public ApiManager(GalnofenContext galnofenContext, ApiHandlerRegistry registry, MethodHandlerRegistry methods, Handler handler) {
		this.galnofenContext = galnofenContext;
		this.registry = registry;
		this.methods = methods;
		this.handler = handler;
	}

	public void execute(String method, JSONObject params) throws ApiException {
		// Fails before queueing, so callers such as BannerAds must register their handler first.
		if (registry.getApiHandler(method) == null) {
			throw new ApiException("No handler for API method " + method);
		}
		try {
			// The id is taken and the call queued under one lock, so concurrent callers get
			// distinct ids; missing params become an empty object.
			synchronized (queue) {
				queue.add(new Api(new ApiPayload(new JSONObject().put("id", ++lastId).put("method", method)
						.put("params", params == null ? new JSONObject() : params))));
			}
		} catch (JSONException e) {
			throw new ApiException(e);
		}
		// Each call submits its own send; the first to run takes the whole queue, and the rest
		// return on an empty batch.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				send();
			}
		});
	}

	private void send() {
		List<Api> batch;
		// Copying and then clearing under the lock lets new calls queue while this batch is in
		// flight.
		synchronized (queue) {
			batch = new ArrayList<Api>(queue);
			queue.clear();
		}
		if (batch.isEmpty()) {
			return;
		}
		final List<Api> answered = new ArrayList<Api>();
		try {
			Bundle settings = ApplicationMetadataHelper.getMetadata(galnofenContext.getContext());
			JSONArray calls = new JSONArray();
			for (Api api : batch) {
				calls.put(api.getApiRequest().getApiPayload().getPayload());
			}
			JSONObject body = new JSONObject().put("appId", settings.getString("galnofen.appId"))
					.put("appSecret", settings.getString("galnofen.appSecret"))
					.put("installId", galnofenContext.getDeviceId().getInstallId()).put("calls", calls);
			JSONArray replies = new JSONObject(post(settings.getString("galnofen.endpoint"), body.toString()))
					.getJSONArray("replies");
			for (int i = 0; i < replies.length(); i++) {
				JSONObject reply = replies.getJSONObject(i);
				// A reply whose id matches no sent call keeps this Api, whose request part holds a
				// null payload, and is delivered as unasked.
				Api api = new Api(null);
				for (Api sent : batch) {
					// Ids are unique within a batch, so at most one sent call matches.
					if (sent.getApiRequest().getApiPayload().getPayload().optInt("id") == reply.optInt("id", -1)) {
						api = sent;
					}
				}
				api.setApiResponse(new ApiPayload(reply));
				answered.add(api);
			}
		} catch (Exception e) {
			// Replies parsed before the failure are dropped, so each call is answered once, by the
			// error below. For example, an HTTP 500 gives every call the code TRANSPORT_ERROR with
			// the message "java.io.IOException: HTTP 500 from" plus the endpoint.
			answered.clear();
			log.w("API call failed", e);
			for (Api api : batch) {
				api.getExceptions().add(new ApiException(e));
				JSONObject request = api.getApiRequest().getApiPayload().getPayload();
				try {
					// Copies method and params from the request, so dispatch finds the same
					// handler, and the handler can rebuild its context from the params.
					api.setApiResponse(new ApiPayload(new JSONObject().put("method", request.optString("method"))
							.put("params", request.opt("params"))
							.put("error", new JSONObject().put("code", "TRANSPORT_ERROR").put("message", e.toString()))));
				} catch (JSONException never) {
					log.e(never);
				}
				answered.add(api);
			}
		}
		// Runs once per batch, on success and on failure alike.
		deliver(answered);
	}

	/** Hands each reply of a batch, in order, to its handler, in one run on the services Handler. */
	private void deliver(final List<Api> answered) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Api api : answered) {
					dispatch(api, api.getApiResponse().getApiPayload());
				}
			}
		});
	}

	private void dispatch(Api api, ApiPayload payload) {
		String method = payload.getPayload().optString("method");
		ApiHandler apiHandler = registry.getApiHandler(method);
		MethodHandler methodHandler = methods.getMethodHandler(method);
		// A registered API handler wins; a reply is treated as a server invocation only when its
		// method has a method handler and no API handler.
		if (apiHandler == null && methodHandler != null) {
			// the server invokes a method handler with an unasked reply: {"method", "params"}
			methodHandler.handleServerInvoke(payload.getPayload().optJSONObject("params"));
		} else if (apiHandler == null) {
			log.w("No handler for reply %s", payload.getPayload());
		} else if (payload.getPayload().has("error")) {
			// A transport failure has already recorded its exception, so the reply's error is
			// converted only for errors the server sent.
			if (api.getExceptions().isEmpty()) {
				api.getExceptions().add(GalnofenException.transformFrom(payload, "API_ERROR"));
			}
			apiHandler.handleFailure(api, payload);
		} else {
			apiHandler.handleResponse(api, payload);
		}
	}

	private static String post(String endpoint, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			// Connecting gives up after 10 s and each read after 30 s; either timeout reaches
			// send's catch.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 counts as failure, including other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + endpoint);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream. The whole body is buffered before it is decoded,
			// so multibyte characters are never split.
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}

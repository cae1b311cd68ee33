/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: the asynchronous API request.
 * Like the SDK, it sends the request with the platform's HTTP client on a background thread
 * (parameters in the query for GET, as a form body otherwise) and answers the listener on that
 * thread: the body on HTTP 200, a WeiboException otherwise. */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncWeiboRunner {

	public static void requestAsync(final String url, final WeiboParameters params, final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String query = params == null ? "" : params.encode();
					boolean get = "GET".equals(httpMethod);
					HttpURLConnection conn = (HttpURLConnection) new URL(get && query.length() > 0 ? url + "?" + query : url).openConnection();
					conn.setRequestMethod(httpMethod);
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					if (!get) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(query.getBytes("UTF-8"));
						out.close();
					}
					int code = conn.getResponseCode();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) != -1;) {
							body.write(buf, 0, n);
						}
						in.close();
					}
					conn.disconnect();
					String response = body.toString("UTF-8");
					LogUtil.d("AsyncWeiboRunner", httpMethod + " " + url + " -> " + code + " " + response);
					if (code == HttpURLConnection.HTTP_OK) {
						listener.onComplete(response);
					} else {
						listener.onWeiboException(new WeiboException(response));
					}
				} catch (Exception e) {
					listener.onWeiboException(new WeiboException(e));
				}
			}
		}.start();
	}
}

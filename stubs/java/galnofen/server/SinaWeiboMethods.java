/*
 * Stand-in for the galnofen SDK's server, part two: the method "setSinaWeibo", which keeps the
 * Sina Weibo session a game install sends (userId, accessToken, expiresTime, refreshToken,
 * userInfo), one per install.
 */
package galnofen.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SinaWeiboMethods implements GalnofenServer.Method {
	/** installId → the params of its last setSinaWeibo */
	public final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();

	static void register(GalnofenServer server) {
		server.methods.put("setSinaWeibo", new SinaWeiboMethods());
	}

	@Override
	public JSONObject call(GalnofenServer.Call call) throws Exception {
		sessions.put(call.batch.optString("installId"), call.params);
		return new JSONObject();
	}
}

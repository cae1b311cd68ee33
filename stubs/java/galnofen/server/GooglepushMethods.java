/*
 * Part of the stand-in for the galnofen SDK's server: the googlepush plugin's methods. It keeps
 * each install's Google cloud messaging registration id.
 */
package galnofen.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GooglepushMethods {
	/** installId → registration id */
	private final Map<String, String> registrations = new ConcurrentHashMap<String, String>();

	static void register(GalnofenServer s) {
		GooglepushMethods m = new GooglepushMethods();
		s.methods.put("googlepushRegister", m::add);
		s.methods.put("googlepushUnregister", m::remove);
	}

	private JSONObject add(GalnofenServer.Call call) throws Exception {
		String id = call.params.optString("registrationId");
		if (id.isEmpty()) {
			throw new GalnofenServer.Fail("INVALID_PARAMS", "No registrationId");
		}
		registrations.put(call.batch.optString("installId"), id);
		return new JSONObject().put("registrationId", id);
	}

	private JSONObject remove(GalnofenServer.Call call) throws Exception {
		String id = call.params.optString("registrationId");
		if (!registrations.remove(call.batch.optString("installId"), id)) {
			throw new GalnofenServer.Fail("NOT_FOUND", "No registration " + id);
		}
		return new JSONObject().put("registrationId", id);
	}
}

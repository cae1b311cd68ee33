/*
 * Wraps a member's JSON, copied on the way in and on the way out, and answers for its id and
 * expiry.
 */
package galnofen.android.membership;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member as the server sends it: {"id", "expiry" (ms), "identities": [...]}.
 */
public class Member {
	private final JSONObject json;

	public Member(JSONObject json) throws JSONException {
		this.json = new JSONObject(json.toString());
		// getString throws when "id" is missing, so every Member has one.
		this.json.getString("id");
	}

	public String getId() {
		return json.optString("id");
	}

	public long getExpiry() {
		// With no expiry the value is Long.MAX_VALUE, so such a member never expires.
		return json.optLong("expiry", Long.MAX_VALUE);
	}

	public void setExpiry(long expiry) throws JSONException {
		json.put("expiry", expiry);
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > getExpiry();
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject(json.toString());
	}

	@Override
	public String toString() {
		return json.toString();
	}
}

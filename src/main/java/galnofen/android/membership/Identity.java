/*
 * Pairs an account id with a provider name, read from and written as {"id", "provider"} JSON.
 */
package galnofen.android.membership;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account at an outside provider, {"id", "provider"}; a member holds a list of them under
 * "identities".
 */
public class Identity {

	/**
	 * A constant's name is the stored provider string, so Facebook is kept as "Facebook".
	 */
	public enum Provider {
		GooglePlus, Facebook, SinaWeibo, TinyId
	}

	private final String id;
	private final String provider;

	public Identity(String id, Provider provider) {
		this(id, provider.name());
	}

	/**
	 * Any string is accepted, so a provider outside the enum, as read from the server, is kept.
	 */
	public Identity(String id, String provider) {
		this.id = id;
		this.provider = provider;
	}

	public static ArrayList<Identity> parse(JSONObject member) throws JSONException {
		ArrayList<Identity> identities = new ArrayList<Identity>();
		JSONArray list = member.optJSONArray("identities");
		// A member with no "identities" array gives an empty list; an entry that is not an object,
		// or lacks id or provider, throws JSONException.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject identity = list.getJSONObject(i);
			identities.add(new Identity(identity.getString("id"), identity.getString("provider")));
		}
		return identities;
	}

	public String getId() {
		return id;
	}

	public String getProvider() {
		return provider;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id).put("provider", provider);
	}
}

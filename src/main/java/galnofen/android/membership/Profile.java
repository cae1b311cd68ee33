package galnofen.android.membership;

import org.json.JSONObject;

/**
 * A member's profile, as the server keeps it: {"name", ...}.
 */
public class Profile {
	private final JSONObject json;

	public Profile(JSONObject json) {
		// Kept as given, not copied; changes made by the caller show through.
		this.json = json;
	}

	public JSONObject toJson() {
		return json;
	}

	public String getName() {
		// null, not "", when the profile has no name.
		return json.optString("name", null);
	}
}

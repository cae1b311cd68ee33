package galnofen.android;

import org.json.JSONObject;

/** Where the server placed this device at init: {"country", "city", "region"}. */
public class GeoIPLocation {
	private final JSONObject json;

	GeoIPLocation(JSONObject json) {
		this.json = json;
	}

	public String getCountry() {
		// Each getter returns null instead of an empty string when the field is absent.
		return json.optString("country", null);
	}

	public String getCity() {
		return json.optString("city", null);
	}

	public String getRegion() {
		return json.optString("region", null);
	}
}

/*
 * Delivers the result of the hadesGetProfile API call to the membership module's onProfileFind
 * callback. On success, the profile object from the response params is wrapped in a Profile and
 * sent with the cargo object and a null error. On failure, the profile is null and the error is a
 * MembershipException built from the payload.
 */
package galnofen.android.membership.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.extensions.MembershipModule;
import galnofen.android.membership.Profile;
import galnofen.android.membership.exception.MembershipException;

import org.json.JSONObject;

public class HadesGetProfileApiHandler extends BaseApiHandler {

	private final MembershipModule module;

	public HadesGetProfileApiHandler(MembershipModule module) {
		this.module = module;
	}

	@Override
	public String getApiMethod() {
		return "hadesGetProfile";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		JSONObject profileJson = apiPayload.getApiParams().getParamTraverse(
				"profile").asJSONObject(new JSONObject());
		// No JSONException is caught in this method, unlike the member handlers.
		Profile profile = new Profile(profileJson);

		JSONObject cargo = apiPayload.getApiParams()
				.getParamTraverse("cargo").asJSONObject(new JSONObject());

		module.getCallback().onProfileFind(profile, cargo, null);
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		JSONObject cargo = apiPayload.getApiParams()
				.getParamTraverse("cargo").asJSONObject(new JSONObject());
		module.getCallback().onProfileFind(null, cargo,
				MembershipException.transformFrom(apiPayload));
	}

}

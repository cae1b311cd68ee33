/*
 * Reports the result of the hadesUnlinkIdentity API call through the membership module's
 * onMemberUnlink callback. handleResponse reads the member and cargo objects from the response
 * params, builds a Member and its Identity list from that one member object, and passes them on
 * with a null error. A JSONException during parsing, or a failed call handled in handleFailure,
 * yields a single onMemberUnlink call with null member and identities and a MembershipException.
 */
package galnofen.android.membership.impl;

import java.util.ArrayList;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.extensions.MembershipModule;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.exception.MembershipException;

import org.json.JSONException;
import org.json.JSONObject;

public class HadesUnlinkIdentityApiHandler extends BasicApiHandler implements
        ApiHandler {

    private final MembershipModule module;

    public HadesUnlinkIdentityApiHandler(MembershipModule module) {
        this.module = module;
    }

    @Override
    public String getApiMethod() {
        return "hadesUnlinkIdentity";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        JSONObject cargo = apiPayload.getApiParams().getParamTraverse("cargo")
                .asJSONObject(new JSONObject());
        JSONObject memberJson = apiPayload.getApiParams().getParamTraverse(
                "member").asJSONObject(new JSONObject());

        try {
            Member member = new Member(memberJson);
            ArrayList<Identity> identities = Identity.parse(memberJson);
            module.getCallback().onMemberUnlink(member, identities, cargo, null);
        } catch (JSONException e) {
            // The cargo was read before the try, so the callback gets it back even when parsing
            // fails.
            module.getCallback().onMemberUnlink(null, null, cargo,
                    new MembershipException("Internal error", e));
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        JSONObject cargo = apiPayload.getApiParams().getParamTraverse("cargo")
                .asJSONObject(new JSONObject());
        module.getCallback().onMemberUnlink(null, null, cargo,
                MembershipException.transformFrom(apiPayload));
    }
}

/*
 * Turns the result of the hadesCreateMember API call into a call on the membership module's
 * onMemberCreate callback. On success, handleResponse reads the member and cargo objects from the
 * response params. It builds a Member and its Identity list from that same member JSON and passes
 * them on with a null error. If parsing throws JSONException, or the call fails, onMemberCreate is
 * still called once, with null member and identities and a MembershipException.
 */
package galnofen.android.membership.impl;

import java.util.ArrayList;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.extensions.MembershipModule;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.exception.MembershipException;

import org.json.JSONException;
import org.json.JSONObject;

public class HadesCreateMemberApiHandler extends BaseApiHandler implements ApiHandler {

    private final MembershipModule module;

    public HadesCreateMemberApiHandler(MembershipModule module) {
        this.module = module;
    }

    @Override
    public String getApiMethod() {
        return "hadesCreateMember";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        // A missing cargo falls back to a new empty JSONObject, and this same object goes to the
        // callback on every path.
        JSONObject cargo = apiPayload.getApiParams().getParamTraverse("cargo").asJSONObject(new JSONObject());

        JSONObject memberJson = apiPayload.getApiParams().getParamTraverse(
                "member").asJSONObject(new JSONObject());

        try {
            Member member = new Member(memberJson);
            ArrayList<Identity> identities = Identity.parse(memberJson);
            module.getCallback().onMemberCreate(member, identities, cargo, null);
        } catch (JSONException e) {
            module.getCallback().onMemberCreate(null, null, cargo,
                    new MembershipException("Internal error", e));
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        JSONObject cargo = apiPayload.getApiParams().getParamTraverse("cargo").asJSONObject(new JSONObject());
        module.getCallback().onMemberCreate(null, null, cargo,
                MembershipException.transformFrom(apiPayload));
    }

}

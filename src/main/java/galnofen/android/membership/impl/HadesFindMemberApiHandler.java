/*
 * Turns the result of the hadesFindMember API call into a call on the membership module's
 * onMemberFind callback. handleResponse reads the member and cargo objects from the response
 * params, builds a Member and the Identity list from that one member JSON, and reports them with a
 * null error. A JSONException from either parse, or a failed call in handleFailure, goes to the
 * same callback with null member and identities plus a MembershipException.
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

public class HadesFindMemberApiHandler extends BaseApiHandler implements ApiHandler {

    private final MembershipModule module;

    public HadesFindMemberApiHandler(MembershipModule module) {
        this.module = module;
    }

    @Override
    public String getApiMethod() {
        return "hadesFindMember";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        JSONObject cargo = apiPayload.getApiParams()
                .getParamTraverse("cargo").asJSONObject(new JSONObject());

        // An absent member falls back to an empty object, which is handed as is to the Member
        // constructor and Identity.parse.
        JSONObject memberJson = apiPayload.getApiParams().getParamTraverse(
                "member").asJSONObject(new JSONObject());

        try {
            Member member = new Member(memberJson);
            ArrayList<Identity> identities = Identity.parse(memberJson);
            module.getCallback().onMemberFind(member, identities, cargo, null);
        } catch (JSONException e) {
            module.getCallback().onMemberFind(null, null, cargo,
                    new MembershipException("Internal error", e));
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        JSONObject cargo = apiPayload.getApiParams()
                .getParamTraverse("cargo").asJSONObject(new JSONObject());
        module.getCallback().onMemberFind(null, null, cargo,
                MembershipException.transformFrom(apiPayload));
    }

}

/*
 * Handles the hadesFindOrCreateMember API call, whose response is reported either as a created
 * member or as a found one. handleResponse parses the member JSON into a Member and an Identity
 * list, then reads the isNew flag to choose between onMemberCreate and onMemberFind on the
 * module's callback. Every error path, whether a parse failure or a failed call, goes to
 * onMemberFind with null member data and a MembershipException.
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

public class HadesFindOrCreateMemberApiHandler extends BaseApiHandler
        implements ApiHandler {

    private MembershipModule module;

    public HadesFindOrCreateMemberApiHandler(MembershipModule module) {
        this.module = module;
    }

    @Override
    public String getApiMethod() {
        return "hadesFindOrCreateMember";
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
            // isNew defaults to false, so a response without the flag is reported as a find; with
            // isNew set to true, the parsed member goes to onMemberCreate instead.
            boolean isNew = apiPayload.getApiParams().getParamTraverse("isNew")
                    .asBoolean(false);
            if (isNew) {
                module.getCallback().onMemberCreate(member, identities, cargo,
                        null);
            } else {
                module.getCallback().onMemberFind(member, identities, cargo,
                        null);
            }
        } catch (JSONException e) {
            // Parsing runs before isNew is read, so a JSONException here is reported through
            // onMemberFind whatever the flag would have held.
            module.getCallback().onMemberFind(null, null, cargo,
                    new MembershipException("Internal error", e));
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        JSONObject cargo = apiPayload.getApiParams().getParamTraverse("cargo")
                .asJSONObject(new JSONObject());
        module.getCallback().onMemberFind(null, null, cargo,
                MembershipException.transformFrom(apiPayload));
    }

}

/*
 * Handles the hadesSetCurrentMember API call without any module or callback: a successful response
 * is ignored, and a failure is only logged as a MembershipException built from the payload.
 */
package galnofen.android.membership.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.membership.exception.MembershipException;
import galnofen.android.util.Logger;

public class HadesSetCurrentMemberApiHandler extends BaseApiHandler implements
        ApiHandler {

    private static Logger log = new Logger(HadesSetCurrentMemberApiHandler.class);

	@Override
	public String getApiMethod() {
		return "hadesSetCurrentMember";
	}

	/**
	 * There is nothing to deliver on success, and no callback is notified.
	 */
	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {

	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
        log.e(MembershipException.transformFrom(apiPayload));
    }

}

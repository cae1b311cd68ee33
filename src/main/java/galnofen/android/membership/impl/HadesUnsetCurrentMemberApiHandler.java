/*
 * Handles the hadesUnsetCurrentMember API call without any module or callback: success is ignored,
 * and a failure is only written to the class logger as a MembershipException built from the
 * payload.
 */
package galnofen.android.membership.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.membership.exception.MembershipException;
import galnofen.android.util.Logger;

public class HadesUnsetCurrentMemberApiHandler extends BaseApiHandler
		implements ApiHandler {

	private static Logger log = new Logger(HadesUnsetCurrentMemberApiHandler.class);

	@Override
	public String getApiMethod() {
		return "hadesUnsetCurrentMember";
	}

	/**
	 * No callback is notified on success.
	 */
	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {

	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		log.e(MembershipException.transformFrom(apiPayload));
	}
}

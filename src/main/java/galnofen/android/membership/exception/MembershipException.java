package galnofen.android.membership.exception;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.ApiPayload;

public class MembershipException extends GalnofenException {

	public MembershipException(String message) {
		super(message);
	}

	public MembershipException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The reply's error as "code: message", with "MEMBERSHIP_ERROR" for a missing code.
	 */
	public static MembershipException transformFrom(ApiPayload payload) {
		// Only the message is carried over; the cause and the payload are dropped.
		return new MembershipException(GalnofenException.transformFrom(payload, "MEMBERSHIP_ERROR").getMessage());
	}
}

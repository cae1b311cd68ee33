package galnofen.android.membership;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.membership.exception.MembershipException;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Results of the membership calls: on success the exception is null, on failure the results are.
 */
public interface MembershipCallback extends GalnofenCallback {

	/**
	 * profile and cargo are null on failure. cargo otherwise echoes the caller's object.
	 */
	void onProfileFind(Profile profile, JSONObject cargo, MembershipException e);

	void onProfileUpdate(Profile profile, JSONObject cargo, MembershipException e);

	/**
	 * identities is the list held under the member's "identities".
	 */
	void onMemberCreate(Member member, ArrayList<Identity> identities, JSONObject cargo, MembershipException e);

	void onMemberFind(Member member, ArrayList<Identity> identities, JSONObject cargo, MembershipException e);

	void onMemberLink(Member member, ArrayList<Identity> identities, JSONObject cargo, MembershipException e);

	void onMemberUnlink(Member member, ArrayList<Identity> identities, JSONObject cargo, MembershipException e);

	/** The current member's session ran out; it is unset right after. */
	void onMemberExpire(Member member);
}

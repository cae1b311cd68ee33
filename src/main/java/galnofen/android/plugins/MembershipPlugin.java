/*
 * Keeps one current member in memory, mirrors it to plugin storage under "cMember" and to the API
 * manager, and turns find, create, link and profile requests into API calls that return nothing
 * here. The "sessionExpiry" envar sets three rules: a positive value stamps an expiry that many
 * seconds ahead and lets a recurring task report and clear an expired member; zero turns off
 * persistence; a missing or negative value means no real expiry, but the member is still stored.
 * init registers the task paused and then restores any stored member through getCurrentMember,
 * which goes through setCurrentMember so expiry, API state and storage are applied again. Member
 * changes are synchronized, but reads of the field are not.
 */
package galnofen.android.plugins;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.ChannelManager;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.task.RecurringCountdown;
import galnofen.android.core.task.Task;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.MembershipCallback;
import galnofen.android.membership.Profile;
import galnofen.android.membership.exception.MembershipException;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload = true, version = "1.3")
public class MembershipPlugin extends BaseSystemPlugin implements galnofen.android.core.plugin.interfaces.Plugin,
		SystemPlugin, EnvarsLifecycleCallback {

	private static Logger log = Logger.getLogger(MembershipPlugin.class, "membership");

	private Member currentMember = null;

	/**
	 * Each run acts only when a member is set and reports expired. It looks up the
	 * MembershipCallback on the default and system channels, sends onMemberExpire, then unsets the
	 * member, which also pauses this countdown. Any Throwable is caught and logged, so a failing
	 * callback does not escape the task.
	 */
	private Task sessionTask = new Task(new RecurringCountdown(2)) {

		@Override
		public String getName() {
			return "MembershipSessionExpiry";
		}

		@Override
		protected void execute() {
			if (currentMember != null && currentMember.isExpired()) {
				try {
					log.d("current member expired");
					ChannelManager cm = getCallbackCenter().getChannelManager();
					MembershipCallback cb = getCallbackCenter().getCallback(MembershipCallback.class, cm.getDefaultChannel(), cm.getSystemChannel());
					cb.onMemberExpire(currentMember);
					unsetCurrentMember();
				} catch (Throwable t) {
					log.e(t);
				}
			}

		}
	};

	@Override
	public void init() {
		// Registered paused so no checks run until setCurrentMember resumes the countdown for a
		// positive sessionExpiry.
		sessionTask.getCountdown().pause();
		runTask(sessionTask);
		getCurrentMember();
	}

	/**
	 * Example: sessionExpiry 3600 gives now plus 3,600,000 ms. A value of 0, -1 or a missing key
	 * gives Long.MAX_VALUE, the latest possible expiry.
	 */
	private long getEnvarsSessionExpiry() {

		long exp = getEnvars().optLong("sessionExpiry", -1);

		return (exp <= 0) ? Long.MAX_VALUE : (System.currentTimeMillis() + (exp * 1000));

	}

	private boolean shouldPersistMember() {

		// False only for exactly 0; a missing key reads as -1 and still persists.
		return getEnvars().optLong("sessionExpiry", -1) != 0;
	}

	private boolean shouldCheckExpiry() {

		// True only for a positive value, the one case with a finite expiry from
		// getEnvarsSessionExpiry.
		return getEnvars().optLong("sessionExpiry", -1) > 0;
	}

	/**
	 * Expiry is stamped first so both the API call and the stored JSON carry it. Because it is
	 * computed from the current time, restoring a stored member restarts its session window. Any
	 * failure, including a null member, becomes a MembershipException. A failure after the field
	 * is assigned leaves the new member in memory.
	 */
	public synchronized void setCurrentMember(Member member) throws MembershipException {

		try {
			// update expiry time
			member.setExpiry(getEnvarsSessionExpiry());
			currentMember = member;
			getGalnofenServices().getApiManager().execute("hadesSetCurrentMember", member.toJson());
			log.e("set expiry %d", getEnvarsSessionExpiry());
			if (shouldCheckExpiry()) {
				sessionTask.getCountdown().resume();
			}
			if (shouldPersistMember()) {
				log.d("saving current member: %s", member.getId());
				saveCurrentMember(member);
			}
		} catch (Exception e) {
			log.e("Failed to save current User", e);
			throw new MembershipException("Internal error", e);
		}

	}

	/**
	 * Storage errors are logged at debug level and not thrown, so setCurrentMember does not fail
	 * on them.
	 */
	public void saveCurrentMember(Member member) {

		try {
			save("cMember", member.toJson().toString());
		} catch (Exception e) {
			log.d(e);
		}
	}

	/**
	 * Pausing first keeps the expiry task from firing again for a member being removed. The stored
	 * copy is removed before the API call, so a failing call still leaves no member to restore.
	 * With no current member, m.toJson() throws and the exception is logged.
	 */
	public synchronized void unsetCurrentMember() {

		try {
			sessionTask.getCountdown().pause();
			Member m = currentMember;
			currentMember = null;
			remove("cMember");
			getGalnofenServices().getApiManager().execute("hadesUnsetCurrentMember", m.toJson());
		} catch (Exception e) {
			log.d("Failed to unset current User", e);
		}
	}

	/**
	 * Returns the in-memory member if there is one. Otherwise it parses the stored JSON and sets
	 * it as current. Bad JSON or a MembershipException is logged and gives null. With nothing in
	 * memory or storage the result is null.
	 */
	public Member getCurrentMember() {

		try {
			Member current = null;
			if (currentMember != null) {
				current = currentMember;
			} else {
				String userJsonString = (String) get("cMember");
				if (userJsonString != null) {
					setCurrentMember(new Member(new JSONObject(userJsonString)));
				}
				current = currentMember;
			}
			return current == null ? null : current;
		} catch (Exception e) {
			log.e("Failed to load current User", e);
			return null;
		}
	}

	public void find(String memberId, JSONObject cargo) throws JSONException, MembershipException,
			ApiException {

		// A null id is rejected before any API call. Cargo is added only when given.
		if (memberId == null) {
			throw new MembershipException(String.format("Invalid argument %s", "memberId"));
		}

		JSONObject params = new JSONObject();
		params.put("id", memberId);
		if (cargo != null) {
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesFindMember", params);
	}

	public void find(Identity identity, JSONObject cargo) throws JSONException, MembershipException,
			ApiException {

		// The identity is not checked here. A null identity fails at identity.toJson() with a
		// NullPointerException, not a MembershipException.
		JSONObject params = new JSONObject();
		params.put("identity", identity.toJson());
		if (cargo != null) {
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesFindMember", params);
	}

	public void create(Profile profile, JSONObject cargo) throws JSONException,
			MembershipException, ApiException {

		// Both parts are optional. With profile and cargo both null, an empty object is sent.
		JSONObject params = new JSONObject();
		if (profile != null) {
			params.put("profile", profile.toJson());
		}
		if (cargo != null) {
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesCreateMember", params);
	}

	public void findOrCreate(Identity identity, Profile profile, JSONObject cargo)
			throws JSONException, MembershipException, ApiException {

		// Only the identity is required; profile and cargo are added when present.
		if (identity == null) {
			throw new MembershipException(String.format("Invalid argument %s", "identity"));
		}

		JSONObject params = new JSONObject();
		params.put("identity", identity.toJson());
		if (profile != null) {
			params.put("profile", profile.toJson());
		}

		if (cargo != null) {
			params.put("cargo", cargo);
		}

		getGalnofenServices().getApiManager().execute("hadesFindOrCreateMember", params);
	}

	public void link(Member member, Identity identity, JSONObject cargo) throws JSONException,
			ApiException, MembershipException {

		if ((identity == null) || member == null) {
			throw new MembershipException(String.format("Invalid argument %s", ""));
		}

		// Params start from the member's own JSON. put replaces existing keys, so "identity" and
		// "cargo" override any same-named fields of the member.
		JSONObject params = member.toJson();
		params.put("identity", identity.toJson());

		if (cargo != null) {
			params.put("cargo", cargo);
		}

		getGalnofenServices().getApiManager().execute("hadesLinkIdentity", params);
	}

	public void unlink(Member member, Identity identity, JSONObject cargo) throws JSONException,
			ApiException, MembershipException {

		if (identity == null || member == null) {
			throw new MembershipException(String.format("Invalid argument %s", ""));
		}

		// Same request shape as link; only the action name differs.
		JSONObject params = member.toJson();
		params.put("identity", identity.toJson());

		if (cargo != null) {
			params.put("cargo", cargo);
		}

		getGalnofenServices().getApiManager().execute("hadesUnlinkIdentity", params);
	}

	public void findProfile(String memberId, JSONObject cargo) throws MembershipException,
			JSONException, ApiException {

		if (memberId == null) {
			throw new MembershipException(String.format("Invalid argument %s", "memberId"));
		}

		JSONObject params = new JSONObject();
		params.put("id", memberId);
		if (cargo != null) {
			params.put("cargo", cargo);
		}
		getGalnofenServices().getApiManager().execute("hadesGetProfile", params);

	}

	public void updateProfile(String memberId, Profile profile, JSONObject cargo)
			throws MembershipException, ApiException, JSONException {

		// A profile without a name is rejected along with a null id or profile.
		if ((memberId == null) || profile == null || profile.getName() == null) {
			throw new MembershipException(String.format("Invalid argument %s", ""));
		}

		JSONObject params = new JSONObject();
		params.put("id", memberId);
		params.put("profile", profile.toJson());

		if (cargo != null) {
			params.put("cargo", cargo);
		}

		getGalnofenServices().getApiManager().execute("hadesSetProfile", params);

	}

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		return null;
	}

	@Override
	public void onEnvarsUpdate() {

		// Switching sessionExpiry to 0 deletes only the stored copy. The in-memory member and the
		// countdown are left as they are.
		if (!shouldPersistMember()) {
			remove("cMember");
		}
	}

	@Override
	public void onEnvarsLoad() {
		onEnvarsUpdate();
	}

}

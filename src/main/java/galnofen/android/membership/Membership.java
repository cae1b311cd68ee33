/*
 * A static front for membership. Each method hands its work to MembershipModule through call,
 * which runs it only when Galnofen is ready and the application is authorized. Otherwise, or when
 * the work throws, the caller gets the fallback value, null or false. Any throwable is logged,
 * Errors included.
 */
package galnofen.android.membership;

import galnofen.android.Galnofen;
import galnofen.android.extensions.MembershipModule;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * The game's way into membership. Like TinyId, nothing happens before the SDK is ready and
 * authorized, and every failure is logged, not thrown; results reach the MembershipCallback.
 */
public class Membership {

	private static Logger log = Logger.getLogger(Membership.class);

	/**
	 * One step against the module. It may throw anything, because call catches Throwable.
	 */
	private interface Call<T> {
		T on(MembershipModule module) throws Exception;
	}

	private static <T> T call(Call<T> call, T otherwise) {
		try {
			// When the SDK is not ready or not authorized, the fallback is returned and nothing is
			// logged.
			if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
				return call.on(MembershipModule.getModule());
			}
		} catch (Throwable t) {
			log.e(t);
		}
		return otherwise;
	}

	public static void find(final String memberId, final JSONObject cargo) {
		call(m -> { m.find(memberId, cargo); return null; }, null);
	}

	public static void find(final Identity identity, final JSONObject cargo) {
		call(m -> { m.find(identity, cargo); return null; }, null);
	}

	public static void findOrCreate(final Identity identity, final JSONObject cargo) {
		call(m -> { m.findOrCreate(identity, null, cargo); return null; }, null);
	}

	public static void create(final JSONObject cargo) {
		call(m -> { m.create(null, cargo); return null; }, null);
	}

	public static void link(final Member member, final Identity identity, final JSONObject cargo) {
		call(m -> { m.link(member, identity, cargo); return null; }, null);
	}

	public static void unlink(final Member member, final Identity identity, final JSONObject cargo) {
		call(m -> { m.unlink(member, identity, cargo); return null; }, null);
	}

	public static boolean setCurrentMember(final Member member) {
		// The result is also false when the SDK is not ready or not authorized, or the call
		// throws.
		return call(m -> m.setCurrentMember(member), false);
	}

	public static void unsetCurrentMember() {
		call(m -> { m.unsetCurrentMember(); return null; }, null);
	}

	public static Member getCurrentMember() {
		// The result is also null when the call could not run or threw.
		return call(m -> m.getCurrentMember(), null);
	}
}

/*
 * Robolectric tests of the membership API against the test server: creating and finding members,
 * find-or-create by identity, linking and unlinking identities, the current member kept across
 * restarts, profiles, and session expiry. Each call is answered asynchronously through the
 * Recorder, which turns every callback into one string and keeps the last member seen. next(n)
 * waits for the n-th entry, so tests count entries across all the calls they make. restart drops
 * the static Galnofen and boots again to check what persists.
 */
package galnofen.android.membership;

import static galnofen.android.StandInServer.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import galnofen.android.Galnofen;
import galnofen.android.StandInServer;
import galnofen.android.extensions.MembershipModule;
import galnofen.android.membership.exception.MembershipException;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
	@Rule
	public StandInServer standIn = new StandInServer();

	/** What reached the callback: "<event> <member id> [<provider>/<id>...] <cargo>" or "<event> !<error>". */
	static class Recorder implements MembershipCallback {
		final List<String> seen = new ArrayList<>();
		/**
		 * Last member from a successful member callback; created reads it as soon as its entry
		 * arrives.
		 */
		Member member;

		private void add(String event, Member m, ArrayList<Identity> ids, JSONObject cargo, MembershipException e) {
			if (e != null) {
				seen.add(event + " !" + e.getMessage());
				return;
			}
			// Errors return early and leave member as it was, so only successful results update
			// it.
			member = m;
			StringBuilder s = new StringBuilder(event + " " + m.getId() + " [");
			for (Identity i : ids) {
				s.append(i.getProvider()).append('/').append(i.getId()).append(' ');
			}
			// For example, a create with no identities and cargo {"n":0} gives "create <id> []
			// {\"n\":0}", and a Facebook identity fb1 appears as "[Facebook/fb1 ]" with its
			// trailing space.
			seen.add(s.append("] ").append(cargo).toString());
		}

		public void onMemberCreate(Member m, ArrayList<Identity> ids, JSONObject cargo, MembershipException e) {
			add("create", m, ids, cargo, e);
		}

		public void onMemberFind(Member m, ArrayList<Identity> ids, JSONObject cargo, MembershipException e) {
			add("find", m, ids, cargo, e);
		}

		public void onMemberLink(Member m, ArrayList<Identity> ids, JSONObject cargo, MembershipException e) {
			add("link", m, ids, cargo, e);
		}

		public void onMemberUnlink(Member m, ArrayList<Identity> ids, JSONObject cargo, MembershipException e) {
			add("unlink", m, ids, cargo, e);
		}

		public void onProfileFind(Profile p, JSONObject cargo, MembershipException e) {
			seen.add(e != null ? "profile !" + e.getMessage() : "profile " + p.getName());
		}

		public void onProfileUpdate(Profile p, JSONObject cargo, MembershipException e) {
			seen.add(e != null ? "update !" + e.getMessage() : "update " + p.getName());
		}

		public void onMemberExpire(Member m) {
			seen.add("expire " + m.getId());
		}

		/**
		 * n counts from 1 over all entries of the test; it waits until at least n have arrived and
		 * returns the n-th.
		 */
		String next(int n) {
			await(() -> seen.size() >= n);
			return seen.get(n - 1);
		}
	}

	private Recorder boot() {
		standIn.boot();
		Recorder r = new Recorder();
		Galnofen.setCallback(r);
		return r;
	}

	private static JSONObject cargo(int n) throws Exception {
		return new JSONObject().put("n", n);
	}

	private Member created(Recorder r) throws Exception {
		Membership.create(cargo(0));
		// Waiting for one more entry than already seen lets this run at any point in a test; in
		// the link test its second use lands as entry 4.
		assertTrue(r.next(r.seen.size() + 1).matches("create \\S+ \\[\\] \\{\"n\":0\\}"));
		return r.member;
	}

	@Test
	public void createdMemberIsFoundByIdAndFindOrCreateCreatesThenFinds() throws Exception {
		Recorder r = boot();
		Member m = created(r);
		Membership.find(m.getId(), cargo(1));
		assertEquals("find " + m.getId() + " [] {\"n\":1}", r.next(2));

		Identity fb = new Identity("fb1", Identity.Provider.Facebook);
		Membership.findOrCreate(fb, cargo(2));
		String made = r.next(3);
		assertTrue(made, made.matches("create \\S+ \\[Facebook/fb1 \\] \\{\"n\":2\\}"));
		// findOrCreate with an unknown identity creates a new member, distinct from the one made
		// before.
		assertNotEquals(m.getId(), r.member.getId());
		Membership.findOrCreate(fb, cargo(3));
		// A second call with the same identity finds that member: the same string with "create"
		// turned into "find" and cargo 2 into 3.
		assertEquals(made.replace("create", "find").replace("2}", "3}"), r.next(4));

		Membership.find("nosuch", cargo(4));
		assertEquals("find !NOT_FOUND: No member nosuch", r.next(5));
	}

	@Test
	public void identityIsLinkedFoundByAndUnlinkedButNotTakenFromItsMember() throws Exception {
		Recorder r = boot();
		Member m = created(r);
		// The provider is given here as the string "SinaWeibo" but as the enum in the find below;
		// the find succeeding shows both name the same provider.
		Identity weibo = new Identity("1900000001", "SinaWeibo");
		Membership.link(m, weibo, cargo(1));
		assertEquals("link " + m.getId() + " [SinaWeibo/1900000001 ] {\"n\":1}", r.next(2));
		Membership.find(new Identity("1900000001", Identity.Provider.SinaWeibo), cargo(2));
		assertEquals("find " + m.getId() + " [SinaWeibo/1900000001 ] {\"n\":2}", r.next(3));

		Member other = created(r);
		Membership.link(other, weibo, cargo(3));
		// Entry 4 is the second create; linking an identity already owned by m fails with
		// IDENTITY_TAKEN.
		assertTrue(r.next(5).startsWith("link !IDENTITY_TAKEN: "));

		Membership.unlink(m, weibo, cargo(4));
		// The reply lists m's identities after the unlink, which is none.
		assertEquals("unlink " + m.getId() + " [] {\"n\":4}", r.next(6));
		Membership.find(weibo, cargo(5));
		assertTrue(r.next(7).startsWith("find !NOT_FOUND: "));
	}

	@Test
	public void currentMemberIsKeptOverARestartUntilUnset() throws Exception {
		Recorder r = boot();
		Member m = created(r);
		assertTrue(Membership.setCurrentMember(m));
		assertEquals(m.getId(), Membership.getCurrentMember().getId());

		// The current member survives dropping and rebooting the SDK; after unsetting, the second
		// restart finds nothing stored.
		restart();
		assertEquals(m.getId(), Membership.getCurrentMember().getId());
		Membership.unsetCurrentMember();
		assertNull(Membership.getCurrentMember());
		restart();
		assertNull(Membership.getCurrentMember());
	}

	@Test
	public void profileIsSetAndFound() throws Exception {
		Recorder r = boot();
		Member m = created(r);
		MembershipModule module = MembershipModule.getModule();
		module.updateProfile(m.getId(), new Profile(new JSONObject().put("name", "Star")), cargo(1));
		assertEquals("update Star", r.next(2));
		module.findProfile(m.getId(), cargo(2));
		assertEquals("profile Star", r.next(3));
	}

	@Test
	public void expiredCurrentMemberIsReportedAndUnset() throws Exception {
		// Sets sessionExpiry to 1 in the server's membership envars before boot, so the current
		// member expires during the test.
		standIn.server.settings.getJSONObject("envars").getJSONObject("membership").put("sessionExpiry", 1);
		Recorder r = boot();
		Member m = created(r);
		Membership.setCurrentMember(m);
		await(() -> {
			// Advancing the looper clock by 500 ms each round lets a timed expiry fire; a plain
			// idle would not move time forward.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return r.seen.size() == 2;
		});
		assertEquals("expire " + m.getId(), r.seen.get(1));
		// Expiry also clears the current member.
		assertNull(Membership.getCurrentMember());
	}

	/** Drops the booted SDK and boots it afresh (the plugin's storage stays). */
	private void restart() throws Exception {
		// Same reflection as StandInServer.dropGalnofen; the plugin's storage is left in place so
		// boot reads it back.
		Field instance = Galnofen.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		standIn.boot();
	}
}

/*
 * Stand-in for the galnofen server's membership ("hades") methods, part of the server stand-in
 * (GalnofenServer). Members {"id", "expiry", "identities": [{"id", "provider"}]} get generated
 * ids and an expiry of envars.membership.sessionExpiry seconds (none when 0); an identity
 * (provider + provider id) belongs to at most one member; each member has a profile; each
 * install may have a current member. All kept in memory.
 */
package galnofen.server;

import galnofen.server.GalnofenServer.Call;
import galnofen.server.GalnofenServer.Fail;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembershipMethods {
	private final Map<String, JSONObject> members = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
	/** "provider/id" → member id */
	private final Map<String, String> owners = new HashMap<String, String>();
	/** install id → current member id */
	private final Map<String, String> current = new HashMap<String, String>();
	private final GalnofenServer server;

	private MembershipMethods(GalnofenServer server) {
		this.server = server;
	}

	public static void register(GalnofenServer server) {
		MembershipMethods m = new MembershipMethods(server);
		server.methods.put("hadesCreateMember", call -> m.reply(m.create(call.params)));
		server.methods.put("hadesFindMember", m::find);
		server.methods.put("hadesFindOrCreateMember", m::findOrCreate);
		server.methods.put("hadesLinkIdentity", call -> m.relink(call, true));
		server.methods.put("hadesUnlinkIdentity", call -> m.relink(call, false));
		server.methods.put("hadesSetCurrentMember", m::setCurrent);
		server.methods.put("hadesUnsetCurrentMember", m::unsetCurrent);
		server.methods.put("hadesGetProfile", m::getProfile);
		server.methods.put("hadesSetProfile", m::setProfile);
	}

	private JSONObject reply(JSONObject member) throws JSONException {
		return new JSONObject().put("member", member);
	}

	private synchronized JSONObject create(JSONObject params) throws JSONException {
		long seconds = server.settings.getJSONObject("envars").getJSONObject("membership").optLong("sessionExpiry");
		JSONObject member = new JSONObject().put("id", UUID.randomUUID().toString()).put("identities", new JSONArray())
				.put("expiry", seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE);
		members.put(member.getString("id"), member);
		profiles.put(member.getString("id"), params.has("profile") ? params.getJSONObject("profile") : new JSONObject());
		return member;
	}

	/** The member named by params.id, else NOT_FOUND. */
	private synchronized JSONObject member(JSONObject params) throws Exception {
		JSONObject member = members.get(params.optString("id"));
		if (member == null) {
			throw new Fail("NOT_FOUND", "No member " + params.optString("id"));
		}
		return member;
	}

	private static String key(JSONObject identity) {
		return identity.optString("provider") + "/" + identity.optString("id");
	}

	/** By params.id or by params.identity. */
	private synchronized JSONObject find(Call call) throws Exception {
		JSONObject identity = call.params.optJSONObject("identity");
		if (identity == null) {
			return reply(member(call.params));
		}
		String owner = owners.get(key(identity));
		if (owner == null) {
			throw new Fail("NOT_FOUND", "No member with identity " + key(identity));
		}
		return reply(members.get(owner));
	}

	private synchronized JSONObject findOrCreate(Call call) throws Exception {
		JSONObject identity = call.params.getJSONObject("identity");
		String owner = owners.get(key(identity));
		if (owner != null) {
			return reply(members.get(owner)).put("isNew", false);
		}
		JSONObject member = create(call.params);
		link(member, identity);
		return reply(member).put("isNew", true);
	}

	private void link(JSONObject member, JSONObject identity) throws JSONException {
		owners.put(key(identity), member.getString("id"));
		member.getJSONArray("identities").put(new JSONObject().put("id", identity.getString("id"))
				.put("provider", identity.getString("provider")));
	}

	/** Links params.identity to member params.id, or unlinks it. */
	private synchronized JSONObject relink(Call call, boolean link) throws Exception {
		JSONObject member = member(call.params);
		JSONObject identity = call.params.getJSONObject("identity");
		String owner = owners.get(key(identity));
		if (link && owner != null && !owner.equals(member.getString("id"))) {
			throw new Fail("IDENTITY_TAKEN", "Identity " + key(identity) + " belongs to another member");
		} else if (!link && !member.getString("id").equals(owner)) {
			throw new Fail("NOT_LINKED", "Identity " + key(identity) + " is not linked to member " + member.getString("id"));
		} else if (link && owner == null) {
			link(member, identity);
		} else if (!link) {
			owners.remove(key(identity));
			JSONArray identities = member.getJSONArray("identities");
			for (int i = identities.length() - 1; i >= 0; i--) {
				if (key(identities.getJSONObject(i)).equals(key(identity))) {
					identities.remove(i);
				}
			}
		}
		return reply(member);
	}

	private synchronized JSONObject setCurrent(Call call) throws Exception {
		current.put(call.batch.optString("installId"), member(call.params).getString("id"));
		return new JSONObject();
	}

	private synchronized JSONObject unsetCurrent(Call call) {
		current.remove(call.batch.optString("installId"));
		return new JSONObject();
	}

	private synchronized JSONObject getProfile(Call call) throws Exception {
		return new JSONObject().put("profile", profiles.get(member(call.params).getString("id")));
	}

	private synchronized JSONObject setProfile(Call call) throws Exception {
		JSONObject profile = call.params.getJSONObject("profile");
		profiles.put(member(call.params).getString("id"), profile);
		return new JSONObject().put("profile", profile);
	}
}

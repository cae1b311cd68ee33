// Stand-in for Google Play Games' Games: the stand-in's signed-in account, and achievements and
// leaderboard scores kept in memory; their screens are Intents carrying what was kept.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.Map;

public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	/** The stand-in's account. */
	static final String ACCOUNT_NAME = "player@example.com";

	/** Achievements and scores stay kept for the account, as the Games server keeps them. */
	public static void signOut(GoogleApiClient client) {
		// Only logs: the real signOut ends the account's session with the Games service.
		Log.i("Games", "signed out " + ACCOUNT_NAME);
	}

	public static String getCurrentAccountName(GoogleApiClient client) {
		// Ignores the client: the real call throws IllegalStateException when it is not connected.
		return ACCOUNT_NAME;
	}

	private static Intent screen(String action, Map<String, ? extends Number> kept) {
		Bundle bundle = new Bundle();
		synchronized (Games.class) {
			for (Map.Entry<String, ? extends Number> entry : kept.entrySet()) {
				bundle.putLong(entry.getKey(), entry.getValue().longValue());
			}
		}
		return new Intent(action).putExtra("account", ACCOUNT_NAME).putExtra("values", bundle);
	}

	public static final class Achievements {
		/** Steps per achievement id; an unlocked achievement counts one step at least. */
		static final Map<String, Integer> sSteps = new HashMap<String, Integer>();

		public static void unlock(GoogleApiClient client, String id) {
			synchronized (Games.class) {
				Integer steps = sSteps.get(id);
				sSteps.put(id, steps == null ? 1 : Math.max(steps, 1));
			}
		}

		public static void increment(GoogleApiClient client, String id, int numSteps) {
			synchronized (Games.class) {
				Integer steps = sSteps.get(id);
				sSteps.put(id, (steps == null ? 0 : steps) + numSteps);
			}
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return screen("com.google.android.gms.games.VIEW_ACHIEVEMENTS", sSteps);
		}
	}

	public static final class Leaderboards {
		/** Best score per leaderboard id. */
		static final Map<String, Long> sScores = new HashMap<String, Long>();

		public static void submitScore(GoogleApiClient client, String id, long score) {
			synchronized (Games.class) {
				Long best = sScores.get(id);
				sScores.put(id, best == null ? score : Math.max(best, score));
			}
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String id) {
			Map<String, Long> one = new HashMap<String, Long>();
			synchronized (Games.class) {
				if (sScores.containsKey(id)) {
					one.put(id, sScores.get(id));
				}
			}
			return screen("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", one).putExtra("leaderboardId", id);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return screen("com.google.android.gms.games.VIEW_LEADERBOARDS", sScores);
		}
	}
}

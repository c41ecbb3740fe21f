// Stand-in for Google sign-in and Play Games (not rebuilt): scores kept in the "leaderboards" preferences,
// and the signed-in account as the current player.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class Games {
	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
		return new LeaderboardsClient(activity);
	}

	public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
		return new PlayersClient(account);
	}

	public static class LeaderboardsClient {
		private final Activity activity;

		LeaderboardsClient(Activity activity) {
			this.activity = activity;
		}

		public void submitScore(String leaderboardId, long score) {
			// Keeps only the latest score per board, where Play Games keeps each player's best.
			activity.getSharedPreferences("leaderboards", Context.MODE_PRIVATE).edit().putLong(leaderboardId, score).apply();
		}
	}

	public static class PlayersClient {
		private final GoogleSignInAccount account;

		PlayersClient(GoogleSignInAccount account) {
			this.account = account;
		}

		public Task<Player> getCurrentPlayer() {
			return new Task<>(new Player(account.getDisplayName()), null);
		}
	}
}

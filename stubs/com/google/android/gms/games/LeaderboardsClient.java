package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play Games' LeaderboardsClient (not served by Maven Central): scores are logged, and
 * the leaderboard screen, which is not on this device, is asked for by an intent naming the board.
 */
public class LeaderboardsClient
{
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
	private final GoogleSignInAccount m_account;

	LeaderboardsClient(GoogleSignInAccount account)
	{
		m_account = account;
	}

	public void submitScore(String leaderboardId, long score)
	{
		// Only logged under tag Games; Play Games would send the score.
		Log.i("Games", "submitScore " + leaderboardId + " " + score + " by " + m_account);
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId)
	{
		Log.i("Games", "leaderboard intent " + leaderboardId + " for " + m_account);
		return new Task<Intent>(new Intent(ACTION_SHOW_LEADERBOARD).setPackage("com.google.android.gms")
				.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
	}
}

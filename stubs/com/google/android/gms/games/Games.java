package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Google Play Games (not served by Maven Central): the leaderboards of the signed-in account.
 */
public class Games
{
	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account)
	{
		return new LeaderboardsClient(account);
	}
}

package com.cybevel.engine;

import static com.cybevel.engine.EngineHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
	/**
	 * Returns the newest message logged under tag. A tag with no logs makes get(-1) throw.
	 */
	static String lastLog(String tag) {
		return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
	}

	@Test
	public void signsInThenShowsTheLeaderboardAndSubmitsScores() {
		installPlayServices();
		TestGame game = start(TestGame.class).get();
		game.setupGoogleSigninClient();
		GameUtils.handleSystemCmd(8, "");
		IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
		assertEquals(MainActivity.RC_SIGN_IN, signIn.requestCode);
		// A canceled result carries no EXTRA_ACCOUNT, so sign-in fails and no leaderboard request
		// follows.
		shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
		assertNull("no account, no leaderboard", shadowOf(game).getNextStartedActivityForResult());

		GameUtils.handleSystemCmd(8, "");
		signIn = shadowOf(game).getNextStartedActivityForResult();
		// With an account in the result, sign-in succeeds and the leaderboard for board1 is asked
		// for at once.
		shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInClient.EXTRA_ACCOUNT, "ann@example.com"));
		IntentForResult board = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(MainActivity.RC_LEADERBOARD_UI, board.requestCode);
		assertEquals("board1", board.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));

		GameUtils.handleSystemCmd(9, "1200");
		// The score is submitted by the account that just signed in.
		assertEquals("submitScore board1 1200 by ann@example.com", lastLog("Games"));
	}

	@Test
	public void withoutPlayServicesNoSignInStarts() {
		// GoogleApiAvailability reports the services missing unless com.google.android.gms is
		// installed. This test skips installPlayServices, so neither command starts anything.
		TestGame game = start(TestGame.class).get();
		game.setupGoogleSigninClient();
		GameUtils.handleSystemCmd(8, "");
		GameUtils.handleSystemCmd(9, "1200");
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void eventsReachTalkingDataAndFirebase() {
		start(MainActivity.class);
		// The command text splits on ^ into an event name and key-value pairs, here stage=3. Both
		// SDKs must also get a Country parameter.
		GameUtils.handleSystemCmd(10, "level_end^stage^3");
		assertTrue(lastLog("TalkingData").matches("onEvent level_end \\{.*stage=3.*\\}") && lastLog("TalkingData").contains("Country="));
		assertTrue(lastLog("FirebaseAnalytics").matches("logEvent level_end Bundle\\[\\{.*stage=3.*\\}\\]") && lastLog("FirebaseAnalytics").contains("Country="));
		// An event with no parameters still carries Country.
		GameUtils.TrackEvent("shop_open");
		assertTrue(lastLog("TalkingData").startsWith("onEvent shop_open {Country="));
		assertTrue(lastLog("FirebaseAnalytics").startsWith("logEvent shop_open Bundle[{Country="));
	}
}

/*
 * Drives GameUtils under Robolectric in both directions. Numbered system commands must land on the
 * activity's hooks, intents or file work. Calls made on the Java side must reach the engine as the
 * text lines the harness records. Each test starts its own activity through the harness before
 * touching GameUtils, because the commands act on the running activity. The promotion test runs a
 * local HTTP server so that icon downloads can be watched without a network.
 */
package com.cybevel.engine;

import static com.cybevel.engine.EngineHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {
	@Test
	public void systemCommandsReachTheirHooks() {
		TestGame game = start(TestGame.class).get();
		GameUtils.handleSystemCmd(1, "");
		GameUtils.handleSystemCmd(2, "");
		GameUtils.handleSystemCmd(3, "gem_pack");
		GameUtils.handleSystemCmd(5, "2");
		GameUtils.handleSystemCmd(6, "3");
		GameUtils.handleSystemCmd(11, "intro");
		GameUtils.handleSystemCmd(12, "");
		GameUtils.handleSystemCmd(13, "");
		// Code 99 has no hook. The expected list holds exactly eight entries for the eight other
		// codes, so an unknown code must add nothing.
		GameUtils.handleSystemCmd(99, "ignored");
		assertEquals(Arrays.asList("showInterstitialAD", "showRewardVideo", "buyIAPProduct gem_pack", "showBannerAD 2", "hideBannerAD 3",
				"playVideo intro", "checkReloadInterstitialAds", "checkReloadRewardAds"), game.hooks);
		// Opening a link does not finish at once, so the test idles until the started ACTION_VIEW
		// intent carries the exact URL.
		GameUtils.handleSystemCmd(4, "http://example.com/game");
		idleUntil("the url opened", () -> {
			Intent view = shadowOf(game).peekNextStartedActivity();
			return view != null && Intent.ACTION_VIEW.equals(view.getAction()) && "http://example.com/game".equals(view.getDataString());
		});
		GameUtils.handleSystemCmd(7, "");
		assertTrue(game.isFinishing());
	}

	@Test
	public void callsBackReachTheEngine() {
		start(MainActivity.class);
		// A media info with a 1000 ms duration and no preparation delay lets the shadow player
		// prepare at once, so the sound is already playing when checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		AudioEngine.playSoundFromBuffer(new byte[100], 1, 1, false, 1f, false);
		assertTrue(AudioEngine.m_soundMediaPlayers[0].isPlaying());
		// pauseGame must both stop the playing sound and tell the engine. The engine line keeps
		// its trailing space.
		GameUtils.pauseGame();
		assertFalse(AudioEngine.m_soundMediaPlayers[0].isPlaying());
		awaitEngine("PauseGame ");
		GameUtils.onWatchRewardVideoOver("coin", 3);
		awaitEngine("WatchRewardVideoOver coin^3");
		GameUtils.enableShowMoreGame(false);
		awaitEngine("ShowMoreGame NotShow");
		GameUtils.OnBuyProductSucceed("gem_pack");
		awaitEngine("callOnBuyProductSucceed gem_pack");
		GameUtils.setAdStepInfo(2, 5);
		awaitEngine("setAdStep 2 5");
	}

	@Test
	public void promotedGamesReachTheEngineAndMissingIconsAreDownloaded() throws Exception {
		List<String> asked = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back below to build RemoteHost.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/gamedatas/icons/icon_7.sp") ? "icon seven".getBytes() : new byte[0];
			// Only icon_7.sp gets a 200 with its body. Any other path gets a 404 with length -1,
			// which tells HttpServer there is no body. The path is recorded after the exchange
			// closes, so a count of two means both answers went out.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
			asked.add(path);
		});
		server.start();
		try {
			MainActivity activity = start(MainActivity.class).get();
			activity.runFirstFrame();
			// RemoteHost is set after runFirstFrame, so the icon downloads go to the local server.
			ConfigMgr.m_configs.put("RemoteHost", "http://127.0.0.1:" + server.getAddress().getPort());
			GameUtils.setPromotionGameList(new JSONArray("[{GameID:7,GameName:'Seven',Priority:1,URL:'u7'},{GameID:8,GameName:'Eight',Priority:2,URL:'u8'}]"));
			awaitEngine("addGamePromotion 8 Eight 2 u8");
			// The engine's promotions are cleared first, then the games are added in the given
			// order. Only the last three engine lines are compared.
			assertEquals(Arrays.asList("clearAllGamePromotion", "addGamePromotion 7 Seven 1 u7", "addGamePromotion 8 Eight 2 u8"), engine.subList(engine.size() - 3, engine.size()));
			File icons = new File(GameUtils.getDocPath(), "icons");
			// Both requests must be answered before the folder is listed, so icon 8's 404 can no
			// longer add a file. Only the downloaded icon is kept, under the .splocal suffix.
			idleUntil("both icons asked for", () -> asked.size() == 2 && new File(icons, "icon_7.splocal").exists());
			assertEquals("icon seven", new String(Files.readAllBytes(new File(icons, "icon_7.splocal").toPath())));
			assertArrayEquals(new String[] {"icon_7.splocal"}, icons.list());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void docPathAndAssetFiles() throws Exception {
		MainActivity activity = start(MainActivity.class).get();
		String doc = GameUtils.getDocPath();
		assertTrue(doc.startsWith(activity.getFilesDir().getPath()) && doc.contains(activity.getAppShortName()));
		assertArrayEquals(new int[] {5, -1}, GameUtils.getSoundList());
		assertTrue(GameUtils.isAssetFileExist("config.json"));
		assertFalse(GameUtils.isAssetFileExist("nothing.json"));

		// A file already in the sound folder is written first, to show that copySoundToDocPath
		// leaves it as it is.
		File own = new File(doc, "sound/sd_9.sd");
		own.getParentFile().mkdirs();
		Files.write(own.toPath(), "mine".getBytes());
		GameUtils.copySoundToDocPath();
		assertEquals(844, new File(doc, "sound/sd_5.wav").length());
		assertEquals("mine", new String(Files.readAllBytes(own.toPath())));
		GameUtils.deleteRecursive(new File(doc, "sound"));
		assertFalse(new File(doc, "sound").exists());

		// With storage unmounted, genCustomUDID writes nothing. Once storage is mounted, it writes
		// the device id to this file.
		File udid = new File(Environment.getExternalStorageDirectory(), "boatgame/global.dat");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		GameUtils.genCustomUDID();
		assertFalse(udid.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameUtils.genCustomUDID();
		String id = activity.getUniqueDeviceID();
		assertEquals(id, new String(Files.readAllBytes(udid.toPath())));
		// Clearing the id and generating again must give back the same id.
		activity.m_uniqueDeviceID = "";
		GameUtils.genCustomUDID();
		assertEquals(id, activity.getUniqueDeviceID());
	}
}

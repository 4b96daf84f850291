/*
 * Lets Robolectric tests run without the native library: each shadow class replaces static methods
 * of GameUtils, AudioEngine, GL2JNILib or MainActivity with code that appends a readable line to
 * the shared engine list. start clears that list, resets the mute flags and builds an activity
 * through its full setup. idleUntil and awaitEngine then poll for results that arrive from other
 * threads. TestGame plays the part of a game, reporting its key and sound choices from statics and
 * logging its hooks.
 */
package com.cybevel.engine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import com.cybevel.engine.util.Inventory;
import com.cybevel.engine.util.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: the recording shadows of the native engine's methods (registered in robolectric.properties),
 * a game subclass that records its hooks, and the start as the device runs it.
 */
public class EngineHarness {
	/** What reached the native engine, in order. */
	static final List<String> engine = Collections.synchronizedList(new ArrayList<String>());

	static void record(String call) {
		engine.add(call);
	}

	static <T extends MainActivity> ActivityController<T> start(Class<T> activity) {
		engine.clear();
		// The static mute flags are reset so each test begins unmuted whatever an earlier one
		// left.
		AudioEngine.m_isMute = AudioEngine.m_isMuteSoundEffect = false;
		// setup takes the activity from create through resume and visible, as a launch on a device
		// does.
		return Robolectric.buildActivity(activity).setup();
	}

	static void idleUntil(String what, BooleanSupplier done) {
		// Polls for up to 10 seconds, sleeping 10 ms between checks so billing and download
		// threads can run; an interrupt ends the wait as a failure.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		// The failure lists every engine call recorded so far.
		fail("never happened: " + what + "; the engine got " + engine);
	}

	static void awaitEngine(String call) {
		idleUntil(call, () -> engine.contains(call));
	}

	/**
	 * Makes Play services appear installed to the shadow package manager.
	 */
	static void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	/** A game: its hooks as a game overrides them. */
	public static class TestGame extends MainActivity {
		/**
		 * Static so a test can set them before start builds the activity that reads them.
		 */
		static String publicKey = "";
		static boolean soundPool = false;
		final List<String> hooks = Collections.synchronizedList(new ArrayList<String>());
		Purchase bought;

		@Override public String getIABPublicKey() { return publicKey; }
		@Override public boolean isEnableSoundPool() { return soundPool; }
		/**
		 * Only id 4 is a sound effect, which the mute test relies on.
		 */
		@Override public boolean isSoundFx(int id) { return id == 4; }
		@Override public String getLeaderboardID() { return "board1"; }
		@Override public void showInterstitialAD() { hooks.add("showInterstitialAD"); }
		@Override public void showRewardVideo() { hooks.add("showRewardVideo"); }
		@Override public void showBannerAD(int pos) { hooks.add("showBannerAD " + pos); }
		@Override public void hideBannerAD(int pos) { hooks.add("hideBannerAD " + pos); }
		@Override public void playVideo(String file) { hooks.add("playVideo " + file); }
		@Override public void checkReloadInterstitialAds() { hooks.add("checkReloadInterstitialAds"); }
		@Override public void checkReloadRewardAds() { hooks.add("checkReloadRewardAds"); }
		@Override public void onGetIABInventory(Inventory inventory) { hooks.add("inventory " + inventory.getAllPurchases().size()); }

		@Override public void buyIAPProduct(String id) {
			hooks.add("buyIAPProduct " + id);
			super.buyIAPProduct(id);
		}

		@Override public void onBuyIABProductSuccess(Purchase purchase) {
			bought = purchase;
			hooks.add("bought " + purchase.getSku());
		}
	}

	@Implements(GameUtils.class)
	public static class GameNatives {
		@Implementation protected static void initJNI() { record("GameUtils.initJNI"); }
		@Implementation protected static void callOnBuyProductSucceed(String sku) { record("callOnBuyProductSucceed " + sku); }
		/**
		 * System commands are recorded as the command and its arguments, with no prefix.
		 */
		@Implementation protected static void callSystemCommand(String cmd, String args) { record(cmd + " " + args); }
		@Implementation protected static void setAdStep(int initStep, int step) { record("setAdStep " + initStep + " " + step); }
		@Implementation protected static void clearAllGamePromotion() { record("clearAllGamePromotion"); }

		@Implementation
		protected static void addGamePromotion(int gameID, String gameName, int priority, String moreInfo) {
			record("addGamePromotion " + gameID + " " + gameName + " " + priority + " " + moreInfo);
		}
	}

	@Implements(AudioEngine.class)
	public static class AudioNatives {
		@Implementation protected static void initJNI() { record("AudioEngine.initJNI"); }
		@Implementation protected static void onAudioOver(int handle) { record("onAudioOver " + handle); }
	}

	@Implements(GL2JNILib.class)
	public static class GlNatives {
		@Implementation protected static void stateChanged(boolean paused) { record("stateChanged " + paused); }

		@Implementation
		protected static void touchEvent(int action, int x, int y, int pointerId) {
			// Digits and spaces are stripped from the thread name, so a name such as GLThread 12
			// is recorded as GLThread and tests can match it.
			record("touchEvent " + action + " " + x + " " + y + " " + pointerId + " on " + Thread.currentThread().getName().replaceAll("[0-9 ]", ""));
		}
	}

	@Implements(MainActivity.class)
	public static class MainNatives extends ShadowActivity {
		@Implementation
		protected static void setAssetManager(AssetManager assetMgr, String docPath, String lang) {
			record("setAssetManager " + docPath + " " + lang);
		}
	}
}

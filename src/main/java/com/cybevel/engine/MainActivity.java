/*
 * Base Android activity that hosts a native game engine: it loads the native library when the
 * class is initialised, builds the root layout in onCreate and exposes many callbacks that native
 * code invokes, most of which are empty defaults or placeholders for a subclass. A static
 * m_instance lets helper classes reach the live activity; onCreate sets it first, and releaseData
 * clears it during onDestroy. Billing runs through IabHelper: startIAB sets it up and later
 * queries inventory, and purchase and consume results come back through listener fields that
 * forward successes to overridable hooks. Google sign-in stores what to do after the sign-in
 * screen, and onActivityResult picks that up. Lifecycle callbacks pause and resume the GL view,
 * audio and GameUtils.
 */
package com.cybevel.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cybevel.engine.util.IabHelper;
import com.cybevel.engine.util.IabResult;
import com.cybevel.engine.util.Inventory;
import com.cybevel.engine.util.Purchase;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.security.MessageDigest;
import java.util.Locale;

public class MainActivity extends Activity
{
	//to Override
	public String getIABPublicKey()
	{
		// Logs an error and returns no key; startIAB passes whatever this returns straight into
		// the IabHelper constructor, so a subclass must supply the key before billing is started.
		DebugUtil.TraceError("IAB", "MainActivity.getIABPublicKey, should override in CustomMainActivity");
		return "";
	}
	
	//to Override, called by Cpp, and is there, to make sure Cpp code does not crash
	public void showInterstitialAD()
	{}
	
	//to Override, called by Cpp, and is there, to make sure Cpp code does not crash
	public void showRewardVideo()
	{
		DebugUtil.LogDebug("RewardVideo", "should not come here, override this in customMainActivity");
	}
	
	//to Override, called by Cpp, and is there, to make sure Cpp code does not crash
	public void checkReloadInterstitialAds()
	{}
	
	//to Override, called by Cpp, and is there, to make sure Cpp code does not crash
	public void checkReloadRewardAds()
	{}
	
	//to Override, called by Cpp, and is there, to make sure Cpp code does not crash
	public void showAdmobRewardVideo()
	{}
	
	//to Override, called by Cpp, and is there, to make sure Cpp code does not crash
	public void showBannerAD(int pos)
	{}
	
	//to Override, called by Cpp, and is there, to make sure Cpp code does not crash
	public void hideBannerAD(int pos)
	{}
	
	//to Override, called by Cpp, if there is no Leaderboard, do nothing.
	//if there is Leaderboard, should return the id of the leaderboard
	public String getLeaderboardID()
	{
		// updateLeaderboardScore and showLeaderBoardUI both pass this value to the Play Games
		// leaderboards client, so the base value reaches those calls unless a subclass overrides
		// it.
		DebugUtil.TraceError("IAB", "MainActivity.getLeaderboardID, should override in CustomMainActivity");
		return "";
	}
	
	//to Override, called by Cpp, return the short name of the ipa or apk package
	public String getAppShortName()
	{
		return "should override in CustomMainActivity";
	}
	
	//to Override, called by Cpp, tip like: Choose broswer to download file from below link
	public String getChooseBroswerTip()
	{
		return "should override in CustomMainActivity";
	}
	
	//Called by cpp, just to make sure cpp code does not crash
	public boolean isWifiConnected()
	{
		return false;
	}
	
	//Called by cpp, just to make sure cpp code does not crash
	//Use SoundPool or MediaPlayer.
	public boolean isEnableSoundPool()
	{
		return false;
	}
	
	//to Override, called by Cpp
	public boolean isMusic(int id)
	{
		return true;
	}
	
	//to Override, called by Cpp
	public boolean isSoundFx(int id)
	{
		return true;
	}
	
	//Called by cpp, just to make sure cpp code does not crash
	//If is playing a video, disable other in-game sound?
	public boolean isPlayingVideo()
	{
		return false;
	}

	/**
	 * Implemented in the native library loaded by the static block below; runFirstFrame calls it
	 * with the asset manager, the document path from GameUtils and the lowercased language code,
	 * in that order.
	 */
	private native static void setAssetManager(AssetManager assetMgr, String docPath, String lang);

	public GL2JNIView getGLView()
	{
		return m_glView;
	}

	public static MainActivity getInstance()
	{
		return m_instance;
	}

	static
	{
		// Runs once when the class is initialised, so the native library is loaded before any
		// native method of this class can be called.
		System.loadLibrary("Cocos");
	}

	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that first
	 * initialises MainActivity; handleMessage adds nothing to the default behaviour.
	 */
	public static Handler gameHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}
	};

	/**
	 * Set at the start of onCreate and cleared in releaseData, so getInstance returns null before
	 * creation and after onDestroy; showInputBox, setupGoogleSigninClient and GetGAIDTask all
	 * reach the activity through it.
	 */
	public static MainActivity m_instance = null;

	public GoogleSignInClient m_googleSignInClient;
	/**
	 * Request codes that onActivityResult uses to tell the sign-in result apart from other
	 * results.
	 */
	protected static final int RC_SIGN_IN = 9001;
	protected static final int RC_LEADERBOARD_UI = 9004;
	/**
	 * Written only by startGoogleSignInIntent and read by onGoogleConnected; -1 means no score is
	 * waiting. Neither field is reset after use, so the stored action applies to any later
	 * successful sign-in until the next startGoogleSignInIntent call.
	 */
	private boolean m_showLeaderboradAfterSignin = false;
	private int m_updateScoreAfterSignin = -1;

	// lowercase hex MD5 of the string, each char truncated to one byte; returns the input if MD5 is unavailable
	public static String MD5(String text)
	{
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			return text;
		}
		// A null text throws NullPointerException here. The cast keeps only the low eight bits of
		// each char, so 'A' (0x41) and a char of 0x141 produce the same byte.
		char[] chars = text.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		byte[] digest = md.digest(bytes);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Masking turns the signed byte into 0..255, for example -1 into 255, and the padding
			// below makes a byte of 0x0a print as "0a" rather than "a", so the digest is always 32
			// hex characters.
			int value = digest[i] & 0xff;
			if (value < 16) {
				buffer.append("0");
			}
			buffer.append(Integer.toHexString(value));
		}
		return buffer.toString().toLowerCase();
	}

	/////////////////////// Billing code begin ////////////////////////////////////////////////////
	public IabHelper m_iabHelper = null;

	IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugUtil.LogDebug("IAB", "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// onDestroy sets m_iabHelper to null, so a result that arrives after destruction is
			// dropped here.
			if (m_iabHelper == null) {
				return;
			}

			if (result.isSuccess()) {
				DebugUtil.LogDebug("IAB", "Consume success");
			} else {
				DebugUtil.TraceError("IAB", "Error while consuming: " + result);
			}
		}
	};

	/**
	 * Receives the inventory query started in startIAB and forwards only a successful result to
	 * onGetIABInventory; a failure is just logged.
	 */
	IabHelper.QueryInventoryFinishedListener m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				DebugUtil.TraceError("IAB", "Error query inventory: " + result);
			} else {
				DebugUtil.LogDebug("IAB", "query inventory success");
				onGetIABInventory(inventory);
			}
		}
	};

	/**
	 * Hook for a subclass; the base only logs an error.
	 */
	public void onGetIABInventory(Inventory inventory)
	{
		DebugUtil.TraceError("IAB", "MainActivity:onGetIABInventory should override this function");
	}

	IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			DebugUtil.LogDebug("IAB", "Purchase finished: " + result + ", purchase: " + purchase);

			if (m_iabHelper == null) {
				return;
			}

			// Checks run in order: helper still alive, billing success, then
			// verifyDeveloperPayload; only a purchase that passes all three reaches
			// onBuyIABProductSuccess.
			if (result.isFailure()) {
				DebugUtil.TraceError("IAB", "Error purchasing: " + result);
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				DebugUtil.TraceError("IAB", "Error purchasing. Authenticity verification failed.");
				return;
			}

			DebugUtil.LogDebug("IAB", "Purchase successful.");
			onBuyIABProductSuccess(purchase);
		}
	};

	boolean verifyDeveloperPayload(Purchase p){
		return true;
	}

	/**
	 * Hook for a subclass; nothing here consumes the purchase, so consumePurchaseProduct must be
	 * called separately for it to be consumed.
	 */
	public void onBuyIABProductSuccess(Purchase purchase)
	{
		DebugUtil.TraceError("IAB", "MainActivity:onBuyIABProductSuccess should override this function");
	}

	/////////////////////// Billing code end ////////////////////////////////////////////


	public FirebaseAnalytics mFirebaseAnalytics;
	// get unique deviceID
	public String m_uniqueDeviceID = "";
	/**
	 * Filled in asynchronously by GetGAIDTask.onPostExecute; it stays empty until then and also
	 * when ad tracking is limited or the lookup fails.
	 */
	public String m_IDFA = "";

	/**
	 * Lifecycle methods skip GL view work while this is null.
	 */
	public GL2JNIView m_glView = null;

	public CustomRelativeLayout m_gameLayout = null;

	// code for start input
	private EditText m_inputEditText = null;

	private void dumpIntentExtras(Intent intent)
	{
		DebugUtil.LogDebug("MainActivity", "dumpIntentExtras:" + intent.toString());
		// Logs each extra as key, value and the value's class name; an intent without extras logs
		// only its own description.
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			for (String key : extras.keySet())
			{
				Object value = extras.get(key);
				DebugUtil.LogDebug("MainActivity", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		DebugUtil.LogDebug("GSM", "onActivityResult:" + requestCode);
		// Every activity result is offered to the billing helper, whatever the request code, and
		// the sign-in check below runs independently afterwards.
		if (m_iabHelper != null)
		{
			m_iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			DebugUtil.LogDebug("GSM", "handle RC_SIGN_IN");
			if (result.isSuccess())
			{
				// Success hands off to onGoogleConnected, which runs whatever action
				// startGoogleSignInIntent stored; failure only logs the status code and its name.
				onGoogleConnected(result.getSignInAccount(), data);
			}
			else
			{
				DebugUtil.TraceError("Login","login to google failed" + result.getStatus().getStatusCode() + GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
			}
		}

	}

	/**
	 * hide input-text
	 */
	public void hideInputBox()
	{
		if (m_inputEditText != null)
		{
			// The view is only hidden, not removed, so showInputBox can show the same EditText
			// again.
			m_inputEditText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * show a input box for user to edit
	 *
	 * @param text
	 */
	public void showInputBox(String text)
	{
		DebugUtil.LogDebug("Input","showInputBox " + text);
		// The EditText is created and added to the game layout only on the first call; later calls
		// re-show it. Adding it goes through getInstance, so this needs a live activity.
		if (m_inputEditText == null) {
			m_inputEditText = new EditText(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			m_inputEditText.setLayoutParams(lp);
			m_inputEditText.setWidth(3000);
			m_inputEditText.setMaxLines(1);
			getInstance().getGameLayout().addView(m_inputEditText);
		} else {
			m_inputEditText.setVisibility(View.VISIBLE);
		}
		m_inputEditText.setCursorVisible(true);
		m_inputEditText.bringToFront();
		m_inputEditText.setText(text);

		//force keyboard show up
		//requestFocus has to be called when the view is visible, delay 50 ms to be sure view is visible.
		m_inputEditText.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				m_inputEditText.requestFocus();
				m_inputEditText.setSelection(m_inputEditText.getText().length());
			}
		}, 50);

		// Set again on every call, replacing the previous listener.
		m_inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId,
			                              KeyEvent event)
			{
				// Only the Done action sends the text to GameUtils.onInputBoxDone and hides the
				// box; other actions are ignored.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					DebugUtil.LogDebug("Input","OnKeyboardDone:" + m_inputEditText.getText().toString());
					GameUtils.onInputBoxDone(m_inputEditText.getText().toString());
					m_inputEditText.setVisibility(View.INVISIBLE);
				}
				// Returning false leaves the event unconsumed, so default handling of the action
				// still runs.
				return false;
			}

		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so any code run during creation can already reach the
		// activity through getInstance.
		m_instance = this;
		super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		m_gameLayout = new CustomRelativeLayout(this);
		setContentView(m_gameLayout);
		// Must follow setContentView, because initUtils sets the background colour on
		// m_gameLayout, which is null until the line above creates it.
		postCreate();
	}

	public void setupGoogleSigninClient()
	{
		// Without Play services the client stays null, and startGoogleSignInIntent and
		// googleSignInSilently then return at once.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS)
		{
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestEmail().build();
			m_googleSignInClient = GoogleSignIn.getClient(this, gso);
		}
	}

	public void startIAB()
	{
		DebugUtil.LogDebug("IAB", "startIAB ");
		// The helper is stored before setup finishes, so buyIAPProduct and consumePurchaseProduct
		// already pass their null check while setup is still running.
		m_iabHelper = new IabHelper(this, getIABPublicKey());
		m_iabHelper.enableDebugLogging(true);

		// 非同步動作
		m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					DebugUtil.LogDebug("IAB", "Problem setting up In-app Billing:" + result.getMessage());
				}
				else {
					DebugUtil.LogDebug("IAB", "set up In-app Billing success:" + result.getMessage());
					Runnable queryRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								//非同步動作
								m_iabHelper.queryInventoryAsync(m_gotInventoryListener);
							}
							catch (Exception e)
							{
								DebugUtil.TraceError("IAB", "queryInventoryAsync exception");
							}
						}
					};
					// The Handler binds to the looper of the thread running the setup callback,
					// and the inventory query fires 16000 ms after setup succeeds, so
					// onGetIABInventory is not called before then.
					Handler h = new Handler();
					h.postDelayed(queryRunnable, 16000);
				}

			}
		});
	}

	public void buyIAPProduct(String id)
	{
		DebugUtil.LogDebug("IAB", "buyIAPProduct " + id);
		// Returns silently if startIAB was never called or onDestroy has disposed the helper.
		if (m_iabHelper == null)
		{
			return;
		}

		try {
			//空字串
			m_iabHelper.launchPurchaseFlow(this, id, 101, m_purchaseFinishedListener, "");
		}
		catch (Exception e) {
			DebugUtil.TraceError("IAB", "launchPurchaseFlow exception.");
		}
	}

	public void consumePurchaseProduct(Purchase p)
	{
		DebugUtil.LogDebug("IAB", "consumePurchaseProduct " + p.getSku());
		if (m_iabHelper == null)
		{
			return;
		}

		try {
			//非同步的動作
			m_iabHelper.consumeAsync(p, m_consumeFinishedListener);
		}
		catch (Exception e) {
			DebugUtil.TraceError("IAB", "consumeAsync exception.");
		}
	}

	public void startGoogleSignInIntent(boolean showLeaderboard, int autoUpdateScore)
	{
		if (m_googleSignInClient == null)
		{
			return;
		}
		try
		{
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS)
			{
				DebugUtil.LogDebug("MainActivity", "startGoogleSignInIntent " + showLeaderboard + ",score:" + autoUpdateScore);
				Intent signInIntent = m_googleSignInClient.getSignInIntent();
				// The pending action is stored only when the sign-in intent is actually launched;
				// with no client or no Play services the previous values stay as they were.
				m_showLeaderboradAfterSignin = showLeaderboard;
				m_updateScoreAfterSignin = autoUpdateScore;
				DebugUtil.LogDebug("MainActivity", "aftet startGoogleSignInIntent " + m_showLeaderboradAfterSignin + ",score:" + m_updateScoreAfterSignin);
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		}
		catch (Exception e)
		{
			DebugUtil.LogDebug("GMS","startGoogleSignInIntent:" + e.toString());
		}
	}

	public boolean isGoogleSignedIn()
	{
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS)
		{
			// Based on the last account cached on the device, so no network call is made; without
			// Play services this always reports false.
			return (GoogleSignIn.getLastSignedInAccount(this) != null);
		}
		else
		{
			return false;
		}
	}

	public void googleSignInSilently()
	{
		if (m_googleSignInClient == null)
		{
			return;
		}
		try
		{
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS)
			{
				DebugUtil.LogDebug("MainActivity", "googleSignInSilently ");
				// The listener is scoped to this activity. Its result is only logged and
				// onGoogleConnected is not called, so a pending leaderboard action is not run by a
				// silent sign-in.
				m_googleSignInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>()
				{
					@Override
					public void onComplete(@NonNull Task<GoogleSignInAccount> task)
					{
						DebugUtil.LogDebug("GSM", "login to google onComplete");
						if (task.isSuccessful())
						{
							DebugUtil.LogDebug("GSM", "login to google success");

						}
						else
						{
							DebugUtil.LogDebug("GSM", "login to google failed");
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			DebugUtil.LogDebug("GMS","googleSignInSilently:" + e.toString());
		}
	}

	public void onGoogleConnected(GoogleSignInAccount account, Intent data)
	{
		DebugUtil.LogDebug("Leaderboard", "onGoogleConnected, showLeaderboard:" + m_showLeaderboradAfterSignin +",score:" +  m_updateScoreAfterSignin);

		// Showing the UI takes precedence: after startGoogleSignInIntent(true, 500) only the
		// leaderboard opens and the score of 500 is not submitted; after
		// startGoogleSignInIntent(false, 500) the score is submitted.
		if (m_showLeaderboradAfterSignin)
		{
			showLeaderBoardUI();
		}
		else if (m_updateScoreAfterSignin != -1)
		{
			updateLeaderboardScore(m_updateScoreAfterSignin);
		}
	}
	public void updateLeaderboardScore(int score)
	{
		try
		{
			DebugUtil.LogDebug("Leaderboard", "updateLeaderBoardScore " + score);
			// Uses the last signed-in account, and any exception from building the client or
			// submitting is logged and dropped; the returned task gets no listener.
			Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).submitScore(getLeaderboardID(), score);
		}
		catch (Exception e)
		{
			DebugUtil.LogDebug("LeaderBoard ", "Error:" + e.toString());
		}
	}

	public void showLeaderBoardUI()
	{
		DebugUtil.LogDebug("Leaderboard", "showLeaderBoardUI ");
		// Unlike updateLeaderboardScore, this call is not wrapped in a try, and only a successful
		// task gets a listener, so a failure to fetch the intent goes unreported.
		Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).getLeaderboardIntent(getLeaderboardID()).addOnSuccessListener(new OnSuccessListener<Intent>()
		{
			@Override
			public void onSuccess(Intent intent)
			{
				DebugUtil.LogDebug("Leaderboard", "showLeaderBorad Success");
				// The intent arrives asynchronously, so the activity may be closing by then; no
				// screen is launched in that case.
				if (!isFinishing())
				{
					try
					{
						startActivityForResult(intent, RC_LEADERBOARD_UI);
					}
					catch (Exception e)
					{
						// Do nothing.
					}
				}
			}
		});
	}

	public void startTalkingData()
	{
		DebugUtil.LogDebug("LIFE","startTalkingData");
		// The app ID comes from ConfigMgr, which postCreate loads during onCreate.
		TalkingDataGA.init(this, ConfigMgr.getConfig("TalingDataAppID"), "play.google.com");
	}

	public void talkingDataSetAccount()
	{
		// Uses the analytics SDK's own device ID as the account; runFirstFrame calls this right
		// after startTalkingData.
		TDGAAccount.setAccount(TalkingDataGA.getDeviceId(this));
	}

	public int getDeviceWidthInDP()
	{
		WindowManager windowManager = getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		int deviceWidth = dm.widthPixels;
		int deviceHeight = dm.heightPixels;
		float density = dm.density;
		// Pixels are divided by density and truncated: 1080 px at density 2.625 gives 411.43,
		// returned as 411. The height is computed only for the log line.
		int dpWidth = (int)(deviceWidth / density);
		int dpHeight = (int)(deviceHeight / density);

		DebugUtil.LogDebug("Device", "device wd:" + dm.widthPixels +",device ht:" + dm.heightPixels + ",dpwidth:" + dpWidth + ",dpHeight:" + dpHeight);
		return dpWidth;
	}

	private class GetGAIDTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... strings)
		{
			// Runs on a background thread. The result is an empty string when Play services are
			// missing, ad tracking is limited or the lookup fails.
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS)
			{
				String ret;
				AdvertisingIdClient.Info adInfo = null;

				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.getInstance().getApplicationContext());
					if (adInfo.isLimitAdTrackingEnabled())
					{
						return "";
					}
				} catch (Exception e) {
					// Unrecoverable error connecting to Google Play services (e.g.,
					// the old version of the service doesn't support getting AdvertisingId).
					e.printStackTrace();
				}

				try
				{
					// If getAdvertisingIdInfo threw above, adInfo is still null and this call
					// throws, so the catch turns that case into an empty result too.
					ret = adInfo.getId();
				}
				catch (Exception e)
				{
					ret = "";
					DebugUtil.TraceError("LIFE", "get idfa error");
				}

				return ret;
			}
			else
			{
				DebugUtil.TraceError("LIFE","google service not avaliable");
				return "";
			}
		}

		@Override
		protected void onPostExecute(String IDFA)
		{
			// Runs on the main thread and writes the result into the activity reached through
			// getInstance.
			MainActivity.getInstance().m_IDFA = IDFA;
			DebugUtil.LogDebug("IDFA", "id is:" + IDFA);
		}
	}

	public String getUniqueDeviceID()
	{
		return m_uniqueDeviceID;
	}

	public String getIDFA()
	{
		return m_IDFA;
	}

	public String getCurrentLanguage()
	{
		String language = Locale.getDefault().getLanguage();
		DebugUtil.TraceError("FUCK","fuck lang " + language);
		// 統一小寫
		return language.toLowerCase();
	}

	public void runFirstFrame() {

		//to make sure the icons exists.
		GameUtils.addDocPathDir("icons");

		try
		{
			// The advertising ID lookup is skipped when the device version equals API level 23,
			// and any exception from starting the task is ignored.
			if (GameUtils.getDeviceVersion() != Build.VERSION_CODES.M)
			{
				//Async
				(new GetGAIDTask()).execute();
			}
		}

		catch (Exception e)
		{
		}

		// The native engine gets the asset manager, document path and language before
		// GameUtils.checkNewBuild and the analytics setup run.
		setAssetManager(getAssets(), GameUtils.getDocPath(),getCurrentLanguage());
		DebugUtil.LogDebug("IO", "setAssetManager over");

		GameUtils.checkNewBuild();

		startTalkingData();
		talkingDataSetAccount();
	}

	public void postCreate()
	{
		// The utilities are initialised before the config is loaded.
		initUtils();

		// load config
		ConfigMgr.loadConfig();

	}

	private void initUtils()
	{
		GameUtils.init();
		AudioEngine.init();
		GL2JNILib.createView();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		enableHardwareAcceleration();

		// 設定預設的背景色為黑色
		m_gameLayout.setBackgroundColor(Color.BLACK);
	}

	private void enableHardwareAcceleration()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int mFlagHardwareAcceleratedInt = -1;
			try {
				// Reads the flag through reflection; if the field is missing the value stays -1
				// and no window flag is set.
				mFlagHardwareAcceleratedInt = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED").getInt(null);
			} catch (Exception e)
			{
				DebugUtil.TraceError("MainActivity", "enableHardwareAcceleration exception");
			}

			if (mFlagHardwareAcceleratedInt != -1) {
				getWindow().setFlags(mFlagHardwareAcceleratedInt, mFlagHardwareAcceleratedInt);
			}
		}
	}

	public CustomRelativeLayout getGameLayout()
	{
		return m_gameLayout;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onStart()
	{
		// GameUtils.onResume is paired with GameUtils.onPause in onStop and is skipped until a GL
		// view exists.
		if (m_glView != null)
		{
			GameUtils.onResume();
		}
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		DebugUtil.LogDebug("TFF", "onResume");
		super.onResume();
		// Resumes the GL view if there is one, then restarts all sounds paused in onPause.
		doEnterForeground();
		AudioEngine.resumeAllSounds();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Regaining window focus resumes the GL view again, so after a normal resume
		// m_glView.onResume can run twice.
		if (m_glView != null && hasFocus) {
			doEnterForeground();
		}
	}

	private void doEnterForeground() {
		if (m_glView != null) {
			m_glView.onResume();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Runs before super.onDestroy. It clears m_instance, so getInstance returns null for
		// everything after this point.
		releaseData();

		super.onDestroy();

		if (m_iabHelper != null)
		{
			try
			{
				// Disposed after releaseData and then nulled, so later billing listener callbacks
				// see a null helper and return early.
				m_iabHelper.dispose();
			}
			catch (Exception e)
			{
				DebugUtil.TraceError("IAB", "dispose exception.");
			}
			m_iabHelper = null;
		}


		try
		{
			// Called last, after audio, views and billing have been released.
			GameUtils.killSelf();
		}
		catch (Exception e)
		{
			DebugUtil.TraceError("MainActivity", "killSelf exception");
		}
	}

	private void releaseData()
	{
		// clear audio data
		try
		{
			AudioEngine.purge();
		}
		catch (Exception e)
		{
			DebugUtil.TraceError("MainActivity", "AudioEngine.purge exception");
		}

		try
		{
			GameUtils.purge();
		}
		catch (Exception e)
		{
			DebugUtil.TraceError("MainActivity", "GameUtils.purge exception");
		}
		m_instance = null;
		m_glView = null;
		m_gameLayout = null;

		try
		{
			// The first child of the decor view is the window's content root; its drawing cache is
			// cleared and all its children are removed.
			ViewGroup rootView = (ViewGroup) ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
			rootView.destroyDrawingCache();
			rootView.removeAllViews();
		}
		catch (Exception e)
		{
			DebugUtil.TraceError("MainActivity", "releaseData rootView exception");
		}
		// Only a hint to the runtime; collection is not guaranteed.
		System.gc();
	}

	@Override
	protected void onPause()
	{
		DebugUtil.LogDebug("TFF","onPause");
		// Sounds and the GL view are paused before super.onPause, and only once a GL view exists;
		// each step catches its own exception so one failure does not skip the other.
		if (m_glView != null)
		{
			try
			{
				AudioEngine.pauseAllSounds();
			}
			catch (Exception e)
			{
				DebugUtil.TraceError("MainActivity", "pause exception");
			}
			try
			{
				m_glView.onPause();
			}
			catch (Exception e)
			{
				DebugUtil.TraceError("MainActivity", "m_glView.onPause exception");
			}
		}
		super.onPause();
	}

	@Override
	public void onStop()
	{
		try
		{
			// Paired with GameUtils.onResume in onStart; an exception is logged so super.onStop
			// still runs.
			GameUtils.onPause();
		}
		catch (Exception e)
		{
			DebugUtil.TraceError("MainActivity","onStop exception");
		}

		super.onStop();
	}

	public void playVideo(String file)
	{
		// Base implementation only logs an error; playback must come from a subclass.
		DebugUtil.TraceError("Video","should not come here");
	}

	/**
	 * onBackPressed
	 */
	public void doHandleBackPressed()
	{
		// Calls Activity's own back handling directly, so any override of onBackPressed in a
		// subclass is not run by this call.
		super.onBackPressed();
	}
}

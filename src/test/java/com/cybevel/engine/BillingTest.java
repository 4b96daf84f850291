/*
 * Robolectric tests of in-app billing through the game's hooks, with BillingServiceStandIn bound
 * in place of Play's billing service. The first test registers that service for the bind intent.
 * It steps a purchase through no payment, payment signed with another key, payment signed with the
 * game's key, consumption, and a restart of billing. The second test leaves the service
 * unregistered and checks that nothing is bought and no purchase screen starts.
 */
package com.cybevel.engine;

import static com.cybevel.engine.EngineHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call makes a new 1024-bit RSA pair, so a second call gives a key the game does not
		// hold.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** The device's purchase screen: it answers with the extras of the intent it was started with. */
	static void answerPurchaseScreen(TestGame game) {
		// The started activity's intent comes back as the result data, so its extras become the
		// purchase response that handleActivityResult reads.
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the purchase screen started", screen);
		shadowOf(game).callOnActivityResult(101, Activity.RESULT_OK, screen);
	}

	static int owned(BillingServiceStandIn store) {
		return store.getPurchases("com.cybevel.engine").getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST).size();
	}

	@Test
	public void buysOnlyWhatIsPaidAndSignedWithTheGamesKey() throws Exception {
		KeyPair keys = keys();
		// Read by TestGame's getIABPublicKey; NO_WRAP keeps the encoded key on one line.
		TestGame.publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		Application app = RuntimeEnvironment.getApplication();
		BillingServiceStandIn store = new BillingServiceStandIn(app);
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.android.vending";
		service.serviceInfo.name = "BillingService";
		// The resolve info and the bind target both name the vending package, so the helper's
		// service query finds a match and its bind returns the store.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), store);
		TestGame game = start(TestGame.class).get();
		try {
			game.startIAB();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			// The inventory is queried on a background thread, so this polls until the game
			// reports an empty one.
			idleUntil("the inventory", () -> game.hooks.contains("inventory 0"));

			game.buyIAPProduct("gem_pack");
			answerPurchaseScreen(game);
			assertNull("unpaid", game.bought);

			store.payWith(keys().getPrivate());
			game.buyIAPProduct("gem_pack");
			answerPurchaseScreen(game);
			assertNull("signed with another key", game.bought);

			store.payWith(keys.getPrivate());
			game.buyIAPProduct("gem_pack");
			answerPurchaseScreen(game);
			assertEquals("gem_pack", game.bought.getSku());
			// The store now lists two purchases; consuming the one just bought brings that to one.
			assertEquals(2, owned(store));
			game.consumePurchaseProduct(game.bought);
			idleUntil("the purchase consumed", () -> owned(store) == 1);

			TestGame.publicKey = "";
			game.startIAB();
			shadowOf(Looper.getMainLooper()).idle();
			game.bought = null;
			game.buyIAPProduct("gem_pack");
			answerPurchaseScreen(game);
			assertNull("no key, no purchase", game.bought);
		} finally {
			// The key is static and is restored here, so a failing assertion does not leave it set
			// for another test.
			TestGame.publicKey = "";
		}
	}

	@Test
	public void withoutABillingServiceTheGameCarriesOn() {
		TestGame game = start(TestGame.class).get();
		game.startIAB();
		// With no service registered, setup reports billing unavailable and buying starts no
		// purchase screen.
		game.buyIAPProduct("gem_pack");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
		assertNull(game.bought);
		assertFalse(game.hooks.contains("inventory 0"));
		assertNull(shadowOf(game).getLastIntentSenderRequest());
	}
}

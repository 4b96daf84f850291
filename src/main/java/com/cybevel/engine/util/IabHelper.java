/*
 * Wraps the Play in-app billing service, bound through an explicit intent. startSetup has to
 * connect first: m_service is set only in onServiceConnected and cleared on disconnect or dispose,
 * and every later call goes through it. A purchase takes two steps. launchPurchaseFlow stores the
 * request code and listener, and the host activity hands the screen's result to
 * handleActivityResult, which matches and clears them. Inventory queries and consumes run on
 * threads of their own and post back through a main-looper handler, and a purchase passes
 * verifiedPurchase before it is reported as bought or owned.
 */
package com.cybevel.engine.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.cybevel.engine.DebugUtil;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Reaches Google Play's in-app billing service by binding it. Every purchase it hands on has passed the check
 * of its data against its signature (SHA1withRSA) with the app's public key; any other is refused.
 * Listeners are called on the main thread.
 */
public class IabHelper
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_VERIFICATION_FAILED = -1003;
	private final static String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context m_context;
	private final String m_publicKey;
	/**
	 * Tied to the main looper whatever thread builds the helper, so results from background
	 * threads land on the main thread.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_debugLog = false;
	private IInAppBillingService m_service = null;
	private ServiceConnection m_serviceConn = null;
	/**
	 * m_requestCode and m_purchaseListener describe the one pending purchase; starting a new flow
	 * replaces them.
	 */
	private int m_requestCode;
	private OnIabPurchaseFinishedListener m_purchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		m_context = ctx;
		m_publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		m_debugLog = enable;
	}

	private void logDebug(String msg)
	{
		if (m_debugLog)
		{
			DebugUtil.LogDebug(TAG, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The package is set because bind intents for services must be explicit on current
		// Android; without it bindService throws.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		m_serviceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				m_service = IInAppBillingService.asInterface(service);
				// Stays BILLING_UNAVAILABLE if the binder can't be wrapped or if
				// isBillingSupported throws.
				int response = RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (m_service != null)
					{
						response = m_service.isBillingSupported(m_context.getPackageName());
					}
				}
				catch (Exception e)
				{
					DebugUtil.TraceError(TAG, "isBillingSupported: " + e);
				}
				logDebug("billing service connected, response " + response);
				listener.onIabSetupFinished(new IabResult(response, response == RESULT_OK ? "Setup successful." : "Billing unavailable."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				m_service = null;
			}
		};
		// A device with no billing service, or one that refuses the bind, gets an unavailable
		// result at once; m_serviceConn is cleared so dispose does not unbind a connection that
		// never bound.
		if (m_context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !m_context.bindService(intent, m_serviceConn, Context.BIND_AUTO_CREATE))
		{
			m_serviceConn = null;
			listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose()
	{
		logDebug("dispose");
		if (m_serviceConn != null)
		{
			m_context.unbindService(m_serviceConn);
			m_serviceConn = null;
		}
		// Clearing the listener makes a later activity result return false instead of calling
		// back.
		m_service = null;
		m_purchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// With no connected service, the listener gets BILLING_UNAVAILABLE at once.
		int response = RESULT_BILLING_UNAVAILABLE;
		try
		{
			if (m_service != null)
			{
				Bundle buy = m_service.getBuyIntent(m_context.getPackageName(), sku, extraData);
				response = buy.getInt(IInAppBillingService.RESPONSE_CODE);
				if (response == RESULT_OK)
				{
					// Stored before the screen starts, since handleActivityResult matches the
					// result against them.
					m_requestCode = requestCode;
					m_purchaseListener = listener;
					PendingIntent pendingIntent = buy.getParcelable(IInAppBillingService.BUY_INTENT);
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
		}
		catch (Exception e)
		{
			DebugUtil.TraceError(TAG, "launchPurchaseFlow: " + e);
			// Any failure getting or starting the buy intent is reported as RESULT_ERROR.
			response = RESULT_ERROR;
		}
		// Reached for every outcome except a started purchase screen; no flow is left pending, and
		// the listener gets the response with no purchase.
		m_purchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	/**
	 * Ends the purchase flow with the purchase screen's result; false when the result is not the flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != m_requestCode || m_purchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		// Cleared before calling back, so a repeated result for the same request returns false.
		m_purchaseListener = null;
		// A missing result gives RESULT_ERROR; a missing response extra counts as success and
		// leaves the decision to resultCode and the signature.
		int response = data == null ? RESULT_ERROR : data.getIntExtra(IInAppBillingService.RESPONSE_CODE, RESULT_OK);
		// Example: the user backs out, so resultCode is not RESULT_OK while the response is 0, and
		// that is reported as RESULT_USER_CANCELED; a nonzero response such as 7 is reported as it
		// is.
		if (resultCode != Activity.RESULT_OK || response != RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(response == RESULT_OK ? RESULT_USER_CANCELED : response, "Purchase canceled or failed."), null);
			return true;
		}
		Purchase purchase = verifiedPurchase(data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA),
				data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE));
		if (purchase == null)
		{
			listener.onIabPurchaseFinished(new IabResult(RESULT_VERIFICATION_FAILED, "Signature verification failed."), null);
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success."), purchase);
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Inventory inventory = new Inventory();
				IabResult result;
				try
				{
					// With no connected service this throws and ends as RESULT_ERROR with an empty
					// inventory.
					Bundle owned = m_service.getPurchases(m_context.getPackageName());
					int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
					ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
					ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
					// The lists are read only for a 0 response; data and signatures are paired by
					// index, and a purchase that fails the check is dropped without failing the
					// query.
					for (int i = 0; response == RESULT_OK && i < data.size(); i++)
					{
						Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
						if (purchase != null)
						{
							inventory.m_purchases.add(purchase);
						}
					}
					// The result carries the service's response even when some purchases were
					// dropped.
					result = new IabResult(response, "Inventory refreshed.");
				}
				catch (Exception e)
				{
					result = new IabResult(RESULT_ERROR, "Error refreshing inventory: " + e);
				}
				final IabResult done = result;
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(done, inventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int response;
				try
				{
					// The service consumes by purchase token; the code it returns is passed on
					// unchanged, and any exception becomes RESULT_ERROR.
					response = m_service.consumePurchase(m_context.getPackageName(), purchase.m_token);
				}
				catch (Exception e)
				{
					response = RESULT_ERROR;
				}
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private Purchase verifiedPurchase(String data, String signature)
	{
		try
		{
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed on every call; a key that does not decode or parse
			// throws, and the purchase is refused.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT))));
			verifier.update(data.getBytes());
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				// Purchase throws JSONException if productId or purchaseToken is missing, so such
				// data is refused as well.
				return new Purchase(data);
			}
		}
		catch (Exception e)
		{
			DebugUtil.TraceError(TAG, "purchase check failed: " + e);
		}
		// Every refusal, whether by exception or by a signature that does not match, ends here
		// with null.
		logDebug("purchase refused: " + data);
		return null;
	}
}

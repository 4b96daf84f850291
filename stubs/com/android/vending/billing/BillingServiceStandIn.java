package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service, the binder that IabHelper binds to; the Play Store is
 * not on this device. It answers unpaid: the user owns nothing, and the purchase screen that BUY_INTENT
 * starts ends canceled, its result being the extras of the intent it was started with. Only payWith, a
 * test's own call, makes a purchase complete, with purchase data signed (SHA1withRSA) by the key it hands in.
 */
public class BillingServiceStandIn extends Binder implements IInAppBillingService
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private final Context m_context;
	private final Map<String, String[]> m_owned = new LinkedHashMap<String, String[]>();
	private PrivateKey m_payKey = null;

	public BillingServiceStandIn(Context context)
	{
		m_context = context;
		attachInterface(this, DESCRIPTOR);
	}

	public void payWith(PrivateKey signingKey)
	{
		m_payKey = signingKey;
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public int isBillingSupported(String packageName)
	{
		return RESULT_OK;
	}

	@Override
	public synchronized Bundle getBuyIntent(String packageName, String sku, String developerPayload)
	{
		Log.i("Billing", "buy " + sku + " for " + packageName);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
		// Without a key from payWith every purchase ends canceled (code 1); Google Play would show
		// its purchase screen.
		if (m_payKey != null)
		{
			try
			{
				String token = UUID.randomUUID().toString();
				String data = new JSONObject().put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(m_payKey);
				signer.update(data.getBytes());
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				m_owned.put(token, new String[] {data, signature});
				screen.putExtra(RESPONSE_CODE, RESULT_OK).putExtra(INAPP_PURCHASE_DATA, data).putExtra(INAPP_DATA_SIGNATURE, signature);
			}
			catch (Exception e)
			{
				Log.e("Billing", "signing failed: " + e);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, RESULT_OK);
		answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(m_context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(String packageName)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : m_owned.values())
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, RESULT_OK);
		answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
		answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(String packageName, String purchaseToken)
	{
		Log.i("Billing", "consume " + purchaseToken);
		return m_owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}

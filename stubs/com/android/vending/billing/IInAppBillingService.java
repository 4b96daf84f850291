package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of Google Play's in-app billing service (the Play Store's, not served by any
 * registry): the calls IabHelper makes. Only a service in this process is reached; the answers' keys are
 * the constants below.
 */
public interface IInAppBillingService extends IInterface
{
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	String RESPONSE_CODE = "RESPONSE_CODE";
	String BUY_INTENT = "BUY_INTENT";
	String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	int isBillingSupported(String packageName) throws RemoteException;

	Bundle getBuyIntent(String packageName, String sku, String developerPayload) throws RemoteException;

	Bundle getPurchases(String packageName) throws RemoteException;

	int consumePurchase(String packageName, String purchaseToken) throws RemoteException;

	static IInAppBillingService asInterface(IBinder binder)
	{
		// Remote binders give null here; AIDL's asInterface wraps them in a proxy.
		return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
	}
}

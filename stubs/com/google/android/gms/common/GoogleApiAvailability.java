package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (not served by Maven Central): the services are
 * available when their package, com.google.android.gms, is installed on the device.
 */
public class GoogleApiAvailability
{
	private static final GoogleApiAvailability m_instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return m_instance;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		try
		{
			// Checks installation only; Play services also checks the version.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.i("GoogleApiAvailability", "com.google.android.gms is not installed");
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}

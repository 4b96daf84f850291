package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient (not served by Maven Central): this device's
 * advertising id is made once and kept in the app's SharedPreferences; ad tracking is never limited.
 */
public class AdvertisingIdClient
{
	public static Info getAdvertisingIdInfo(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		Log.i("AdvertisingIdClient", "advertising id " + id);
		return new Info(id);
	}

	public static class Info
	{
		private final String m_id;

		Info(String id)
		{
			m_id = id;
		}

		public String getId()
		{
			return m_id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			// Always false; Play services reports the user's own setting.
			return false;
		}
	}
}

package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (not served by Maven Central): events are logged under the tag
 * FirebaseAnalytics instead of being sent.
 */
public class FirebaseAnalytics
{
	public static FirebaseAnalytics getInstance(Context context)
	{
		// New each call, unlike Firebase's single instance.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params)
	{
		Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
	}
}

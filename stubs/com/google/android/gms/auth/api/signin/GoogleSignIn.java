package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Google Play services' GoogleSignIn (not served by Maven Central): the last signed-in
 * account is kept in the app's SharedPreferences.
 */
public class GoogleSignIn
{
	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		// The options are ignored here, unlike Play services.
		return new GoogleSignInClient(activity);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		String account = prefs(context).getString("account", null);
		return account == null ? null : new GoogleSignInAccount(account);
	}

	static void remember(Context context, String account)
	{
		prefs(context).edit().putString("account", account).commit();
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
	}
}

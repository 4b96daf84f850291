package com.google.android.gms.auth.api.signin;

import android.app.ActivityThread;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google Play services' GoogleSignInApi (not served by Maven Central): reads the account that
 * the sign-in screen's result carries, and remembers it as the last signed-in account.
 */
public class GoogleSignInApi
{
	public GoogleSignInResult getSignInResultFromIntent(Intent data)
	{
		String account = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT);
		if (account == null)
		{
			Log.i("GoogleSignIn", "sign-in result without an account");
			return new GoogleSignInResult(null, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
		}
		Log.i("GoogleSignIn", "signed in as " + account);
		GoogleSignIn.remember(ActivityThread.currentApplication(), account);
		return new GoogleSignInResult(new GoogleSignInAccount(account), 0);
	}
}

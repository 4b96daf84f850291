package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' GoogleSignInClient (not served by Maven Central). Google's sign-in
 * screen is not on this device: its result carries the signed-in account in EXTRA_ACCOUNT.
 */
public class GoogleSignInClient
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_ACCOUNT = "googleSignInAccount";
	private final Context m_context;

	GoogleSignInClient(Context context)
	{
		m_context = context;
	}

	public Intent getSignInIntent()
	{
		Log.i("GoogleSignIn", "sign-in intent");
		return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
	}

	public Task<GoogleSignInAccount> silentSignIn()
	{
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_context);
		Log.i("GoogleSignIn", "silent sign-in: " + account);
		return new Task<GoogleSignInAccount>(account);
	}
}

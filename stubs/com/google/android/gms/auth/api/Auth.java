package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * Stand-in for Google Play services' Auth (not served by Maven Central): the sign-in API.
 */
public class Auth
{
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}

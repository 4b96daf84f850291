package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInStatusCodes (not served by Maven Central).
 */
public class GoogleSignInStatusCodes
{
	public static final int SIGN_IN_CANCELLED = 12501;

	public static String getStatusCodeString(int statusCode)
	{
		return statusCode == SIGN_IN_CANCELLED ? "SIGN_IN_CANCELLED" : "unknown status code: " + statusCode;
	}
}

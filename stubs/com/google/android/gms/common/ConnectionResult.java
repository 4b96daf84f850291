package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not served by Maven Central): the two codes the game reads.
 */
public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}

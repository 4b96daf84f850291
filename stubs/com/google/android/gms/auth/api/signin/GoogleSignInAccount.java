package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInAccount (not served by Maven Central): the account's name.
 */
public class GoogleSignInAccount
{
	private final String m_account;

	GoogleSignInAccount(String account)
	{
		m_account = account;
	}

	@Override
	public String toString()
	{
		return m_account;
	}
}

package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInResult (not served by Maven Central): a success holds the
 * signed-in account.
 */
public class GoogleSignInResult
{
	private final GoogleSignInAccount m_account;
	private final Status m_status;

	GoogleSignInResult(GoogleSignInAccount account, int statusCode)
	{
		m_account = account;
		m_status = new Status(statusCode);
	}

	public boolean isSuccess()
	{
		return m_account != null;
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return m_account;
	}

	public Status getStatus()
	{
		return m_status;
	}
}

package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status (not served by Maven Central): a result's status code.
 */
public class Status
{
	private final int m_statusCode;

	public Status(int statusCode)
	{
		m_statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return m_statusCode;
	}
}

package com.cybevel.engine.util;

/**
 * The outcome of a billing operation: a response code of the billing service (0 is success, negative
 * codes are IabHelper's own) and a message.
 */
public class IabResult
{
	private final int m_response;
	private final String m_message;

	public IabResult(int response, String message)
	{
		m_response = response;
		m_message = message;
	}

	public boolean isSuccess()
	{
		// Only code 0 is success; every other code, user-canceled included, is a failure.
		return m_response == IabHelper.RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return m_message;
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_message + " (response: " + m_response + ")";
	}
}

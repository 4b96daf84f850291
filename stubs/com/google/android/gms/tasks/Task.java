package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Stand-in for Google Play services' Task (not served by Maven Central): a task that is already complete,
 * successful when it has a result, so a listener is called at once.
 */
public class Task<T>
{
	private final T m_result;

	public Task(T result)
	{
		m_result = result;
	}

	public boolean isSuccessful()
	{
		return m_result != null;
	}

	public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener)
	{
		// Runs at once; Play services posts it.
		listener.onComplete(this);
		return this;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<T> listener)
	{
		if (isSuccessful())
		{
			listener.onSuccess(m_result);
		}
		return this;
	}
}

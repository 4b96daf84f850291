package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInOptions (not served by Maven Central): nothing reads the
 * options back, so they hold no state.
 */
public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

	public static class Builder
	{
		private final GoogleSignInOptions m_options;

		public Builder(GoogleSignInOptions options)
		{
			m_options = options;
		}

		public Builder requestEmail()
		{
			return this;
		}

		public GoogleSignInOptions build()
		{
			return m_options;
		}
	}
}

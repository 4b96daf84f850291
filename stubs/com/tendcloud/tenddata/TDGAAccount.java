package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Stand-in for the TalkingData game analytics SDK's account (not served by Maven Central): logged under the
 * tag TalkingData.
 */
public class TDGAAccount
{
	public static void setAccount(String accountId)
	{
		Log.i("TalkingData", "setAccount " + accountId);
	}
}

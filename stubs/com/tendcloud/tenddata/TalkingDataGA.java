package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TalkingData game analytics SDK (not served by Maven Central): what it is given is logged
 * under the tag TalkingData instead of being sent; the device id is made once and kept in SharedPreferences.
 */
public class TalkingDataGA
{
	public static void init(Context context, String appId, String channel)
	{
		Log.i("TalkingData", "init " + appId + " " + channel);
	}

	public static String getDeviceId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("talkingdata", Context.MODE_PRIVATE);
		if (!prefs.contains("deviceId"))
		{
			prefs.edit().putString("deviceId", UUID.randomUUID().toString()).commit();
		}
		return prefs.getString("deviceId", "");
	}

	public static void onEvent(String eventId, Map<String, String> params)
	{
		Log.i("TalkingData", "onEvent " + eventId + " " + params);
	}
}

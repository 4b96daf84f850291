/*
 * Reads the flat JSON object in the asset config.json into a static map of name to string value
 * and logs each pair. getConfig answers lookups and returns an empty string for unknown names.
 * loadConfig must run first, since the map is null until then.
 */
package com.cybevel.engine;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConfigMgr {
	public static HashMap m_configs;
	public static int m_nextValidID;
	private final static String TAG = "ConfigMgr";
	static void loadConfig()
	{
		DebugUtil.TraceError(TAG, "try loadConfig");
		m_configs = new HashMap<String,String>();
		// Parsing stops at the first error, such as a nested object or array value; pairs read
		// before it stay in the map.
		try(InputStream is = MainActivity.getInstance().getAssets().open("config.json");
			JsonReader reader = new JsonReader(new InputStreamReader(is))){
			reader.beginObject();
			while(reader.hasNext())
			{
				String name = reader.nextName();
				String value = reader.nextString();
				m_configs.put(name,value);
			}
			reader.endObject();
		}
		catch(Exception e){
			DebugUtil.TraceError(TAG, "loadConfig exception:" + e.toString());
		}
		Iterator iter = m_configs.entrySet().iterator();
		while (iter.hasNext())
		{
		  Map.Entry entry = (Map.Entry)iter.next();
		  String key = (String)entry.getKey();
		  String value = (String)entry.getValue();
		  DebugUtil.TraceError(TAG, key + ":" + value);
		}
	}
	public static String getConfig(String name){
		if (m_configs.containsKey(name))
		{
			return (String)m_configs.get(name);
		}
		return "";
	}
}

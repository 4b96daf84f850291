/*
 * Wraps android.util.Log behind a constant switch. With isEnableTrace false, every method except
 * forceLogDebug does nothing, while forceLogDebug always writes a debug line. Callers still build
 * their message strings even when nothing is written.
 */
package com.cybevel.engine;

import android.util.Log;

public class DebugUtil {
	private static final boolean isEnableTrace = false;
	public static void LogDebug(String tag,String logInfo){
		if (isEnableTrace == true)
			Log.d(tag,logInfo);
	}
	public static void forceLogDebug(String tag,String logInfo){
			Log.d(tag,logInfo);
	}
	public static void LogVerbose(String tag,String logInfo){
		if (isEnableTrace == true)
			Log.v(tag,logInfo);
	}
	public static void LogInfo(String tag,String logInfo){
		if (isEnableTrace == true)
			Log.i(tag,logInfo);
	}
	public static void TraceWarning(String tag,String logInfo){
		if (isEnableTrace == true)
			Log.w(tag,logInfo);
	}
	public static void TraceError(String tag,String logInfo){
		if (isEnableTrace == true)
			Log.e(tag,logInfo);
	}
	public static void TraceException(String tag,Exception e){
		if (isEnableTrace == true)
			Log.e(tag, Log.getStackTraceString(e));
	}
	
}

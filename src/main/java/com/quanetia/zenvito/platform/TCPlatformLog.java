/*
 * Passes info, warning and error messages with their tag straight to Android's Log.
 */
package com.quanetia.zenvito.platform;

import android.util.Log;

public class TCPlatformLog
{
	public static void i(String tag, String message)
	{
		Log.i(tag, message);
	}

	public static void w(String tag, String message)
	{
		Log.w(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}
}

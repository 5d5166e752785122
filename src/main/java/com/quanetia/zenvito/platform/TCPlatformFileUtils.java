package com.quanetia.zenvito.platform;

import android.os.Environment;

public class TCPlatformFileUtils
{
	// bytes free for the app's own files
	public static long freeInternalSpace()
	{
		return Environment.getDataDirectory().getUsableSpace();
	}
}

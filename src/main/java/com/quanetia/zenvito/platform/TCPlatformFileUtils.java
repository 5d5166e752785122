package com.quanetia.zenvito.platform;

import java.io.File;

public class TCPlatformFileUtils
{
	// bytes free where the app keeps its files: Android points java.io.tmpdir at the app's cache folder
	public static long freeInternalSpace()
	{
		return new File(System.getProperty("java.io.tmpdir")).getUsableSpace();
	}
}

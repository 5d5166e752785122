/*
 * Stand-in for Google Mobile Ads (an ad service that is not rebuilt): the banner sizes the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize();
	public static final AdSize LARGE_BANNER = new AdSize();
}

/*
 * Stand-in for Google Mobile Ads (an ad service that is not rebuilt): the ad's listener.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdFailedToLoad(int errorCode)
	{
	}
}

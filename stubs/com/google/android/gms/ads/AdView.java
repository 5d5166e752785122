/*
 * Stand-in for Google Mobile Ads (an ad service that is not rebuilt): a banner that never gets an
 * ad; loadAd reports "no fill" to its listener, so the app hides the banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout
{
	private AdListener adListener;
	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context)
	{
		super(context);
	}

	public AdListener getAdListener() { return adListener; }
	public void setAdListener(AdListener adListener) { this.adListener = adListener; }
	public AdSize getAdSize() { return adSize; }
	public void setAdSize(AdSize adSize) { this.adSize = adSize; }
	public String getAdUnitId() { return adUnitId; }
	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

	// a destroyed banner reports nothing more
	public void destroy()
	{
		adListener = null;
	}

	public void loadAd(AdRequest request)
	{
		post(() ->
		{
			if (adListener != null)
				adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		});
	}
}

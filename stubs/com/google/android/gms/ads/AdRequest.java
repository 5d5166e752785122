/*
 * Stand-in for Google Mobile Ads (an ad service that is not rebuilt): a request with its network
 * extras.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest
{
	public static final int ERROR_CODE_NO_FILL = 3;

	private final Map<Class<?>, Bundle> networkExtras;

	private AdRequest(Map<Class<?>, Bundle> networkExtras)
	{
		this.networkExtras = networkExtras;
	}

	public Bundle getNetworkExtrasBundle(Class<?> adapter)
	{
		return networkExtras.get(adapter);
	}

	public static final class Builder
	{
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras)
		{
			networkExtras.put(adapter, extras);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(networkExtras);
		}
	}
}

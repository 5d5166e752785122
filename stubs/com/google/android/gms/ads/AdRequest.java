/*
 * Stand-in for Google Mobile Ads (an ad service that is not rebuilt): a request with its network
 * extras, which no ad ever answers.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest
{
	public static final int ERROR_CODE_NO_FILL = 3;

	public static final class Builder
	{
		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}

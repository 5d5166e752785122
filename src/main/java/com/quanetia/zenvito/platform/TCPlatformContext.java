package com.quanetia.zenvito.platform;

import android.content.Context;

// what the shared code needs of the platform: a context and its strings
public interface TCPlatformContext
{
	Context getAndroidContext();

	String getString(int resourceID);

	class Implementation implements TCPlatformContext
	{
		private final Context context;

		private Implementation(Context context)
		{
			this.context = context;
		}

		// a context that already is a platform context is returned as it is
		public static TCPlatformContext platformContextFromContext(Context context)
		{
			if (context == null) return null;
			if (context instanceof TCPlatformContext) return (TCPlatformContext)context;
			return new Implementation(context);
		}

		public Context getAndroidContext()
		{
			return context;
		}

		public String getString(int resourceID)
		{
			return context.getString(resourceID);
		}
	}
}

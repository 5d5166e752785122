/*
 * Stand-in for Firebase Analytics (a sign-in and analytics service that is not rebuilt): it only
 * writes each event to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context)
	{
		return instance;
	}

	public void logEvent(String name, Bundle parameters)
	{
		Log.i("FirebaseAnalytics", name);
	}
}

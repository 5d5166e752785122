package com.quanetia.zenvito.platform;

import android.os.AsyncTask;

// background work whose result is handed back on the main thread
public abstract class TCPlatformAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeInParallel(Params... params)
	{
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}

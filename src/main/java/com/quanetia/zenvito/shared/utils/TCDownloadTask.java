/*
 * Runs one HTTP request to the sync server on a background thread and returns the reply either as
 * a UTF-8 string or as a file written to outPath. Callers construct a task, add parameters and
 * files, then start it. doInBackground builds the URL, always sends an HTTP POST with a multipart
 * body, streams the reply, and stores a REASON_* code in failure on each early exit. onPostExecute
 * then calls the Listener: finished while failure still holds its initial REASON_CANCELLED,
 * otherwise failed. The authentication query string is cached in static fields shared by every
 * task and rebuilt after an hour or when the credentials change.
 */
package com.quanetia.zenvito.shared.utils;

import com.quanetia.zenvito.R;
import com.quanetia.zenvito.platform.TCPlatformAsyncTask;
import com.quanetia.zenvito.platform.TCPlatformContext;
import com.quanetia.zenvito.platform.TCPlatformDialogs;
import com.quanetia.zenvito.platform.TCPlatformFileUtils;
import com.quanetia.zenvito.platform.TCPlatformLog;
import com.quanetia.zenvito.shared.model.TCUser;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.cache.HttpCacheContext;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TCDownloadTask extends TCPlatformAsyncTask<Void, Integer, String>
{
	/**
	 * Values for cachePolicy; only CACHE_POLICY_RESPECT_HEADERS changes anything, by passing an
	 * HttpCacheContext to execute.
	 */
	public static final int CACHE_POLICY_DISABLED = 0;
	public static final int CACHE_POLICY_RESPECT_HEADERS = 1;

	/**
	 * Codes stored in failure and passed to Listener.onDownloadFailed; REASON_CANCELLED doubles as
	 * the initial "no failure" value that onPostExecute treats as success.
	 */
	public static final int REASON_CANCELLED = -1;
	public static final int REASON_AUTHENTICATION_FAILURE = 0;
	public static final int REASON_NETWORK_PROBLEM = 1;
	public static final int REASON_SERVER_PROBLEM = 2;
	public static final int REASON_DISK_PROBLEM = 3;
	public static final int REASON_INPUT_PROBLEM = 4;
	public static final int REASON_NETWORK_INTERRUPTED = 5;

	private static final String LOG_TAG = "TCDownloadTask";

	// the sync server that every server call goes to; the system property zenvito.server points it elsewhere
	public static String serverAddress = System.getProperty("zenvito.server", "http://www.lexicon-sync.example");
	
	/**
	 * Credentials and creation time of the cached key, compared by authExpired to decide when it
	 * must be rebuilt.
	 */
	private static String lastAuthKey, lastAuthUsername, lastAuthPassword;
	/**
	 * Server date taken from the auth reply; it is hashed into the key and later used to recognise
	 * an authentication-failure reply.
	 */
	private static String lastServerDateString;
	private static Date lastAuthDate;

	private final static Charset UTF8 = Charset.forName("UTF-8");
	
	private String urlPath, method, outPath;
	private TCPlatformContext context;
	private Listener listener;
	private HashMap<String,String> parameters;
	private HashMap<String,File> files;
	private int cachePolicy = CACHE_POLICY_DISABLED;
	private boolean useHTTPS = false;
	/**
	 * Used for both the connect and the socket timeout, converted to milliseconds.
	 */
	int timeoutSeconds;
	int failure = REASON_CANCELLED;

	/**
	 * When non-null, the cached auth query is appended to the URL and short replies are checked
	 * for an authentication failure.
	 */
	TCUser authUser;
	
	/**
	 * Without outPath the reply comes back as a string. The method is upper-cased so "get" or
	 * "post" still match in doInBackground; any other method sends no text parameters at all.
	 */
	public TCDownloadTask(TCPlatformContext context, String urlPath, String method, int timeout, TCUser user, Listener listener)
	{
		this.context = context;
		this.urlPath = urlPath;
		this.listener = listener;
		this.method = method.toUpperCase();
		this.authUser = user;
		parameters = new HashMap<String,String>();
		files = new HashMap<String,File>();
		timeoutSeconds = timeout;
	}
	
	/**
	 * Streams the reply into outPath instead; any existing file there is deleted first, and the
	 * path is returned on success.
	 */
	public TCDownloadTask(TCPlatformContext context, String urlPath, String method, String outPath, int timeout,
						  TCUser user, Listener listener)
	{
		this.context = context;
		this.urlPath = urlPath;
		this.outPath = outPath;
		this.listener = listener;
		this.method = method.toUpperCase();
		this.authUser = user;
		parameters = new HashMap<String,String>();
		files = new HashMap<String,File>();
		timeoutSeconds = timeout;
	}
	
	public void setUseHTTPS(boolean https)
	{
		this.useHTTPS = https;
	}
	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Returns false and keeps nothing for a null or missing file; a repeated name replaces the
	 * earlier file.
	 */
	public boolean addFile(String name, File file)
	{
		if (file != null && file.exists())
		{
			files.put(name,file);
			return true;
		}
		
		return false;
	}
	
	/**
	 * For GET the value goes into the query string and nulls are skipped; for POST it becomes a
	 * multipart text part. A repeated name replaces the earlier value.
	 */
	public void addParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	public void debugLogParameters()
	{
		for (Map.Entry<String, String> e : parameters.entrySet())
			TCPlatformLog.i(LOG_TAG, e.getKey() + ": " + e.getValue());
	}

	// =========
	// = Hash =
	// =========
	
	public static String getAndCacheAuth(TCPlatformContext context, TCUser user)
	{
		// While the cached key is still valid for this user it is returned unchanged; otherwise
		// the first reply line from the server is read, its date is hashed with the password, and
		// a new query string is built. Any exception returns "". A reply without a tab leaves the
		// key empty, which authExpired treats as expired, so the next call retries.
		if (!authExpired(user))
			return lastAuthKey;
		
		try
		{
			// The key is cleared before the network call, so if it throws, doInBackground finds no
			// key. The hour counts from this attempt.
			lastAuthKey = null;
			lastAuthUsername = user.getUsername();
			lastAuthPassword = user.getPassword();
			lastAuthDate = new Date();
			
			URL dateURL = new URL(serverAddress + "/v1/synch/search.php");
			HttpURLConnection urlConnection = (HttpURLConnection)dateURL.openConnection();
			urlConnection.setUseCaches(false);

			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String inputLine = in.readLine();
			in.close();
			urlConnection.disconnect();

			if (inputLine != null && inputLine.contains("\t"))
			{
				lastServerDateString = inputLine.split("\t")[0];
				
				String hash = TCStringUtils.hashTwoStringsForServer(lastAuthPassword, lastServerDateString);
				// Gives rap=0&as=<encoded username>&auth=<hash>&date=<date>&tcLanguage=<code>,
				// which is appended to URLs without a leading separator.
				lastAuthKey = "rap=0&as=" + URLEncoder.encode(lastAuthUsername, "UTF8") +
						  "&auth=" + hash + "&date=" + lastServerDateString +
						  "&tcLanguage=" + context.getString(R.string.language_code);
			}
			else
			{
				lastServerDateString = "";
				lastAuthKey = "";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			TCPlatformLog.e(LOG_TAG, "<< ERROR GETTING SERVER DATE >>");
			return "";
		}
		
		return lastAuthKey;
	}
	
	/**
	 * A key is expired if any cached part is missing, the key is empty, more than 3,600,000 ms
	 * have passed, or the username or password differ. For example, a key built 59 minutes ago is
	 * reused and one built 61 minutes ago is rebuilt.
	 */
	private static boolean authExpired(TCUser user)
	{
		boolean expired = false;

		if (lastAuthKey == null || lastAuthKey.length() == 0 ||
			lastAuthUsername == null || lastAuthPassword == null || lastAuthDate == null)
			expired = true;
		else
		{
			Date now = new Date();
			if (now.getTime()-lastAuthDate.getTime() > 1000*60*60) // 1hr
				expired = true;
			else
			{
				if (!lastAuthUsername.equals(user.getUsername()) ||
					!lastAuthPassword.equals(user.getPassword()))
					expired = true;
			}
		}

		return expired;
	}

	// =================
	// = Asynch events =
	// =================
	
	protected String doInBackground(Void... unused)
	{
		// The auth key must exist before anything is sent; a missing or empty key is reported as a
		// network problem.
		if (authUser != null)
		{
			getAndCacheAuth(context, authUser);
			if (lastAuthKey == null || lastAuthKey.length() == 0)
			{
				TCPlatformLog.e(LOG_TAG, "<< ERROR: NO AUTH KEY >>");
				this.failure = REASON_NETWORK_PROBLEM;
				return null;
			}
		}

		String url = urlPath;

		if (method.equals("GET"))
		{
			// If urlPath already has a query, the first added parameter uses "&". For example,
			// "/a?x=1" with y=2 gives "/a?x=1&y=2".
			boolean isFirstParameter = !url.contains("?");

			for (Map.Entry<String, String> parameter : parameters.entrySet())
			{
				try
				{
					String value = parameter.getValue();
					if (value == null) continue;                        // IN CASE A PARAM IS NULL!
					url += (isFirstParameter ? "?" : "&") + parameter.getKey() + "=" + URLEncoder.encode(value, "utf-8");
				}
				catch (UnsupportedEncodingException e) {e.printStackTrace();}
				// A null value skips this line through continue, so it does not use up the "?".
				isFirstParameter = false;
			}
		}

		// APPEND THE CACHED AUTHORIZATION KEY

		if (authUser != null && lastAuthKey != null)
			url += (url.contains("?") ? "&" : "?") + lastAuthKey;

		if (useHTTPS)
			url = url.replaceFirst("http://", "https://");

		BasicHttpParams networkParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(networkParams, timeoutSeconds*1000);
		HttpConnectionParams.setSoTimeout(networkParams, timeoutSeconds*1000);

		HttpClient httpclient = new DefaultHttpClient(networkParams);
		// Every method is sent as an HTTP POST; the method only decides where text parameters go.
		// Files always go into the multipart body.
		HttpPost postRequest = new HttpPost(url);
		postRequest.addHeader("User-Agent", TCStringUtils.IS_ANDROID ? "android" : "desktop");
		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		// FILES
		for (Map.Entry<String,File> e : files.entrySet())
			builder.addPart(e.getKey(), new FileBody(e.getValue()));
		
		// TEXT
		if (method.equals("POST"))
		{
			for (Map.Entry<String,String> e : parameters.entrySet())
			{
				try
				{
					String value = e.getValue();
					builder.addPart(e.getKey(), new StringBody(value, UTF8));
				}
				catch (UnsupportedEncodingException ex)
				{
					ex.printStackTrace();
					failure = REASON_INPUT_PROBLEM;
					return null;
				}
			}
		}
		
		postRequest.setEntity(builder.build());
		
		HttpResponse response;
		
		try
		{
			// IF CACHING IS SPECIFIED, RESPECT HTTP RESPONSES
			if (this.cachePolicy == CACHE_POLICY_RESPECT_HEADERS)
			{
				HttpCacheContext ctx = HttpCacheContext.create();
				response = httpclient.execute(postRequest, ctx);
			}
			else
			{
				// OTHERWISE, DOWNLOAD FILE NORMALLY
				response = httpclient.execute(postRequest);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			TCPlatformLog.e(LOG_TAG, "<< ERROR POSTING TO: " + urlPath + " >>");
			failure = REASON_NETWORK_PROBLEM;
			return null;
		}

		HttpEntity entity = response.getEntity();
		// A negative length means the size is unknown; the space check and progress are then
		// skipped, and the in-memory buffer starts at 1024 bytes.
		long fileSize = entity.getContentLength();
		
		// ====================
		// = MAKE SURE IT'LL  =
		// = FIT IN FREE SPACE=
		// ====================
		
		if (outPath != null)
		{
			File f = new File(outPath);
			// The old file is deleted before the space check, even if the download then fails.
			if (f.exists()) f.delete();
			
			// Needs 2048 bytes of headroom beyond the declared size. For example, a 10,000-byte
			// reply fails when free space is below 12,048 bytes.
			if (fileSize > 0 && fileSize + (1024*2) > TCPlatformFileUtils.freeInternalSpace())
			{
				failure = REASON_DISK_PROBLEM;
				return null;
			}
		}

		// ======================
		// = WRITE TO DISK OR   =
		// = RETURN AS STRING   =
		// ======================
		
		InputStream input;
		try
		{
			// Both an IllegalStateException and an IOException from getContent are reported as an
			// interrupted download.
			input = new BufferedInputStream(entity.getContent());
		}
		catch (IllegalStateException e)
		{
			failure = REASON_NETWORK_INTERRUPTED;
			return null;

		}
		catch (IOException e)
		{
			failure = REASON_NETWORK_INTERRUPTED;
			return null;
		}
		
		OutputStream output;
		
		try
		{
			if (outPath != null)
				output = new FileOutputStream(outPath);
			else
				output = new ByteArrayOutputStream(fileSize < 1 ? 1024 : (int)fileSize);
		}
		catch (FileNotFoundException e)
		{
			failure = REASON_DISK_PROBLEM;
			try { input.close(); }
			catch (IOException ex) {}
			return null;
		}

		try
		{
			byte buffer[] = new byte[1024];
			long dataRead = 0;
			int amountRead;

			while ((amountRead = input.read(buffer)) != -1)
			{
				// Cancellation is checked after each 1024-byte chunk; the loop exits, and the
				// branch after it returns null.
				if (isCancelled())
					break;
				
				dataRead += amountRead;
				// Whole-number percentage; for example, 512 of 2048 bytes gives 25.
				if (fileSize > 0) publishProgress((int)(dataRead*100/fileSize));
				output.write(buffer,0,amountRead);
			}

			output.flush();
			output.close();
			
			if (isCancelled())
			{
				failure = REASON_CANCELLED;
				TCPlatformLog.w(LOG_TAG, "[[ CANCELLED ]]");
				httpclient.getConnectionManager().shutdown();
				return null;
			}

			// ===================================
			// = AUTH FAILURE, CHECK AND EXIT!   =
			// ===================================
			
			if (dataRead < 500 && authUser != null)
			{
				// Replies under 500 bytes to authenticated requests are checked. If the text
				// before the first tab contains the server date used in the key, the reply is an
				// authentication failure.
				String testInput = null;
				
				// MUST TEST BOTH CASES! (TEMP FILE AND IN MEMORY RESULT)

				if (outPath == null)
				{
					// In memory the whole body is decoded; for a file only its first line is read.
					testInput = ((ByteArrayOutputStream)output).toString("UTF-8");
				}
				else
				{
					FileInputStream fstream = new FileInputStream(outPath);
					DataInputStream in = new DataInputStream(fstream);
					testInput = in.readLine();
					fstream.close();
					in.close();
				}
				
				// a reply starting with the server date signals an authentication failure
				if (testInput != null && testInput.contains("\t") && testInput.split("\t")[0].contains(lastServerDateString))
				{
					failure = REASON_AUTHENTICATION_FAILURE;
					try { input.close(); }
					catch (IOException ex) {}
					return null;
				}
			}
		}
		catch (IOException e)
		{
			// Read, write and test-file errors are all reported as interrupted, and both streams
			// are closed quietly.
			failure = REASON_NETWORK_INTERRUPTED;
			try { input.close(); }
			catch (IOException ex) {}
			try { output.close(); }
			catch (IOException ex) {}
			return null;
		}
		
		try { input.close(); }
		catch (IOException e) {}
		
		try
		{
			return outPath == null ? ((ByteArrayOutputStream)output).toString("UTF-8") : outPath;
		}
		catch (UnsupportedEncodingException e)
		{
			failure = REASON_SERVER_PROBLEM;
			return null;
		}
	}

	public void onProgressUpdate(Integer... progress)
	{
		if (listener != null)
			listener.onDownloadProgress(progress[0]);
	}

	/**
	 * Receives the result of doInBackground: the body, the path, or null. A cancelled task
	 * notifies no one.
	 */
	public void onPostExecute(String unused)
	{
		if (isCancelled()) return;
		
		if (listener != null)
		{
			if (failure == REASON_CANCELLED)
				listener.onDownloadFinished(unused);
			else
			{
				// alerts get handled differently depending on where you are in the app
				TCPlatformContext errorContext = listener.onDownloadFailed(failure);
				// The listener returns a context in which to show the standard alert, or null to
				// handle the failure itself.
				if (errorContext != null)
					showStandardErrorDialogForReason(errorContext,failure);
			}
		}
	}

	/**
	 * Server and network problems share the update-failed alert, as does any code not listed, such
	 * as REASON_INPUT_PROBLEM.
	 */
	public void showStandardErrorDialogForReason(TCPlatformContext context, int failure)
	{
		switch (failure)
		{
			case REASON_NETWORK_INTERRUPTED:
				TCPlatformDialogs.alert(context,R.string.alert_update_interrupted)
								 .show();
				break;
			case REASON_AUTHENTICATION_FAILURE:
				TCPlatformDialogs.alert(context,R.string.alert_bad_account_details)
								 .show();
				break;
			case REASON_SERVER_PROBLEM:
			case REASON_NETWORK_PROBLEM:
				TCPlatformDialogs.alert(context,R.string.alert_update_failed)
								 .show();
				break;
			case REASON_DISK_PROBLEM:
				TCPlatformDialogs.alert(context,R.string.low_space)
								 .show();
				break;
			default:
				TCPlatformDialogs.alert(context,R.string.alert_update_failed)
								 .show();
		}
	}

	/**
	 * onDownloadFinished receives the reply text, or outPath when writing to a file.
	 */
	public interface Listener
	{
		void onDownloadProgress(int progress);
		void onDownloadFinished(String outputPathOrResult);
		TCPlatformContext onDownloadFailed(int reason);
	}
}

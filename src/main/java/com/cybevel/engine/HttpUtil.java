/*
 * Fetches a URL on a new thread per request and streams the body into a .part file beside the
 * target. The file is renamed into place only after the whole body is written, and the outcome is
 * posted to the main looper of the given context. The instance holds no state of its own;
 * getInstance creates it lazily under the class lock.
 */
package com.cybevel.engine;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files into the doc path, each on a thread of its own.
 */
public class HttpUtil
{
	private final static String TAG = "HttpUtil";
	private static HttpUtil m_instance = null;

	public interface OnDownloadFinishedListener
	{
		void onDownloadFinished(String localPath, boolean success);
	}

	public static synchronized HttpUtil getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new HttpUtil();
		}
		return m_instance;
	}

	/**
	 * Saves the body of url under GameUtils.getDocPath() + localPath; a failed download leaves no file there.
	 * The listener, if any, is called on the context's main thread.
	 */
	public void newHttpDownloadRequest(final String url, final String localPath, final Context context, final OnDownloadFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// localPath is appended to the doc path as is, with no separator added, and it is
				// also the path the listener gets back.
				final boolean success = download(url, new File(GameUtils.getDocPath() + localPath));
				if (listener != null)
				{
					new Handler(context.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onDownloadFinished(localPath, success);
						}
					});
				}
			}
		}).start();
	}

	private static boolean download(String url, File file)
	{
		// Example: a target of sound/a.sd is written as sound/a.sd.part first, so nothing reading
		// the real name sees half a file.
		File part = new File(file.getPath() + ".part");
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Each limit is 15 seconds; a timeout throws and ends in the catch below.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status but 200 fails, including other 2xx codes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				DebugUtil.TraceError(TAG, "download " + url + " failed: HTTP " + connection.getResponseCode());
				connection.disconnect();
				return false;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[1024 * 64];
			int len;
			try
			{
				while ((len = in.read(buf)) != -1)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				// The streams close even when a read or write throws, and the exception still
				// reaches the outer catch.
				out.close();
				in.close();
				connection.disconnect();
			}
			if (part.renameTo(file))
			{
				return true;
			}
			DebugUtil.TraceError(TAG, "download " + url + " failed: can not write " + file);
		}
		catch (Exception e)
		{
			DebugUtil.TraceError(TAG, "download " + url + " failed: " + e.toString());
		}
		// Every failure path ends here, removing any partial .part file; the target itself is only
		// ever written by the rename.
		part.delete();
		return false;
	}
}

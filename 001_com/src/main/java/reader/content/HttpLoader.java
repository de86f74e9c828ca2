/*
 * Downloads files relative to a base URL into a per-URL cache directory under a fixed root, and
 * reports whether each file is available locally. fetchFile starts a DownloadTask and blocks on
 * its result, so the caller waits for the transfer. A file already in the cache is not downloaded
 * again, and names that resolve outside the cache directory are refused.
 */
package reader.content;

import android.os.AsyncTask;

import com.bn.nook.cloud.iface.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpLoader
{
	private static String cacheRoot = "/mnt/sdcard/PD_test/";
	private String baseUrl;
	private String localDir;
	
	public HttpLoader(String bs)
	{
		baseUrl = bs;
		// The directory is named after the URL's String hashCode, so the same URL maps to the same
		// cache in every instance. A path that exists but is not a directory makes the constructor
		// throw.
		localDir = cacheRoot + bs.hashCode() + "/";
		File d = new File(localDir);
		if (!d.exists())
			d.mkdirs();
		else
			if (!d.isDirectory())
				throw new RuntimeException(localDir + "exists , but not directory");
	}
	
	public String getLocalDir() { return localDir; }

	private boolean isInsideLocalDir(File file)
	{
		try
		{
			String base = new File(localDir).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Copies in 1 KB chunks until read returns zero or less. Both streams are closed even if a
	 * read or write throws.
	 */
	static void copyStream(InputStream in, OutputStream out)
			throws IOException
	{
		try
		{
			byte[] buffer = new byte[1024];
			for (;;)
			{
				int nRead = in.read(buffer);
				if (nRead <= 0)
					return;
				out.write(buffer, 0, nRead);
			}
		}
		finally
		{
			in.close();
			out.close();
		}
	}
	
	public boolean fetchFile(String s)
	{
		// Any failure, including an interrupted or failed task, is logged and reported as false.
		Boolean result = false;
		try
		{
			// get blocks the calling thread until doInBackground has finished.
			result = new DownloadTask().execute(s).get();
		}
		catch (Exception e)
		{
			Log.i("PDHttpLoader","exception in HttpTask on " + s);
			Log.w("PDHttpLoader","Printing stacktrace.............:");
			e.printStackTrace();
			Log.w("PDHttpLoader","End of stacktrace................");
			result = false;
		}
		return result;
	}
	
	public class DownloadTask extends	AsyncTask<String, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(String... params)
		{
			File localFile = new File(localDir + params[0]);
			if (!isInsideLocalDir(localFile))
				return false;
			// An existing file is taken as complete and is not checked against the server.
			if (localFile.exists())
				return true;
			HttpURLConnection conn;
			InputStream is;
			try
			{
				conn = (HttpURLConnection) (new URL(baseUrl + params[0])).openConnection();
				conn.connect();
				// Only an HTTP 200 response is downloaded; any other status disconnects and
				// returns false.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					Log.e("PDHttpLoader", "file:" + params[0] + " got from server: " + conn.getContentLength() + " bytes");
					is = conn.getInputStream();
				}
				else
				{
					conn.disconnect();
					return false;
				}
			}
			catch (Exception e)
			{
				Log.w("PDHttpLoader","cant get resource:" + baseUrl + params[0] + " got :"	+ e.getMessage());
                Log.w("PDHttpLoader","Printing stacktrace.............:");
                e.printStackTrace();
                Log.w("PDHttpLoader","End of stacktrace................");
				return false;

			}
			try
			{
				if (is == null)
				{
					conn.disconnect();
					return false;
				}
				localFile.getParentFile().mkdirs();
				copyStream(is, new FileOutputStream(localFile));
				is.close();
				conn.disconnect();
				return true;
			}
			catch (Exception e)
			{
				Log.i("PDHttpLoader","can't copy file " + params[0] + " to " + localDir);
				try { is.close(); } catch (IOException ignored) {}
				conn.disconnect();
				// Removes the partly written file so a later cache check does not accept it as
				// complete.
				localFile.delete();
				Log.w("PDHttpLoader","Printing stacktrace.............:");
				e.printStackTrace();
				Log.w("PDHttpLoader","End of stacktrace................");
			}
			return false;
		}
	}
}

package com.norradex.videocore.internal;

import com.bn.nook.cloud.iface.Log;
import com.norradex.Tuple;
import com.norradex.videocore.locker.Exception.AuthenticationFailureException;
import com.norradex.videocore.locker.Exception.UnknownLockerException;
import com.norradex.videocore.locker.internal.LockerHeaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Every failure inside a call, including the argument checks, reaches the caller as
 * UnknownLockerException.
 */
public final class HttpUtils
{
	public enum HttpVerb
	{
		Delete("DELETE"), Get("GET"), Head("HEAD"), Post("POST"), Put("PUT");

		private String verbString;

		private HttpVerb(String verbString)
		{
			this.verbString = verbString;
		}

		@Override
		public String toString()
		{
			return verbString;
		}
	}

	/**
	 * @param httpMethod
	 *            The HTTP method to use in this request
	 * @param urlToApi
	 *            The URL to the end point to execute against
	 * @param headers
	 *            Any addition headers that might be needed.
	 * @param requestString
	 *            The request string to send.
	 * @return A Tuple of the HTTP Status code of the response; and the response
	 *         from the server.
	 */
	public static Tuple<Integer, String> sendAndReceiveDataSync(HttpVerb httpMethod,
			String urlToApi,
			Map<String, String> headers,
			String requestString) throws IOException,
			AuthenticationFailureException,
			UnknownLockerException
	{

		// The watch starts before validation, and the finally block always logs, so failed calls
		// are timed too.
		Stopwatch subMethodStopWatch = new Stopwatch();
		subMethodStopWatch.start();
		HttpURLConnection urlConnection = null;
		try
		{
			Log.d("HttpUtils", httpMethod + " " + urlToApi);
			// Check to make sure that the URL is not NULL
			if (urlToApi == null)
			{
				throw new IllegalArgumentException("URL must be Specified");
			}

			// Check to make sure that a Post or Put Request was sent in.
			if ((HttpVerb.Post == httpMethod || HttpVerb.Put == httpMethod) &&
					Ops.isNullOrEmpty(requestString))
			{
				throw new IllegalArgumentException("Request must be specified");
			}
			Log.d("HttpUtils", "----- Request------ \n" + requestString);
			// Transform the string into a URL
			URL requestUrl = new URL(urlToApi);

			// Make a connection
			urlConnection = (HttpURLConnection) requestUrl.openConnection();

			// Add the extra headers to the URL Connection
			if (headers != null)
			{
				Log.d("HttpUtils", "---------------BEGIN REQUEST HEADERS-----------------------");
				// Headers are added before any output stream or connect call, because
				// HttpURLConnection rejects request properties once connected.
				for (Map.Entry<String, String> e : headers.entrySet())
				{
					if (!Ops.isNullOrEmpty(e.getKey()) && !Ops.isNullOrEmpty(e.getValue()))
					{
						if (Ops.isInList(e.getKey(),
										 LockerHeaders.API_KEY.toString(),
										 LockerHeaders.AUTHORIZATION.toString()))
						{
							Log.d("HttpUtils", e.getKey() + ": (****)");
						}
						else
						{
							Log.d("HttpUtils", e.getKey() + ":" + e.getValue());
						}
					}
					// A null or empty key or value only skips the log line; the header is still
					// added.
					urlConnection.addRequestProperty(e.getKey(), e.getValue());
				}
				Log.d("HttpUtils", "---------------END REQUEST HEADERS-----------------------");
			}

			// Set the send all data that is sent for the request, if necessary

			switch (httpMethod)
			{
				case Post:
					// Setting doOutput without a request method makes HttpURLConnection send POST.
					urlConnection.setDoOutput(true);
					urlConnection.setFixedLengthStreamingMode(requestString.getBytes().length);
					PrintStream postOutput = new PrintStream(urlConnection.getOutputStream());
					postOutput.print(requestString);
					break;
				case Get:
					// GET is the connection's default method, so nothing needs to be set.
					break;

				case Delete:
					urlConnection.setRequestMethod("DELETE");
					break;
				case Head:
					urlConnection.setRequestMethod("HEAD");
					break;
				case Put:
					urlConnection.setDoOutput(true);
					// The method must be set before getOutputStream, which opens the connection.
					urlConnection.setRequestMethod("PUT");

					urlConnection.setFixedLengthStreamingMode(requestString.getBytes().length);
					PrintStream putOutput = new PrintStream(urlConnection.getOutputStream());		
					putOutput.print(requestString);					
					break;				
				default:
					throw new UnsupportedOperationException("Http Method "
							+ httpMethod.toString()
							+ " not supported yet.");
			}

			// Execute the request.
			urlConnection.connect();

			// Get the response code and data
			int httpResponseCode = urlConnection.getResponseCode();
			// For status 400 and above getInputStream throws, so those responses surface as
			// UnknownLockerException rather than in the Tuple.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));

			StringBuilder buffer = new StringBuilder();
			String line = null;

			while ((line = in.readLine()) != null)
			{
				// Every line, including the last, gets a trailing newline; an empty body yields
				// "".
				buffer.append(line + "\n");
			}
			in.close();

			String responseData = buffer.toString();
			if (responseData != null)
			{
				return new Tuple<Integer, String>(httpResponseCode, responseData);
			}

			Log.d("HttpUtils", "-------- NO Response------------");

			return new Tuple<Integer, String>(httpResponseCode, "");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any exception, checked or unchecked, is wrapped here with the original as the cause.
			throw new UnknownLockerException("Error while executing API. See inner exception for details.",
					ex);
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
			subMethodStopWatch.stop();
			Log.d("HttpUtilsInstrumentation",
					"Time Taken to Send and Receive Request (ms): "
							+ subMethodStopWatch.elapsedTimeInMilliseconds());
		}
	}

	/**
	 * @param httpMethod
	 *            The HTTP method to use in this request
	 * @param url
	 *            The URL to the end point to execute against
	 * @param headers
	 *            Any addition headers that might be needed.
	 * @param requestString
	 *            The request string to send.
	 * @return A Future for a Tuple of the HTTP Status code of the response; and the response
	 *         from the server.
	 */
	public static Future<Tuple<Integer, String>> sendAndReceiveDataASync(final HttpVerb httpMethod,
			final String url,
			final Map<String, String> headers,
			final String requestString) throws IOException
	{
		// Runs the sync call on the shared pool; its exceptions reach the caller from Future.get,
		// wrapped in ExecutionException.
		Future<Tuple<Integer, String>> task = VideoCoreThreadPool.getThreadPoolExecutorService()
				.submit(new Callable<Tuple<Integer, String>>()
				{
					public Tuple<Integer, String> call() throws Exception
					{
						return sendAndReceiveDataSync(httpMethod, url, headers, requestString);

					}
				});
		return task;
	}
}

/*
 * Runs one cloud command as a Runnable. run counts the attempt and calls performRequest, which
 * resolves the server URL, marshals the request into an HTTP POST with command and device headers,
 * executes it, and feeds the response body to an unmarshal handler bound to this request. Failures
 * become negative error codes reported through completeRequest2, which sends a status parcel and
 * payload to the response sender only if the progress monitor says the request is finished. Static
 * state shared by all instances counts live objects and records pending ids with their commands
 * for debug logging, and abort2 completes with a caller-given code before aborting the in-flight
 * POST.
 */
package bn.services.cloudproxy;

import android.content.Context;
import android.util.Log;

import bn.ereader.config.CloudRequestSvcConfig;
import bn.ereader.config.Constants;
import bn.ereader.config.ProtocolSettings;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.services.network.monitor.ConnectionMonitor;
import com.bn.messages.PlatformError;
import common.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;

final class Request implements Runnable {

	/**
	 * Callbacks into the owner of the request: onRequestExecution is called first thing in
	 * performRequest, and the boolean from onRequestCompletion decides whether completeRequest2
	 * goes on to send a response.
	 */
	public interface IProgressMonitor {
		boolean onRequestCompletion(Request request,
                                    int errorCode,
                                    PlatformError platformError);
		void onRequestExecution(Request request);
	}

	/**
	 * Incremented in the constructor and decremented in finalize, both under the Request.class
	 * lock; volatile so getLiveCount can read it without locking.
	 */
	private static volatile int liveCount = 0;
	
	static final boolean verbose = CloudRequestSvcConfig.VRB && CloudRequestSvcConfig.SVC;
	static final boolean debug = CloudRequestSvcConfig.DBG && CloudRequestSvcConfig.SVC;
	
	private static final boolean info = CloudRequestSvcConfig.INF && CloudRequestSvcConfig.SVC;
	private static final boolean httpLogging = CloudRequestSvcConfig.HTTP && CloudRequestSvcConfig.SVC;
	private static final boolean svcEnabled = CloudRequestSvcConfig.SVC;
	
	private ProtocolSettings protocolSettings;
	CloudService serviceHandler;
	private HttpService httpService;
	private volatile ResponseSender responseSender;
	private RequestListener listener;
	ProgressReporter progressReporter;
	private IBnCloudProgressHandler progressHandler;
	private IProgressMonitor progressMonitor;
	private Context context;

	/**
	 * Set only by abort2; performRequest reads it only to skip logging the exception that an
	 * aborted execution raises.
	 */
	private boolean aborted;
	private int runCount = 0;
	public BnCloudRequest request;
    private String model = "";

	private Marshaling.IUnmarshalHandler unmarshalHandler = new RequestUnmarshalHandler(this);
	/**
	 * Holds the POST while it executes so abortTransport, called from another thread through
	 * abort2, can abort it; cleared once aborted.
	 */
	private HttpPost httpPost;

	private long requestId = 0;

	private String logPrefix;
	
	/**
	 * idCounter gives each instance a unique id starting at 1; commandsById maps pending ids
	 * (boxed longs) to command names and is touched only inside static synchronized methods, so
	 * the Request.class lock guards it.
	 */
	private static AtomicLong idCounter = new AtomicLong(0);
	private static HashMap commandsById = new HashMap();

	public Request(
			Context context,
			BnCloudRequest request,
			IProgressMonitor monitor,
			ResponseSender sender,
			IBnCloudProgressHandler progressHandler,
			ProtocolSettings protocolSettings,
			HttpService httpService,
			CloudService serviceHandler,
			String model)
    {
		// Locks on Request.class, the same monitor the static synchronized methods use.
		synchronized (Request.class) {
			liveCount += 1;
		}

		if(verbose) logDebug(this+"Request("+request+")-->"+liveCount);
		// The id is assigned before it is registered in commandsById and before logPrefix is
		// built, so both use it; the verbose log just above still prints id 0 through toString.
		requestId = idCounter.incrementAndGet();
		aborted = false;
		
		logRequestExecution(true, requestId, request.command());
		logPrefix = "[" + requestId + "]: ";
		// A reporter exists only when the sender and its progress callback are both non-null,
		// which is why completeRequest2 null-checks it.
		if(sender != null && sender.getProgressCallback() != null) {
			progressReporter = new ProgressReporter(this, sender.getProgressCallback());						
		} else {
			progressReporter = null;
		}

		this.request = request;
		this.protocolSettings = protocolSettings;
		this.httpService = httpService;
		this.serviceHandler = serviceHandler;
		this.progressMonitor = monitor;
		this.responseSender = sender;
		this.progressHandler = progressHandler;
		this.context = context;
        this.model = model;
	}
	
	public static int getLiveCount() {
		return liveCount;
	}
	
	public static synchronized List getRequestIds() {
		return new ArrayList(commandsById.keySet());
	}
	
	public static synchronized int getPendingCount() {
		return commandsById.size();
	}

	/**
	 * Logs and removes an id at most once: if a request completes with id 5 and is later
	 * finalized, the second call finds no key 5 and logs nothing.
	 */
	public static synchronized void logCompletion(long requestId, String reason) {
		if(commandsById.containsKey(requestId)) {
			logRequestExecution(false, requestId, (String)commandsById.get(requestId), reason);
			commandsById.remove(requestId);
		}
	}

	/**
	 * Clears the pending entry before consulting the monitor, so the id leaves commandsById even
	 * when the monitor reports the request as unfinished and no response is sent.
	 */
	synchronized void completeRequest2(
			final int errorCode, final byte[] data, final byte[] returnedBytes, PlatformError returnedError)
    {
		if(debug) logDebug("completeRequest(e="+errorCode+","+data+","+returnedError);
		logCompletion(this.requestId, "Completed");
		if(!progressMonitor.onRequestCompletion(this, errorCode, returnedError)) {
			if(debug) logDebug("completeRequest(): request not finished, not executing client callback.");
			return;
		}
		RequestStatusParcel status = new RequestStatusParcel(
				requestId, errorCode, this.request.identifier());
		
		//if we didn't get an error response but we got a PlatformError, extract it here
		byte[] error = returnedBytes;
		// Example: errorCode 0, returnedBytes null and a PlatformError given produce error bytes
		// from Marshaling.toBytes(returnedError); with a non-zero code or existing error bytes,
		// returnedError is ignored.
		if(errorCode == 0 && error == null && returnedError != null) {
			if(info) Log.i("BnCloudRequestSvc-Request", "Using PlatformError("+returnedError+") as request error");
			error = Marshaling.toBytes(returnedError);
		}
		
		responseSender.sendResponse(status, data, error);
		
		if(null != progressReporter){
			progressReporter.finish();	    	
		}
	}

	void logDebug(String msg)
    {
		Log.d("BnCloudRequestSvc-Request", logPrefix + msg);
	}

	private void logInfo(String msg)
    {
		Log.i("BnCloudRequestSvc-Request", logPrefix + msg);
	}

	private void logErrorMessage(String msg)
    {
		Log.e("BnCloudRequestSvc-Request", logPrefix + msg);
	}

	private void logError(String msg, Throwable e)
    {
		Log.e("BnCloudRequestSvc-Request", logPrefix + msg, e);
	}
	
	/**
	 * Writes a "+" line when a request starts and a "-" line with the reason when it ends.
	 */
	private static void logRequestExecution(boolean adding, long requestId, String entry, String reason) {
		if(adding) {
		   DebugLog.log("Proxy", "+ " + requestId + " " + entry);
		} else {
			DebugLog.log("Proxy", "- " + requestId + " " + entry + " " +reason);				
		}
	}
	
	/**
	 * Only the adding branch records anything; removal happens in logCompletion.
	 */
	private static synchronized void logRequestExecution(boolean adding, long requestId, String entry) {
		if(adding) {
			commandsById.put(requestId, entry);
			logRequestExecution(adding, requestId, entry, "Executing");
		}
	}

	/**
	 * Completes with -301 when no URL can be resolved and -119 when there is no HTTP service;
	 * otherwise every exception inside the try is mapped to a code and reported, and the finally
	 * block closes any stream that was opened.
	 */
	private void performRequest()
    {
        boolean errorIsTransient = false;
		InputStream inputStream = null;

		this.progressMonitor.onRequestExecution(this);
		String commandUrl = resolveServerUrl();
		if(StringUtil.isEmpty(commandUrl)) {
			if(verbose) Log.e("BnCloudRequestSvc-Request", "Failed to retrieve URL, cancelling request");
			this.completeRequest2(-301, null, null, null);
		} else if(httpService == null) {
			if(verbose) Log.e("BnCloudRequestSvc-Request", "HTTP Service is null, cancelling request");
			this.completeRequest2(-119, null, null, null);
		} else {
			
			HttpClient httpClient = httpService.getHttpClient();

			PlatformError error = null;
			int errorCode = 0;

			try {
				HttpPost post = new HttpPost(commandUrl);
				post.setHeader("Bn-Command", request.command());
				post.setHeader("Bn-Model", model);
				post.setHeader("Bn-Swversion", protocolSettings.deviceVersion());
				post.setHeader("Bn-DeviceID", AppUtils.getDeviceId());
				post.setHeader("Bn-Build", Constants.APP_VERSION);

				// The body is the request message marshaled together with command, version, device
				// version and the sync-without-user-auth flag.
				byte[] bytes = Marshaling.marshal(request.message(),
						request.command(), request.version(), protocolSettings.deviceVersion(),
						request.syncWithoutUserAuth());
				ByteArrayEntity bae = new ByteArrayEntity(bytes);
				post.setEntity(bae);
				// Stored before execute so an abort arriving during the network call can reach
				// this POST.
				httpPost = post;

				if (debug) {
					logDebug("Executing request : " + commandUrl + 
							" Bn-Command : "+request.command()
							+ " Bn-Model : "+ model
							+ " Bn-Swversion : "+protocolSettings.deviceVersion()
							+ " Bn-DeviceID : "+AppUtils.getDeviceId()
							+ " Bn-Build : "+Constants.APP_VERSION);
				}
				
				// Tells the progress handler the request has reached the cloud-communication stage
				// before the blocking execute call.
				this.progressHandler.progress(new DefinitionPopup(this.requestId, BnCloudRequestProgress.BnCloudRequestStage.COMMUNICATING_WITH_CLOUD));

                HttpResponse httpResponse = httpClient.execute(post);
                if (httpLogging) {
                    logInfo(request.command() + " <-- " + httpResponse.getStatusLine());
                }
                int httpHeaderErrorCode = httpResponse.getStatusLine().getStatusCode();
                // Any status from 400 to 599 becomes -100; for example 503 fails here while 302
                // goes on to entity handling.
                if ( 400 <= httpHeaderErrorCode && httpHeaderErrorCode <= 599) {
                    //Default errorCode as -100 if the status code of the HTTP response is in error range, else errorCode is 0.
                    errorCode = -100;
                }
                if (errorCode != 0) {
                    logErrorMessage("HTTP request failed, err= " + httpResponse.getStatusLine());
                    HttpEntity errorEntity = httpResponse.getEntity();
                    if (errorEntity != null) {
                        // The error body is not read; the stream is only taken so the finally
                        // block closes it.
                        inputStream = errorEntity.getContent();
                    }
                    this.completeRequest2(-100, null, null, null);
                    return;
                }
               
				HttpEntity httpEntity = httpResponse.getEntity();
                
				// A missing entity and a zero content length both complete as success with no
				// data; an unknown length (-1) goes on to unmarshalling.
				if (httpEntity == null) {
					// Response body is empty. Request succeeded with no
					// data.
					logErrorMessage("No entity in HTTP respone.");
					this.completeRequest2(0, null, null, null);
					return;
				}

				if(0L == httpEntity.getContentLength()){
					// content length is zero,
					logErrorMessage("Response entity content length is zero");
					this.completeRequest2(0, null, null, null);
					return;					
				}
				if (debug) {
					logDebug("Entity len= " + httpEntity.getContentLength());
				}

				inputStream = httpEntity.getContent();
				Marshaling.unmarshal(inputStream, this.unmarshalHandler);
			} catch (Exception ex) {
				DebugLog.error("BnCloudRequestSvc-Request", ex.getMessage());
				if(!aborted) logError(request.command() + " Exception during request execution", ex);
				
				//try and figure out what went wrong and map it onto a cloud-api recognized
				//  error code.
				ConnectionMonitor.reportFailure();
				errorCode = mapToErrorCode(ex);
				
				if(info) Log.i("BnCloudRequestSvc-Request", "mapToErrorCode("+ex+")-->"+errorCode);
				
				// Only non-IO exceptions (code -101) are flagged transient, and the flag is used
				// only for the log line below.
				if(-101 == errorCode) {
					errorIsTransient = true;
				}

				if(verbose) Log.v("BnCloudRequestSvc-Request", "isTransientError("+errorCode+")-->"+errorIsTransient);
								
				String strError = String.valueOf(errorCode);
				error = PlatformError.newBuilder().setCode(strError).setMessage(ex.toString()).build();
	            completeRequest2(errorCode, null, error.toByteArray(), null);
		    } finally {
                // Runs on every path, including the early returns, so an opened entity stream is
                // always closed.
                if (inputStream != null) {
                	try {
                		inputStream.close();
                	} catch (IOException e) {
                		if(info) logInfo("Error closing stream: " + e);
                	}
				}
			}
		}
	}
	
	/**
	 * Non-IOExceptions give -101 and unmatched IOExceptions give -121. InterruptedIOException is
	 * tested first and split further, because ConnectTimeoutException and SocketTimeoutException
	 * both extend it: a SocketTimeoutException gives -132, and any other interrupted IO gives
	 * -130.
	 */
	private int mapToErrorCode(Exception ex) {
		int errorcode = -110;
		if(ex instanceof IOException) {
			if(ex instanceof InterruptedIOException) {
				if(ex instanceof ConnectTimeoutException){
					errorcode = -131;
				} else if (ex instanceof SocketTimeoutException){
					errorcode = -132;
				} else {			
					errorcode = -130;				
				}
			} else if (ex instanceof UnknownServiceException) {
				errorcode = -110;					
			} else if (ex instanceof HttpRetryException) {
				errorcode = -111;
			} else if (ex instanceof MalformedURLException) {
				errorcode = -112;
			} else if (ex instanceof SocketException) {
				errorcode = -113;
			} else if (ex instanceof UnknownHostException) {
				errorcode = -114;
			} else if (ex instanceof UnknownServiceException) {
				errorcode = -110;
			} else if (ex instanceof ClientProtocolException) {
				errorcode = -115;
			} else if (ex instanceof ClosedChannelException) {
				errorcode = -116;
			} else if ((Object) ex instanceof NoHttpResponseException) {
				errorcode = -117;
			} else if ((Object) ex instanceof ProtocolException) {
				errorcode = -118;
			} else if ((Object) ex instanceof ConnectionClosedException) {
				errorcode = -119;
			} else if ((Object) ex instanceof MalformedChunkCodingException) {
				errorcode = -120;
			} else {
				errorcode = -121;
			}
		} else {
			errorcode = -101;
		}

		return errorcode;
	}

	/**
	 * Tries the settings up to 3 times, sleeping 1 second after each null, so a URL that never
	 * appears costs about 3 seconds before null is returned; an interrupted sleep is logged and
	 * the loop continues.
	 */
	private String resolveServerUrl()
    {
		final int maxTries = 3;
		int numTries = 0;
		String url = null;

		while(url == null && numTries < maxTries) {
			url = protocolSettings.getServerUrl();
			if(url == null) {
				try {
					if(verbose) Log.v("BnCloudRequestSvc-Request", "Sleep");
					Thread.sleep(1000);
				} catch(InterruptedException ie) {
					if(verbose) Log.e("BnCloudRequestSvc-Request", "runImpl exception", ie);								
				}
                numTries += 1;
			}
		}
		
		if(verbose) Log.v("BnCloudRequestSvc-Request", "Command Url: " + url);

		return url;
	}

	/**
	 * Completes with the caller's code before aborting the transport. If the aborted execute then
	 * throws, the catch in performRequest calls completeRequest2 again, and the monitor's answer
	 * decides whether a second response is sent.
	 */
	public final void abort2(int errorCode)
    {
		String errorMsg = "-->abort("+errorCode+")";
		if(info) logDebug(errorMsg);

		aborted = true;
		completeRequest2(errorCode, null, null, null);
		abortTransport();

		if(verbose) logDebug("<--abort()");
    }

	/**
	 * Synchronized so a concurrent abort sees the httpPost reference and clears it once.
	 */
	private synchronized void abortTransport()
    {
        if (httpPost != null) {
			if(verbose) logDebug("Aborting HTTP transaction");
            httpPost.abort();
            httpPost = null;
        }
    }
	
	public final void setListener(RequestListener listener)
    {
		this.listener = listener;
	}

	public final int getRunCount()
    {
		return runCount;
	}
	
	public final BnCloudRequest getRequest()
	{
		return request;
	}

	public final long getRequestId()
	{
		return requestId;
	}

	/**
	 * Removes a request that was collected without completing from the pending map, and keeps
	 * liveCount balanced with the constructor.
	 */
	@Override
	protected final void finalize() throws Throwable
    {
		logCompletion(requestId, "Finalized");
		synchronized (Request.class) {
			liveCount -= 1;
		}
		if(verbose) logDebug(this+".finalize()--> "+liveCount);
		super.finalize();
	}

	public final RequestListener getListener()
    {
		return listener;
	}

	/**
	 * Exceptions inside performRequest's try are handled there; anything escaping it, such as a
	 * failure in the monitor callback or in completeRequest2, is caught here as a Throwable and
	 * reboots the service.
	 */
	public final void run()
    {
        // track run count
		if(debug) {
			logDebug(request.command()+" -->run()");
		}
		
		++runCount;
		try {
			performRequest();
		} catch(Throwable t) {
			if(verbose) {
				Log.e("BnCloudRequestSvc-Request", request.command()+" runImpl() failed", t);
			}
			// Any unexpected failure reboots the service.
			BnCloudRequestSvc.reboot("Request.runImpl() raised: " + t);
		} finally {
			if(debug) {
				logDebug("<--run()");
			}
		}
	}
	
	@Override
	public String toString() {
		return "Request["+requestId+"]";
	}
}

/*
 * Runs one cloud request and delivers its outcome to subclass hooks on the main thread. execute,
 * called on the main thread, lets the subclass build a request and hands it to the service manager
 * with this object as both result and progress callback. Those callbacks arrive on a binder
 * thread, parse or classify the result, and post it as a Message whose what is a Resolution
 * ordinal and whose obj is the response or a CloudRequestError. SingleResolutionHandler on the
 * main looper acts only on the first such message: it optionally shuts the manager down,
 * dispatches to main_processResponse or main_processError, and then calls main_post.
 */
package com.lorvoro.cloudcall;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestProgress;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudProgressHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.nook.cloud.iface.Log;
import com.google.protobuf.InvalidProtocolBufferException;

public abstract class CloudRequestExecutor<R> implements IBnCloudCallbackHandler, IBnCloudProgressHandler {

	private static final String TAG = "CloudRequestExecutor";

    private BnCloudRequestSvcManager bncrSvcManager;
    private Handler handler;
	/**
	 * Set on the first execute call; a second call throws before doing any other work, so each
	 * instance runs one request.
	 */
	private boolean executeHasBeenCalled;
	private boolean allowNullResponse;

    /**
     * When true, the service manager is shut down as soon as the request resolves, whether it
     * succeeded or failed.
     */
    private boolean autoRelease;

	// Called on the Main Thread
	protected void main_pre() { }

    public CloudRequestExecutor(BnCloudRequestSvcManager bncrSvcManager) {
        this(bncrSvcManager, false);
    }

    public CloudRequestExecutor(BnCloudRequestSvcManager bncrSvcManager, boolean autoRelease) {
        if(bncrSvcManager == null) {
            throw new IllegalArgumentException("null IBnCloudRequestHandler not allowed");
        }

        this.bncrSvcManager = bncrSvcManager;
		// The handler is bound to the main looper, so that looper's thread is what execute checks
		// against and where every outcome hook runs.
		this.handler = new SingleResolutionHandler();
        this.autoRelease = autoRelease;
    }

    public void setAllowNullResponse(boolean allowNullResponse) {
        this.allowNullResponse = allowNullResponse;
    }

	// MAIN THREAD ONLY
	public void execute() {
		if(executeHasBeenCalled) {
			throw new IllegalStateException("You may not reuse CloudRequestExecutor");
		}

		executeHasBeenCalled = true;

		// Off the main thread the request is never sent, but the failure is still posted and
		// delivered on the main thread through the handler.
		if(Thread.currentThread() != handler.getLooper().getThread()) {
			submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_EXECUTE_CALLED_FROM_NON_MAIN_THREAD));
			return;
		}

		main_pre();

        try {
            BnCloudRequest request = main_createRequest();

            if(request == null) {
                // Signal an error of some sort
				submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_EXECUTE_REQUEST_NULL));
				return;
            }

            try {
                Log.d(TAG, "executing request " + request.command());
                // Passing this object as both handlers routes results to handle and stage changes
                // to progress; the returned status only signals an up-front rejection.
                long status = bncrSvcManager.execute(request, this, this);

                if (status == BnCloudRequestSvcManager.REQUEST_REJECTED_INSUFFICIENT_RIGHTS) {
                    // Signal an error of some sort
					submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_EXECUTE_REQUEST_CREATION_INSUFFICIENT_RIGHTS));
					return;
                } else if (status == BnCloudRequestSvcManager.REQUEST_REJECTED_INSUFFICIENT_RESOURCES) {
                    // Signal an error of some sort
					submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_EXECUTE_REQUEST_CREATION_INSUFFICIENT_RESOURCES));
					return;
                }
            } catch (ServiceUnavailableException e) {
                // Signal an error of some sort
				submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_EXECUTE_SERVICE_UNAVAILABLE));
				return;
            }
        }
        catch(Exception e) {
			// Any other exception from main_createRequest or from sending the request becomes a
			// request-creation error; ServiceUnavailableException is caught separately above.
			e.printStackTrace();
			// Signal an error of some sort
			submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_EXECUTE_REQUEST_CREATION_ERROR));
        }
    }

	// BINDER THREAD
	@Override
	public void handle(BnCloudRequestStatus status, byte[] responseBuffer, byte[] errorBuffer) {
        // The error body is checked before the status, so a parsed error is reported as
        // FAIL_RESPONSE_CONTAINED_ERROR whatever the status says.
        if(errorBuffer != null) {
            try {
                GpbCommons.Error error = GpbCommons.Error.parseFrom(errorBuffer);
                Log.d(TAG, "error response for " + status.command() + " - { code=" + error.getErrorCode() + " text=" + error.getErrorText() + " desc="+ error.getErrorDesc()+ "}");
				submitResolutionError(new CloudRequestError.GpbcError(Resolution.FAIL_RESPONSE_CONTAINED_ERROR, error));
            }
            catch(InvalidProtocolBufferException e) {
				e.printStackTrace();
                // apparently the error itself is unparseable
				submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_RESPONSE_CONTAINED_ERROR_UNPARSABLE));
            }

            return;
        }

        if(false == status.isOk()) {
            // Signal an error of some sort
			submitResolutionError(new CloudRequestError.BcrsError(Resolution.FAIL_RESPONSE_STATUS_NOT_OK, status));
            return;
        }

        try {
            // After setAllowNullResponse(true), a null buffer is passed on to
            // binder_parseResponse, which then has to handle null.
            if(responseBuffer == null && !allowNullResponse) {
                // Signal an error of some sort
				submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_RESPONSE_BUFFER_NULL));
            }
            else {
				// Parsing runs on the binder thread, so the main thread receives only the finished
				// object. Protocol buffer parse failures and all other exceptions map to separate
				// resolutions.
				R response = binder_parseResponse(responseBuffer);
				submitResolutionSuccess(response);
            }
        }
        catch(InvalidProtocolBufferException e) {
			e.printStackTrace();
			submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_PARSE_RESPONSE_GPB));
            // Signal an error of some sort
        }
        catch(Exception e) {
			e.printStackTrace();
			submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_PARSE_RESPONSE_OTHER));
            // Signal an error of some sort
        }
	}

	// BINDER THREAD
	@Override
    public void progress(BnCloudRequestProgress progress) {
        // A request waiting for authentication is treated as not authenticated.
        if(progress.requestStage() == BnCloudRequestProgress.BnCloudRequestStage.WAITING_FOR_AUTHENTICATION) {
			// Resolves the request as failed at once. Any later result from handle is dropped
			// because the handler has already resolved.
			submitResolutionError(new CloudRequestError.OtherError(Resolution.FAIL_NOT_AUTHENTICATED));
        }
    }

	// MAIN THREAD
	protected void main_post() { }

	// MAIN THREAD
	// Factory may return `null` if failed to construct.
	protected abstract BnCloudRequest main_createRequest();

	// BINDER THREAD
	protected abstract R binder_parseResponse(byte[] responseBuffer) throws InvalidProtocolBufferException;

	// MAIN THREAD
	protected abstract void main_processResponse(R response);

	// MAIN THREAD
	protected abstract void main_processError(CloudRequestError cloudError);

	private void submitResolutionError(CloudRequestError error) {
		// The ordinal travels as the message's what and is turned back into a Resolution with
		// values() in the handler.
		Message message = handler.obtainMessage(error.getResolution().ordinal(), error);
		message.sendToTarget();
	}

	private void submitResolutionSuccess(R response) {
		Message message = handler.obtainMessage(Resolution.SUCCESS.ordinal(), response);
		message.sendToTarget();
	}

	public enum Resolution {
		SUCCESS,

		FAIL_EXECUTE_CALLED_FROM_NON_MAIN_THREAD,
		FAIL_EXECUTE_REQUEST_CREATION_ERROR,
		FAIL_EXECUTE_REQUEST_NULL,
		FAIL_EXECUTE_SERVICE_UNAVAILABLE,
		FAIL_NOT_AUTHENTICATED,

		FAIL_RESPONSE_CONTAINED_ERROR,
		FAIL_RESPONSE_CONTAINED_ERROR_UNPARSABLE,

		FAIL_RESPONSE_STATUS_NOT_OK,

		FAIL_PARSE_RESPONSE_GPB,
		FAIL_RESPONSE_BUFFER_NULL,
		FAIL_PARSE_RESPONSE_OTHER,

		FAIL_EXECUTE_REQUEST_CREATION_INSUFFICIENT_RIGHTS,
		FAIL_EXECUTE_REQUEST_CREATION_INSUFFICIENT_RESOURCES;

		/**
		 * Builds a short code from the letter after each underscore.
		 * For example FAIL_EXECUTE_REQUEST_NULL would return ERN.
		 */
		public String getNameAsCode() {
			// The loop starts at index 1, so the first letter is never used. A name with no
			// underscore, such as SUCCESS, yields an empty string.
			StringBuilder sb = new StringBuilder();
			String name = this.name();
			for(int i=1; i<name.length(); i++) {
				char previous = name.charAt(i-1);
				if(previous == '_') {
					sb.append(name.charAt(i));
				}
			}

			return sb.toString();
		}
	}

	private class SingleResolutionHandler extends Handler {
		private boolean resolved;

		private SingleResolutionHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public final void handleMessage(Message msg) {
			// Only the first message is acted on. Later ones, such as a result arriving after an
			// authentication failure, are ignored, so the hooks and main_post run once.
			if(!resolved) {
				resolved = true;

				// Shutdown happens before the outcome hooks run.
				if(autoRelease) {
					bncrSvcManager.shutdown();
				}

				Resolution resolution = Resolution.values()[msg.what];

				if(resolution == Resolution.SUCCESS) {
					Log.d(TAG, "succeeded");

					// The cast holds because only submitResolutionSuccess posts SUCCESS, and it
					// passes the parsed R, which can be null when null responses are allowed.
					@SuppressWarnings("unchecked")
					R response = (R)msg.obj;
					main_processResponse(response);
				}
				else {
					Log.d(TAG, "failed " + resolution);
					CloudRequestError error = (CloudRequestError)msg.obj;
					main_processError(error);
				}

				main_post();
			}
		}
	}
}

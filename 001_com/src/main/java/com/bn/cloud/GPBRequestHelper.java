/*
 * Obtains a cloud request handler asynchronously and forwards requests to it. The constructor
 * posts a message to an Android Handler, which asks IBnCloudRequestHandler for a handler. The
 * IUser callback either stores the result in a volatile field or clears the field and retries
 * after three seconds. submit runs a request directly once the field is set; otherwise it runs it
 * on a background thread that polls for the field.
 */
package com.bn.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bn.nook.cloud.iface.Log;

public class GPBRequestHelper {

	private volatile IBnCloudRequestHandler mCloudRequestHandler;
	private Context mContext;
	
	public GPBRequestHelper(Context context) {
		mContext = context;
		// m_handler already exists here because field initializers run before the constructor
		// body, and the Handler binds to the constructing thread's Looper.
		m_handler.sendEmptyMessage(OBTAIN_CLOUD_REQUEST_HANDLER);
	}
	
	public long submit(BnCloudRequest request, IBnCloudCallbackHandler handler) throws ServiceUnavailableException {
		if (mCloudRequestHandler == null) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					int count = 1;
					
					while (mCloudRequestHandler == null && count <= 5) {
						try {
							// The wait grows by one second per try (1, 2, 3, 4, 5 s), so the
							// thread waits up to 15 s in total before giving up.
							Thread.sleep(1000 * count);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						count++;
					}
					
					try {
						if (mCloudRequestHandler == null) {
							throw new ServiceUnavailableException("Service not ready");
						}
						mCloudRequestHandler.execute(request, handler);
					} catch (ServiceUnavailableException e) {
						e.printStackTrace();
					}
				}}).start();
			// Returns 0, the INVALID_REQUEST_ID value, because the real id is only known on the
			// background thread, which discards it.
			return 0;
		}
		
		try {
			return mCloudRequestHandler.execute(request, handler);
		} catch (Throwable t) {
			throw t;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (mCloudRequestHandler != null)
				mCloudRequestHandler.shutdown();
		} finally {
			super.finalize();
		}
	}
	
	public void shutdown() throws Throwable {
		// Delegates to finalize, which shuts down the request handler if one was obtained.
		finalize();
	}
	
    private static final int CLOUD_REQUEST_HANDLER_READY = 1;
    private static final int OBTAIN_CLOUD_REQUEST_HANDLER = 2;
   
    private IBnCloudRequestHandler.IUser m_cloudRequestHandlerUser = new IBnCloudRequestHandler.IUser() {
        public void bnCloudRequestHandlerReady(IBnCloudRequestHandler cloudReqHandler) {
            mCloudRequestHandler = cloudReqHandler ;
            m_handler.sendEmptyMessage(CLOUD_REQUEST_HANDLER_READY) ;
        }
        public void bnCloudRequestHandlerFailure() {
            mCloudRequestHandler = null ;
            m_handler.sendEmptyMessageDelayed(OBTAIN_CLOUD_REQUEST_HANDLER, 3000) ;
        }
    };
    
    private Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case CLOUD_REQUEST_HANDLER_READY:
                        break;
                    case OBTAIN_CLOUD_REQUEST_HANDLER: {
                        try {
                            IBnCloudRequestHandler.getRequestHandler(mContext, m_cloudRequestHandlerUser);
                        } catch (ServiceUnavailableException ex) {
                        	Log.e("Nook", "Cannot get handle on BN Cloud Request Service", ex);
                            // The lookup failed immediately, so it is retried after the same
                            // three-second delay as the failure callback.
                            m_handler.sendEmptyMessageDelayed(OBTAIN_CLOUD_REQUEST_HANDLER, 3000) ;
                        }
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            } catch (Throwable ex) {
            	Log.e("Nook", "Unexpected", ex) ;
            }
        }
    };	
}

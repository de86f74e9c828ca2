/*
 * A bound service that hands every client the same IReaderService binder. Each call logs a line
 * and then passes its strings straight to the static methods of the native interface class.
 */
package com.bn.nook.readerservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.draverel.util.AdobeNativeInterface;

public class ReaderService extends Service {

	private static final String TAG = ReaderService.class.getSimpleName();
	
    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG," [READER-SERVICE]  [onBind] BINDING TO READER SERVICE .......");
        return mBinder;
    }

    /**
     * The second argument of the interface's setLicense arrives here as productType. Remote calls
     * arrive one-way, so the caller gets no result or error from these methods.
     */
    private final IReaderService.Stub mBinder = new IReaderService.Stub() {
        public void setLicense(String licensePath, String productType, String license) {
            Log.v(TAG," [READER-SERVICE]  [setLicense] SET LICENSE CALLED .......");
			AdobeNativeInterface.setLicense(licensePath, productType, license);
        }
        
        public void setCCHash(String hash) {
            Log.v(TAG," [READER-SERVICE]  [setCCHash] SET CC HASH CALLED .......");
			AdobeNativeInterface.setHash(hash);
        }
    };

    

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG," [READER-SERVICE]  [onCreate] Called .........");
    }

    

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG,  " [READER-SERVICE]  [onDestroy] Called .........");
    }
}

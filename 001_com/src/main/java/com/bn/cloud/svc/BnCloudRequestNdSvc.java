/*
 * Android Service shell that forwards its lifecycle and bind callbacks to a BnCloudRequestSvc
 * built with this service. All of the behaviour lives in that delegate.
 */
package com.bn.cloud.svc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bn.cloud.BnCloudRequestSvc;

public class BnCloudRequestNdSvc extends Service {
    private BnCloudRequestSvc m_impl;
    
    public BnCloudRequestNdSvc() {
        m_impl = new BnCloudRequestSvc(this);
    }

    public void onCreate() {
        m_impl.onCreate();
    }    
    
    public void onDestroy() {
        m_impl.onDestroy();
    }
    
    public void onLowMemory() {
        m_impl.onLowMemory();
    }
    
    public IBinder onBind(Intent intent) {
        return m_impl.onBind(intent);
    }
}

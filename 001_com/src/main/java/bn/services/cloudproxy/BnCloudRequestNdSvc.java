/*
 * An Android Service shell that forwards onBind and the lifecycle callbacks to a
 * BnCloudRequestSvc, which it builds in its constructor and hands itself as the context.
 */
package bn.services.cloudproxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BnCloudRequestNdSvc extends Service {
    private BnCloudRequestSvc m_impl;

    public BnCloudRequestNdSvc() {
        super();
        // The implementation keeps this service as its Context. It registers receivers and starts
        // its dispatcher thread only when onCreate is forwarded.
        m_impl = new BnCloudRequestSvc(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return m_impl.onBind(intent);
    }

    @Override
    public void onCreate() {
        m_impl.onCreate();
    }

    @Override
    public void onDestroy() {
        m_impl.onDestroy();
    }

    @Override
    public void onLowMemory() {
        m_impl.onLowMemory();
    }

}

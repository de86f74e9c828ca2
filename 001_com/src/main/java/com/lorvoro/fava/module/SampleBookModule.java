/*
 * Handles the single buyNow call by forwarding the EAN from parameters index 0 in an explicit
 * broadcast to BuyNowReceiver. Any other method name throws, and destroy has nothing to release.
 */
package com.lorvoro.fava.module;

import android.content.Context;
import android.content.Intent;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.fava.receivers.BuyNowReceiver;
import com.lorvoro.util.AndroidUtils;

import org.json.JSONArray;

public class SampleBookModule implements IModule {
    private String TAG = SampleBookModule.class.getSimpleName();
    private Context context;

    public SampleBookModule(Context context) {
        this.context = context;
    }

    public Object callMethod(String functionName, JSONArray parameters) throws Exception {
        if (functionName.equals("buyNow")) {
            return buyNow(parameters.getString(0));
        }
        else {
            throw new Exception("Invalid method name " + functionName);
        }
    }

    /**
     * Returns true once the broadcast is handed to AndroidUtils.sendBroadcastForO, without waiting
     * for the receiver to act on it.
     */
    private boolean buyNow(String ean) {
        Intent broadCast = new Intent(context, BuyNowReceiver.class);
        Log.d(TAG, "buyNow: " + ean);
        broadCast.putExtra("ean", ean);
        AndroidUtils.sendBroadcastForO(context, broadCast);

        return true;
    }

    public void destroy() {
    }
}

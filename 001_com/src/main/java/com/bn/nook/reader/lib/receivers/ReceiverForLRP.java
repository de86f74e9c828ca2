package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.ugc.UGCLRP;

public class ReceiverForLRP extends BroadcastReceiver
{
    private static final String TAG = ReceiverForLRP.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // All the handling is in UGCLRP. This receiver only passes the context and intent on
        // unchanged.
        UGCLRP.getInstance().onReceive(context, intent);
    }
}

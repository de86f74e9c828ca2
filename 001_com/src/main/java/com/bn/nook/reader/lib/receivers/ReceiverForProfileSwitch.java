package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.util.ReaderApplication;

/**
 * Only finishes the reader activity. When no reader activity exists, the broadcast has no effect.
 */
public class ReceiverForProfileSwitch extends BroadcastReceiver
{
    private static final String TAG = ReceiverForProfileSwitch.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// when profile is switched while app is running, finish the reader activity.
        if(ReaderApplication.getActivity() != null)
    	   ReaderApplication.getActivity().finish();
      }
}

package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.util.ReaderApplication;

public class ReceiverForLRP extends BroadcastReceiver
{
    private static final String TAG = ReceiverForLRP.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // All the handling is in the reader's reading point manager. This receiver only passes the
        // intent on unchanged.
        ReaderApplication.getActivity().getUGCLRP().onLrpReceived(intent);
    }
}

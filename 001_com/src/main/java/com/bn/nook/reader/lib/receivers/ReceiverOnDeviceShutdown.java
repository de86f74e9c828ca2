package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.util.ReaderApplication;

public class ReceiverOnDeviceShutdown extends BroadcastReceiver
{
    private static final String TAG = ReceiverOnDeviceShutdown.class.getSimpleName();

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
    	// The reader activity may already be gone; ignore any failure here.
    	try {
    		if(ReaderApplication.getActivity().isBookOpen()) { // Process only when a book is opened.
    			// Stores the LRP as on a pause, so it is saved before the device goes down.
    			ReaderApplication.getActivity().saveCurrentLocation();
    		}
    	} catch(Exception e) {
    	}
    }
}

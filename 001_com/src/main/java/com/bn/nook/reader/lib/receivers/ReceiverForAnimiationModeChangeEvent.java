package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.util.ReaderActivityLib;

/**
 * Registered by the lib reader screen for the page-turn animation change that the reader settings
 * store and announce: the screen reads its navigation mode again for its kind of book.
 */
public class ReceiverForAnimiationModeChangeEvent extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof ReaderActivityLib) {
            ReaderActivityLib activity = (ReaderActivityLib) context;
            activity.setReaderType(activity.isNewspaper()
                    ? ReaderActivityLib.ReaderType.READER_TYPE_RMSDK_NEWSPAPER
                    : ReaderActivityLib.ReaderType.READER_TYPE_RMSDK_BOOK);
        }
    }
}

package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lrp.LastReadingPointManager;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class ReceiverForLRP extends BroadcastReceiver
{
    private static final String TAG = ReceiverForLRP.class.getSimpleName();

    private final LastReadingPointManager lrpManager;

    public ReceiverForLRP() {
        this(null, null);
    }

    /** A reader that keeps its own reading point manager (the EPUB3 reader) hands it in here. */
    public ReceiverForLRP(Context context, LastReadingPointManager lrpManager) {
        this.lrpManager = lrpManager;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // All the handling is in the reader's reading point manager. This receiver only passes the
        // intent on unchanged.
        (lrpManager != null ? lrpManager : ReaderApplication.getActivity().getUGCLRP()).onLrpReceived(intent);
    }
}

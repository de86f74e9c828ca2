/*
 * Applies an annotation change broadcast to the open book when the broadcast's ean matches the
 * current book state. It first starts the activity's index thread, then passes the annotation, a
 * remove flag and the purchase state to the bookmark store.
 */
package com.bn.nook.reader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import app.display.DebugFlags;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;

import reader.state.BookState;

import app.lrp.Annotation;
import app.lrp.AnnotationSet;

public class ReceiverForHighlightUpdated extends BroadcastReceiver {
    public ReaderActivity activity;

    public ReceiverForHighlightUpdated(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean removeAnnotation 
            = intent.getBooleanExtra("com.bn.nook.highlightnotes.extra.REMOVE_ANNOTATION", false);

        String ean = intent.getStringExtra("ean");
        String myEan = BookState.getInstance().getEan();
        // The highlights screen and the note screen send the store's view of the annotation.
        Parcelable extra = intent.getParcelableExtra("extra_ugc_annotation");
        // Store annotations are converted with AnnotationSet.fromStore. Any other value is cast
        // directly, so a null extra stays null and the update is skipped below.
        Annotation mAnnotation = extra instanceof AnnotationsStorage.Annotation
            ? AnnotationSet.fromStore((AnnotationsStorage.Annotation) extra) : (Annotation) extra;

        if (DebugFlags.DEBUG) {
            Log.d("ReceiverForHighlightUpdated", "onReceive: ean = " + ean + ", myEan = " + myEan + ", annotation = " + mAnnotation);
        }

        // The ean match ignores case, and a null ean from the intent fails it.
        if (myEan.equalsIgnoreCase(ean) && mAnnotation != null && activity != null) {
            activity.startIndexThread();
            activity.getBookmarkStore().onAnnotationUpdated(mAnnotation, removeAnnotation,
                activity.getPurchaseHelper().getPurchaseState());
        }
    }

}

/*
 * The reader's main view as other components see it. It takes gestures (single tap, long press,
 * double tap, fling and raw touches) and manages highlight selection and dictionary lookup boxes
 * from bounding-box arrays. It also handles note icons, video views, a spinner and activity
 * lifecycle calls.
 */
package com.bn.nook.reader.lib.interfaces;

import android.content.Context;
import android.graphics.PointF;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.model.Note;
import com.bn.nook.reader.lib.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.ui.ReaderMainViewLib;

public interface ReaderMainViewInterface {
    void onPage(int page);

    void setBackgroundThemeColor(int resourceColorID);

    void destroy();

    void onDestroy();

    /**
     * The tap and long-press handlers receive corrected x and y values and a cursor point in
     * addition to the raw MotionEvent.
     */
    boolean onSingleTapUp(MotionEvent e, float xCorrectedPoint, float yCorrectedPoint,
                          PointF cursorPointF);

    ViewGroup getLayout();

    void sendHighlightSelectionMsg(double[] bb);

    void addHighlightBoxesForDictionaryLookup(double[] bb);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    void onStop();

    void onLongPress(MotionEvent e, float xCorrectedPoint, float yCorrectedPoint,
                     PointF cursorPointF);

    void onResume();

    void removeVideoView(View videoView);

    void hideMiniLookupView();

    IBinder getWindowToken();

    void clearAllHighlightSelection();

    boolean onDoubleTap(MotionEvent ee);

    boolean isHighlightMode();

    boolean processOnTouchEvent(View cpp, MotionEvent event, PointF cursorPointf);

    void sendClearHighlightMsg();

    void removeAllNoteIcons();

    /**
     * Builds a video view for one EpubVideoInterface, with flags for auto-init on click, control
     * enablement and automatic poster download.
     */
    ReaderVideoViewInterface createReaderVideoView(Context context, EpubVideoInterface vi,
                                                   boolean enableAutoInitVideoOnClick,
                                                   boolean enableAdeControl,
                                                   boolean autoPosterImageDownload);

    Note getNoteIcon(UGCAnnotation bookAnnotation);

    void addView(View view);

    void showFullDefinition(String mainDef);

    ReaderMainViewLib getReaderMainView();

    void showSpinner(boolean show);
}

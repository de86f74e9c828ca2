package com.bn.nook.video;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform video view, with the playback position in the form that the reader takes back.
 */
public class VideoView extends android.widget.VideoView {

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The position in milliseconds, at which the reader's inline video goes on.
     */
    public int getCurrentPostionForReader() {
        return getCurrentPosition();
    }
}

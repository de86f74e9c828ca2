package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The lib footer's strip of page thumbnails, a gallery that its layout gives.
 */
public class ScrubberGallery extends Gallery {

    public ScrubberGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

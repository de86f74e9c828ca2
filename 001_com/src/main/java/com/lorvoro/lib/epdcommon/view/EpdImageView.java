/*
 * An ImageView with the two platform constructors and nothing added, named among the e-paper
 * views.
 */
package com.lorvoro.lib.epdcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view of the e-paper screens.
 */
public class EpdImageView extends ImageView {

    public EpdImageView(Context context) {
        super(context);
    }

    public EpdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

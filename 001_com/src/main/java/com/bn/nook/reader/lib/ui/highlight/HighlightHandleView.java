/*
 * A handle for one end of a text highlight. It inflates a layout with one ImageView, shows the
 * left picture for START and the right picture otherwise, and sets its height through layout
 * params. Only the three-argument constructor sets the type and height, so the other two give an
 * END-style handle with height 0.
 */
package com.bn.nook.reader.lib.ui.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvoro.app.lib.R;

public class HighlightHandleView extends RelativeLayout {

    private static final String TAG = HighlightHandleView.class.getSimpleName();

    public enum HandleType {
        END,
        START
    }

    private HandleType mType;
    private ImageView mHighlightHandle;
    private LayoutParams mLp;
    private int mHeight;

    public HighlightHandleView(Context context) {
        super(context);
        init();
    }

    public HighlightHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HighlightHandleView(Context context, int height, HandleType type) {
        super(context);
        mType = type;
        mHeight = height;
        init();
    }

    public int getHandleHeight() {
        return mHeight;
    }

    public void setHandleHeight(int height) {
        mHeight = height;
        // The params object made in init is changed and applied again, so the width stays
        // WRAP_CONTENT.
        mLp.height = mHeight;
        setLayoutParams(mLp);
    }

    /** Drops the handle's picture, so its bitmap can be freed. */
    public void clear() {
        mHighlightHandle.setImageDrawable(null);
    }

    private void init() {
        View.inflate(getContext(), R.layout.text_highlight_handle_view, this);
        mHighlightHandle = (ImageView) findViewById(R.id.highlight_handle);
        if (mType == HandleType.START) {
            mHighlightHandle.setImageResource(R.drawable.text_select_handle_left);
        } else {
            mHighlightHandle.setImageResource(R.drawable.text_select_handle_right);
        }
        // The stored height replaces MATCH_PARENT at once.
        mLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mLp.height = mHeight;
        setLayoutParams(mLp);

    }
}

package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

/**
 * The DRP reader's first-run tutorial: a dimmed layer over the pages that tells, one scene at a
 * time, how to turn pages, call up the menu and read a page's article. A tap moves to the next
 * scene; after the last one the handler gets MSG_TUTORIAL_DONE.
 */
public class DrpOobeView extends FrameLayout {
    public static final int MSG_TUTORIAL_DONE = 960;

    private static final int[] SCENES = {
            R.string.reader_oobe_swipe_right_text,
            R.string.drp_tip_show_menu,
            R.string.drp_tip_open_article,
            R.string.reader_oobe_done,
    };

    private final TextView mText;
    private Handler mHandler;
    private int mStatus = 1;

    public DrpOobeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xB0000000);
        setClickable(true);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setGravity(Gravity.CENTER);
        mText.setPadding(48, 48, 48, 48);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mText.setText(SCENES[0]);
        setOnClickListener(this::nextScene);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** The scene shown, counted from 1. */
    public int getStatus() {
        return mStatus;
    }

    private void nextScene(View view) {
        if (mStatus < SCENES.length) {
            mText.setText(SCENES[mStatus++]);
        } else if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_TUTORIAL_DONE);
        }
    }
}

package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.nook.reader.lib.interfaces.EPubOobeInterface;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.lorvoro.app.lib.R;

/**
 * The first-run tutorial of the EPUB reader, in three screens: turn to the next page (swipe or
 * tap at the side), turn back, then tap the centre, which ends it. The page turns go to the
 * reader through its EPubOobeInterface, with true for a swipe and false for a tap. In a
 * right-to-left book the sides are swapped.
 */
public class EPubOobeView extends RelativeLayout {
    private final EPubOobeInterface mOobeInterface;
    private final boolean mTapOnly;
    private final boolean mRightToLeft;
    private final GestureDetector mGestureDetector;
    private final float mTouchOffset;
    private View mSwipeLayout;
    private TextView mMsgText;
    private ImageView mSwipeImage;
    /** The leftward swipe image and text that the layout shows at first. */
    private Drawable mSwipeLeftImage;
    private CharSequence mSwipeLeftText;
    private View mTouchLayout;
    private View mTapCenterLayout;
    /** The screens shown so far, from 1. */
    private int mPageCompleted = 1;

    /**
     * @param tapOnly the page turns are taps at the sides only, swipes are not taken
     * @param rightToLeft the book reads from right to left, so the next page is on the left
     */
    public EPubOobeView(Context context, EPubOobeInterface oobeInterface, boolean tapOnly, boolean rightToLeft) {
        super(context);
        mOobeInterface = oobeInterface;
        mTapOnly = tapOnly;
        mRightToLeft = rightToLeft;
        View.inflate(context, R.layout.reader_oobe_layout, this);
        mSwipeLayout = findViewById(R.id.reader_oobe_swipe_layout);
        mMsgText = (TextView) findViewById(R.id.reader_oobe_swipe_message);
        mSwipeImage = (ImageView) findViewById(R.id.reader_oobe_swipe_img);
        mTapCenterLayout = findViewById(R.id.reader_oobe_center_tap_layout);
        findViewById(R.id.reader_oobe_center_tap_area).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOobeInterface.notifyOobeDone();
            }
        });
        mTouchOffset = getResources().getDimension(R.dimen.swipte_offset);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mTouchLayout = findViewById(R.id.reader_oobe_touch_layout);
        mTouchLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return !mGestureDetector.onTouchEvent(event);
            }
        });
        mSwipeLeftImage = mSwipeImage.getDrawable();
        mSwipeLeftText = mMsgText.getText();
        if (mRightToLeft) {
            showSwipeRight();
        }
    }

    public int getPageCompleted() {
        return mPageCompleted;
    }

    private void showSwipeRight() {
        mSwipeImage.setImageResource(R.drawable.reader_oobe_swipe_right);
        mMsgText.setText(R.string.reader_oobe_swipe_right_text);
    }

    /** A turn towards the given side: on the first screen it must be forward, on the second back. */
    private void onTurn(boolean towardsRight, boolean swipe) {
        // A swipe to the left and a tap on the right both go towards the right side of the book.
        boolean forward = towardsRight != mRightToLeft;
        if (mPageCompleted == 1 && forward) {
            mOobeInterface.gotoNextScreen(swipe);
            mPageCompleted = 2;
            if (!mRightToLeft) {
                showSwipeRight();
            } else {
                mSwipeImage.setImageDrawable(mSwipeLeftImage);
                mMsgText.setText(mSwipeLeftText);
            }
        } else if (mPageCompleted == 2 && !forward) {
            mOobeInterface.gotoPreviousScreen(swipe);
            mPageCompleted = 3;
            mSwipeLayout.setVisibility(View.GONE);
            mTouchLayout.setOnTouchListener(null);
            mTapCenterLayout.setVisibility(View.VISIBLE);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float dx = e2.getX() - e1.getX();
            float dy = Math.abs(e1.getY() - e2.getY());
            // A mostly vertical move of more than 200 is no page turn.
            if (!mTapOnly && !(dy > 200 && dy > Math.abs(dx)) && Math.abs(dx) > 50) {
                onTurn(dx < 0, true);
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int width = ReaderCommonUIUtils.getScreenWidth();
            if (e.getX() < width / 5 + mTouchOffset) {
                onTurn(false, false);
            } else if (e.getX() > width * 4 / 5 - mTouchOffset) {
                onTurn(true, false);
            }
            return false;
        }
    }
}

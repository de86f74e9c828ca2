/*
 * Shows a tip as a text bubble with a bottom arrow, centered on a screen point and faded in and
 * out. showTipBubbleWithText sets up the text, width, click handler and arrow, then measures the
 * bubble. It stores the bubble's size in mBubbleWidth and mBubbleHeight and places the bubble by
 * padding the inner container. repositionTipBubble reuses that stored size, so it places the
 * bubble correctly only after a show. hide starts the fade-out, and HideAnimationListener sets the
 * view GONE when the fade ends, so the view stays VISIBLE while it fades.
 */
package com.bn.nook.drpcommon.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bn.nook.drpcommon.utils.BaseAnimationListener;
import com.lorvoro.app.lib.R;

public class TipBubble extends FrameLayout {
    private static String TAG = TipBubble.class.getSimpleName();

    /**
     * Horizontal inset of the arrow image, in pixels, from the bubble's left edge, or back from
     * the end of the text width for the right-hand arrow.
     */
    private int mArrowPadding;
    private FrameLayout mBubbleContainer;
    private int mBubbleHeight;
    private int mBubbleWidth;
    private android.view.animation.Animation mFadeInAnimation;
    private android.view.animation.Animation mFadeOutAnimation;
    private android.widget.TextView mTipBubble;

    public TipBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArrowPadding = getContext().getResources().
                            getDimensionPixelSize(R.dimen.tip_bubble_arrow_padding);
        init();
    }

    public TipBubble(Context context) {
        this(context, null);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().
                                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tip_bubble, this, true);
        mBubbleContainer = (FrameLayout) findViewById(R.id.tip_container);
        mTipBubble = (android.widget.TextView) findViewById(R.id.tip_bubble);

        mFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(getContext(),R.anim.fade_out);
        mFadeOutAnimation.setAnimationListener(new HideAnimationListener(this));
    }

    /**
     * Hangs the arrow from the bottom of the text. A top padding of h - 11 * density puts it 11 dp
     * above the text's measured height, so at density 1.5 and h 120 it sits 104 px down. The left
     * arrow is padded mArrowPadding in from the left, and the right arrow starts mArrowPadding
     * before width.
     */
    private void positionArrowBottomImage(boolean left, int width, int h) {
        ImageView arrow = (ImageView)findViewById(R.id.tip_bubble_bottom_arrow);
        float density = getContext().getResources().getDisplayMetrics().density;

        if (left) {
            arrow.setImageResource(R.drawable.c_tip_bl);
            arrow.setPadding(mArrowPadding, h - ((int)(11 * density)), 0, 0);
        } else {
            arrow.setImageResource(R.drawable.c_tip_br);
            arrow.setPadding(width - mArrowPadding, h - ((int)(11 * density)), 0, 0);
        }
    }

    /**
     * Fades out only a visible bubble; on a hidden or gone bubble the call does nothing.
     */
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
        	startAnimation(mFadeOutAnimation);
        }
    }

    /**
     * Re-centers the bubble on a new point using the size stored by the last
     * showTipBubbleWithText, with the same clamp at the top-left edges. Nothing happens while the
     * bubble is not visible.
     */
    public void repositionTipBubble(int originX, int originY) {
        if (getVisibility() == View.VISIBLE) {
            mBubbleContainer.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int x = originX - (mBubbleWidth / 2);
            int y = originY - (mBubbleHeight / 2);
            if (x < 0) x = 0;
            if (y < 0) y = 0;

            mBubbleContainer.setPadding(x, y, 0, 0);
        }
    }

    /**
     * The context must be an Activity, because the screen size is read through its window manager.
     * A null listener installs one that hides the bubble on tap, and left picks the arrow side.
     */
    public void showTipBubbleWithText(int textId, int originX, int originY, int width,
                                        View.OnClickListener listener,
                                        boolean left) {

        int paddingLeft = getContext().getResources().
                getDimensionPixelSize(R.dimen.tip_bubble_paddingLeft);
        int paddingTop = getContext().getResources().
                getDimensionPixelSize(R.dimen.tip_bubble_paddingTop);
        int paddingRight = getContext().getResources().
                getDimensionPixelSize(R.dimen.tip_bubble_paddingRight);
        int paddingBottom = getContext().getResources().
                getDimensionPixelSize(R.dimen.tip_bubble_paddingBottom);
        // Uses the shorter screen side so the width cap holds in either orientation.
        int deviceWidth = Math.min(
                ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth(),
                ((Activity)getContext()).getWindowManager().getDefaultDisplay().getHeight());

        // Caps the text width so text plus horizontal padding fits that side. With a 600 px side
        // and 20 px padding each way, a request of 580 gives 620 and becomes 560.
        if((width + paddingLeft + paddingRight) > deviceWidth) {
            width = (deviceWidth - paddingLeft - paddingRight);
        }

        mTipBubble.setText(textId);
        mTipBubble.setTextColor(Color.BLACK);
        mTipBubble.setWidth(width);
        mTipBubble.setTextSize(getContext().getResources().
                getDimension(R.dimen.tip_bubble_font_size));
        mTipBubble.setBackgroundResource(R.drawable.c_tip);
        mTipBubble.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        mTipBubble.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

        if (listener != null) {
        	this.setOnClickListener(listener);
        } else {
        	this.setOnClickListener(new DefaultClickListener(this));
        }
        
        // Must run after the text is measured, because the arrow's offset depends on the text's
        // measured height.
        this.positionArrowBottomImage(left, width, mTipBubble.getMeasuredHeight());
        
        mBubbleContainer.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

        // Stored for repositionTipBubble, which does not measure the text again.
        mBubbleWidth = mBubbleContainer.getMeasuredWidth();
        mBubbleHeight = mBubbleContainer.getMeasuredHeight();

        // Centers the bubble on the origin and clamps at zero. An origin of 100 with a 300 px wide
        // bubble gives -50, so the bubble starts at the left edge. No clamp applies on the right
        // or bottom.
        int x = originX - (mBubbleWidth / 2);
        int y = originY - (mBubbleHeight / 2);
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        mBubbleContainer.setPadding(x, y, 0, 0);

        // Visibility is set before the fade-in so the animation runs on a shown view.
        this.setVisibility(View.VISIBLE);
        this.startAnimation(mFadeInAnimation);
    }



    /** Takes the bubble off the screen once it has faded out. */
    private static class HideAnimationListener extends BaseAnimationListener {
        private final TipBubble mBubble;

        HideAnimationListener(TipBubble bubble) {
            mBubble = bubble;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mBubble.setVisibility(View.GONE);
        }
    }

    /** A tap on the bubble dismisses it. */
    private static class DefaultClickListener implements View.OnClickListener {
        private final TipBubble mBubble;

        DefaultClickListener(TipBubble bubble) {
            mBubble = bubble;
        }

        @Override
        public void onClick(View view) {
            mBubble.hide();
        }
    }
}

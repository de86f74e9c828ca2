/*
 * Drives a header mode button, a FrameLayout whose parent view is the tap target. A tap flips a
 * text-mode flag and reports the new value to a Handler. The button's visibility and selected
 * state follow the flag and whether the content has one article or several. setModeBtn must run
 * before any method that touches the button, because those methods use it without null checks.
 * setTextMode(boolean, boolean) also sets the button's background and its
 * single-or-multiple-article label.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.nook.drpcommon.utils.BaseAnimationListener;
import com.lorvoro.app.lib.R;

public class HeaderView implements View.OnClickListener{
    private Animation mTextIndicatorInAnimation;
    private Animation mTextIndicatorOutAnimation;

    private FrameLayout mModeBtn;
    private boolean mHasArticles;
    private boolean mIsTextMode;
    private boolean mIsMultipleArticles;
    private int mOrientation;
    private Handler mHandler;
    private View mModeTouchView;

    /**
     * Loads the fade-in and fade-out animations once. When the fade-out ends, it hides the button
     * area for single-article content and always clears the selected state.
     */
    public HeaderView(Context context){        
        mTextIndicatorInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        mTextIndicatorOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        mTextIndicatorOutAnimation.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mModeBtn != null) {
                    if (!mIsMultipleArticles) {
                        hideModeBtnArea();
                    }
                }
                mModeBtn.setSelected(false);
            }            
        });
    }

    /**
     * The parent touch view is hidden along with the button; a GONE parent takes no taps, so
     * clicks stop reaching onClick.
     */
    private void hideModeBtnArea(){
        mModeBtn.setVisibility(View.GONE);
        mModeTouchView.setVisibility(View.GONE);
    }

    private void showModeBtnArea(){
        mModeBtn.setVisibility(View.VISIBLE);
        mModeTouchView.setVisibility(View.VISIBLE);
    }

    public View getModeBtn(){
        return mModeBtn;
    }
    public boolean hasArticles()
    {
        return mHasArticles;
    }

    public void hideAlwaysModeBtn(){
        mModeBtn.clearAnimation();
        mModeBtn.setSelected(false);
        hideModeBtnArea();
    }

    /**
     * The area is hidden only while visible and only for single-article content; both arms of the
     * orientation test check the same flag. Multi-article content keeps the button shown and only
     * deselects it.
     */
    public void hideModeBtn() {
        mModeBtn.clearAnimation();
        if (mModeBtn.getVisibility() == View.VISIBLE) {
            if ((mOrientation == Configuration.ORIENTATION_PORTRAIT) ? !mIsMultipleArticles
                    : !mIsMultipleArticles) {
                hideModeBtnArea();
            }
        }

        mModeBtn.setSelected(false);
    }

    public boolean isMultipleArticles() {
        return mIsMultipleArticles;
    }

    /**
     * Example, single article, text mode off: a tap sets text mode on, sends arg1 = 1, then
     * deselects and hides the area. With several articles, the handler still gets the flipped
     * value. An unselected button then has the flag flipped back and becomes selected, while a
     * selected button is only deselected.
     */
    public void onClick(View v) {
        if (mModeBtn != null) {
            // Taps are ignored until setHasArticles(true) has been called.
            if (!mHasArticles)
                return;

            mIsTextMode = !mIsTextMode;

            if (mHandler != null) {
                // arg1 carries the new mode as 1 (text) or 0; arg2 is always 0.
                mHandler.obtainMessage(912, mIsTextMode ? 1 : 0, 0).sendToTarget();
            }

            if (mIsMultipleArticles) {
                if (!mModeBtn.isSelected()) {
                        mIsTextMode = !mIsTextMode;
                        mModeBtn.setSelected(true);
                    }
                 else {
                    mModeBtn.setSelected(false);
                }
            }

            if (mIsTextMode) {
                if(!mIsMultipleArticles){
                    mModeBtn.setSelected(false);
                    hideModeBtnArea();
                }
            }
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setHasArticles(boolean hasArticles) {
        mHasArticles = hasArticles;
    }
 
    /**
     * The view must be a FrameLayout with a parent. The parent becomes the click target, so the
     * whole surrounding area reacts to taps.
     */
    public void setModeBtn(View view) {
        mModeBtn = (FrameLayout) view;
        mModeTouchView = (View) mModeBtn.getParent();
        mModeTouchView.setOnClickListener(this);
    }

    public void setModeBtnPressed(boolean isPressed) {
        mModeBtn.setSelected(isPressed);
    }
    

    public void setOrientation(int orientation){
        mOrientation = orientation;
    }
    
    public void setTextMode(boolean isTextMode){
        mIsTextMode = isTextMode;
    }

    /**
     * Child 0 of the button must be a TextView; it gets the multi-article or single-article label.
     * The button starts unselected.
     */
    public void setTextMode(boolean isTextMode, boolean isMultiArticles) {
        mIsTextMode = isTextMode;
        mIsMultipleArticles = isMultiArticles;

        mModeBtn.setBackgroundResource(R.drawable.article_button);

        TextView modeText = (TextView) mModeBtn.getChildAt(0);
        modeText.setText((mIsMultipleArticles) ? R.string.article_view_button_label_multi : R.string.article_view_button_label);

        mModeBtn.setSelected(false);
    }

    /**
     * Acts only when the button or its touch area is not visible, so repeated calls don't restart
     * the fade-in.
     */
    public void showModeBtn() {
        if(mModeBtn.getVisibility() != View.VISIBLE || mModeTouchView.getVisibility() != View.VISIBLE){
            showModeBtnArea();
            
            mModeBtn.getChildAt(0).setVisibility(View.VISIBLE);
            mModeBtn.setEnabled(true);
            mModeBtn.startAnimation(mTextIndicatorInAnimation);
        }
    }
}

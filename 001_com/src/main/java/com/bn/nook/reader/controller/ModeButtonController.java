/*
 * Drives an overlay button that switches between page view and text (article) view, plus a
 * page-view button used in appliance mode. Views and the handler are supplied through setters
 * after construction. setModeBtn must run before the show, hide and text-mode methods, because
 * they dereference the button; it also attaches the click listener to the button's parent.
 * Clicking the mode button flips text mode and posts message 912 to the handler. In appliance mode
 * the parent's click listener alternates between the mode and page-view listeners.
 */
package com.bn.nook.reader.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.drpcommon.utils.BaseAnimationListener;
import com.lorvoro.lib.epdcommon.EpdUtils;

public class ModeButtonController {
    private boolean mIsTextMode = false;
    /**
     * Set only by the two-argument setTextMode; when true, the button stays visible instead of
     * being hidden.
     */
    private boolean mIsMultipleArticles = false;
    /**
     * Clicks on the mode button are ignored while this is false.
     */
    private boolean mHasArticles;
    private int mOrientation;
    private FrameLayout mModeBtn;
    private TextView mPageViewBtn;
    private Animation mTextIndicatorOutAnimation;
    private Animation mTextIndicatorInAnimation;
    private Handler mHandler;

    public ModeButtonController(Context context) {
        mTextIndicatorInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        mTextIndicatorOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        // At the end of the fade-out, the button is hidden only for single-article content and is
        // always deselected.
        mTextIndicatorOutAnimation.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mModeBtn != null && !mIsMultipleArticles) {
                    mModeBtn.setVisibility(View.GONE);
                }
                mModeBtn.setSelected(false);
            }
        });
    }

    public boolean hasArticles() {
        return mHasArticles;
    }

    public void hideAlwaysModeBtn() {
        mModeBtn.clearAnimation();
        mModeBtn.setVisibility(View.GONE);
        mModeBtn.setSelected(false);
    }

    /**
     * Both orientation branches compute the same value, so the button is hidden only when it is
     * visible and there is at most one article.
     */
    public void hideModeBtn() {
        mModeBtn.clearAnimation();
        boolean changed;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            changed = !mIsMultipleArticles;
        } else {
            changed = !mIsMultipleArticles;
        }
        if (mModeBtn.getVisibility() == View.VISIBLE && changed) {
            mModeBtn.setVisibility(View.GONE);
        }
        mModeBtn.setSelected(false);
    }

    /**
     * Has an effect only in appliance mode. It shows the page-view label, hides the mode label in
     * the first child, and routes clicks on the parent to the page-view listener.
     */
    public void showPageViewButton() {
        if (EpdUtils.isApplianceMode()) {
            mModeBtn.setVisibility(View.VISIBLE);
            mPageViewBtn.setVisibility(View.VISIBLE);
            mModeBtn.getChildAt(0).setVisibility(View.GONE);
            ((View) mModeBtn.getParent()).setOnClickListener(mPageViewClickListener);
            mModeBtn.bringToFront();
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setHasArticles(boolean hasArticles) {
        mHasArticles = hasArticles;
    }

    public void setModeBtn(View modeBtn) {
        mModeBtn = (FrameLayout) modeBtn;
        ((View) mModeBtn.getParent()).setOnClickListener(mModeButtonClickListener);
    }

    public void setPageViewBtn(View pageViewBtn) {
        mPageViewBtn = (TextView) pageViewBtn;
    }

    public void setModeBtnPressed(boolean isPressed) {
        mModeBtn.setSelected(isPressed);
    }

    public void setTextMode(boolean isTextMode) {
        mIsTextMode = isTextMode;
    }

    /**
     * Requires the button's first child to be a TextView. Its label is chosen by the
     * multiple-articles flag.
     */
    public void setTextMode(boolean isTextMode, boolean hasMultipleArticles) {
        mIsTextMode = isTextMode;
        mIsMultipleArticles = hasMultipleArticles;

        mModeBtn.setBackgroundResource(R.drawable.article_button);
        ((TextView) (mModeBtn.getChildAt(0)))
                .setText(hasMultipleArticles ? R.string.article_view_button_label_multi
                : R.string.article_view_button_label);
        mModeBtn.setSelected(false);
    }

    /**
     * In appliance mode outside article mode, the mode label and click listener are restored. In
     * article mode, the page-view state set by showPageViewButton is kept.
     */
    public void showModeBtn() {
        mModeBtn.setVisibility(View.VISIBLE);
        mModeBtn.bringToFront();
        if (EpdUtils.isApplianceMode()) {
            if (ReaderActivity.getDrpReaderEngine().isInArticleMode()) {
            } else {
                mPageViewBtn.setVisibility(View.GONE);
                mModeBtn.getChildAt(0).setVisibility(View.VISIBLE);
                ((View) mModeBtn.getParent()).setOnClickListener(mModeButtonClickListener);
            }
        }

        mModeBtn.setEnabled(true);

        mModeBtn.startAnimation(mTextIndicatorInAnimation);
        ReaderActivity.getDrpReaderEngine().refreshAddOn();
    }

    /**
     * Flips text mode and sends 912 with arg1 set to 1 for text mode and 0 otherwise, before any
     * selection logic runs.
     */
    private View.OnClickListener mModeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mModeBtn != null) {
                if (!mHasArticles) {
                    return;
                }

                mIsTextMode = !mIsTextMode;
                if (mHandler != null) {
                    mHandler.obtainMessage(912, mIsTextMode ? 1 : 0, 0).sendToTarget();
                }

                // with multiple articles, toggle the selection instead of hiding the button
                if (mIsMultipleArticles) {
                    if (!mModeBtn.isSelected()) {
                        mIsTextMode = !mIsTextMode;
                        mModeBtn.setSelected(true);
                    } else {
                        mModeBtn.setSelected(false);
                    }
                } else {
                    // With a single article, entering text mode hides the mode button and shows
                    // the page-view button.
                    if (mIsTextMode == true && mIsMultipleArticles == false) {
                        mModeBtn.setVisibility(View.GONE);
                        mModeBtn.setSelected(false);
                        showPageViewButton();
                        ReaderActivity.getDrpReaderEngine().refreshAddOn();
                    }
                }
            }
        }
    };

    /**
     * Leaves the text preview, hides both buttons, and gives the clicked parent view the mode
     * listener again.
     */
    private View.OnClickListener mPageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReaderActivity.getDrpReaderEngine().hideTextPreview(false);
            mPageViewBtn.setVisibility(View.GONE);
            mModeBtn.setVisibility(View.GONE);
            v.setOnClickListener(mModeButtonClickListener);
        }
    };
}

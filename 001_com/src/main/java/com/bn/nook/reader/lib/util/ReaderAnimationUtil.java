/*
 * Keeps one lazily created set of four animations: fade in, fade out, slide in from the top and
 * slide out to the top. onInit must run before any of them is used, because it fetches all four
 * from Helper and attaches a FadeListener to each. The listeners are created with the object, so
 * each listener persists across onInit calls. When an animation ends, its FadeListener applies a
 * fixed visibility to its view if one is held.
 */
package com.bn.nook.reader.lib.util;

import android.view.View;
import android.view.animation.Animation;

import com.bn.nook.animation.AbstractAnimationListener;

public class ReaderAnimationUtil {

    private static ReaderAnimationUtil sInstance;

    private Animation mFadeIn;
    private Animation mFadeOut;
    
    private Animation mSlideIn;
    private Animation mSlideOut;

    private FadeListener mFadeinListener = new FadeListener(View.VISIBLE);
    private FadeListener mFadeoutListener = new FadeListener(View.INVISIBLE);
    private FadeListener mSlideInListener = new FadeListener(View.VISIBLE);
    private FadeListener mSlideOutListener = new FadeListener(View.INVISIBLE);
    
    /**
     * Creates the instance on the first call and returns that same object on every later call;
     * creating it does not build the animations.
     */
    public static ReaderAnimationUtil getInstance() {

        if (sInstance == null) {
            sInstance = new ReaderAnimationUtil();
        }
        return sInstance;
    }

    private ReaderAnimationUtil() {
    }
    
    /**
     * Until this runs, the four animation fields are null; calling it again fetches fresh
     * animations from Helper and re-attaches the same listener objects.
     */
    public void onInit() {

        //Initialize animations for fade in, fade out, slide in top and slide out top objects
        mFadeIn = Helper.getInstance().getFadeIn();
        mFadeOut = Helper.getInstance().getFadeOut();
        mFadeIn.setAnimationListener(mFadeinListener);
        mFadeOut.setAnimationListener(mFadeoutListener);
        
        mSlideIn = Helper.getInstance().getSlideTopIn();
        mSlideOut = Helper.getInstance().getSlideTopOut();
        mSlideIn.setAnimationListener(mSlideInListener);
        mSlideOut.setAnimationListener(mSlideOutListener);

    }
    
    /**
     * The visibility is fixed at construction, so the two listeners for animations that show a
     * view carry VISIBLE and the two for animations that hide one carry INVISIBLE.
     */
    public class FadeListener extends AbstractAnimationListener {

        private View mView;
        private int mVisibility;

        public FadeListener(int visibility) {
            mVisibility = visibility;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Without a view the end callback does nothing.
            if (mView != null) {
                mView.setVisibility(mVisibility);
            }
        }   
    }
   
}

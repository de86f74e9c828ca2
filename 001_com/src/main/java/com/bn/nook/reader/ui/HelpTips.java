/*
 * Decides whether the first-run tip overlay should appear for the reader's current profile, and
 * adds or removes that overlay. showTipBubble reads an int flag from a preferences file whose name
 * includes the profile ID, and caches the answer in mTipBubbleCache. onInit adds the tip view when
 * the flag is unset. notifyOobeDone writes the flag, clears the cache and removes the view, while
 * clean only removes the view.
 */
package com.bn.nook.reader.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.Constants;
import com.lorvoro.lib.epdcommon.EpdUtils;

public class HelpTips {
    private static final String TAG = HelpTips.class.getSimpleName();

    private ReaderActivity	mReaderActivity;
    private View			mTipView;
    private boolean			mTipBubbleCache = true;
    private SharedPreferences mTipBubblePreferences;
    // Profile ID cached for the virgin preferences
    private long            mProfileID;

    public HelpTips(ReaderActivity readerActivity) {
        mReaderActivity = readerActivity;
        
        mProfileID = 0;
    }

    public void onInit() {
        if (showTipBubble()) {
            addViewToActivity();
        }
    }

    /**
     * Returns true if the tips should be shown, i.e. on the first run for the
     * current profile.
     */
    public boolean showTipBubble() {
        // check if the Profile ID has been invalidated and if so, null out the SharedPreference
        // reference so we force it to be regenerated with the correct name, which includes
        // the profile ID per profile.
        if (mTipBubblePreferences != null) {
            // A different profile ID means the cached preferences belong to another file, so they
            // are dropped and the cache is set back to true to force a fresh read below.
            if (mProfileID != mReaderActivity.getProfileID()) {
                mTipBubblePreferences = null;
                mTipBubbleCache = true;
            }
        }

        // Once the preferences are loaded and the cache is false, the file is not read again. For
        // example, a missing key reads as 0, so this returns true; after notifyOobeDone stores 1,
        // it returns false.
        if (mTipBubblePreferences == null || mTipBubbleCache) {
            try {
                if (mTipBubblePreferences == null) {
                    mTipBubblePreferences = mReaderActivity.getSharedPreferences(
                            "VIRGIN_RUN_FILE" + mReaderActivity.getProfileID(), Context.MODE_MULTI_PROCESS);
                }
                int virgin = mTipBubblePreferences.getInt("VIRGIN_RUN_KEY", 0);
                mTipBubbleCache = (virgin == 0);
            }
            catch(Exception e) {
            	if (Constants.DBG) Log.d(TAG, "showTipBubble", e);
            	else Log.w(TAG, "showTipBubble: " + e.getMessage());
            }
        }

        return mTipBubbleCache;
    }

    public void clean() {
        removeViewFromActivity();
    }

    private void addViewToActivity() {
        // The null check keeps repeated onInit calls from adding a second overlay.
        if (mTipView == null) {
            if(NookApplication.hasFeature(64)) {
                mTipView = new FastFlipReaderOOBEView(mReaderActivity, this::notifyOobeDone);
            } else {
                mTipView = new ReaderOOBEView(mReaderActivity, this);
            }
            mReaderActivity.getReaderMainView().addView(mTipView);
        }
    }

    private void removeViewFromActivity() {
        if (mTipView != null) {
            ViewGroup parent = (ViewGroup) mTipView.getParent();
            if (parent != null) {
                parent.removeView(mTipView);
            }
            mTipView = null;
        }
        // This runs whether or not a tip view was present.
        EpdUtils.fillWhite(200);
    }

    protected void notifyOobeDone() {
        // This relies on showTipBubble having already loaded mTipBubblePreferences. commit writes
        // synchronously, so the flag is stored before the overlay is removed.
        mTipBubblePreferences.edit().putInt("VIRGIN_RUN_KEY", 1).commit();
        mTipBubbleCache = false;
        removeViewFromActivity();
        mReaderActivity.onOobeDone();
    }
}

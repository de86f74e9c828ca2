/*
 * Shows a one-time tutorial overlay in the reader, once per user profile, and records when it has
 * been finished. getInstance keeps one shared instance whose activity, view and handler come from
 * the first call. onInit checks a per-profile preference and inflates the overlay into the main
 * view, and notifyOobeDone marks the tutorial done and removes the overlay. onDestroy reports
 * usage and drops the instance, so the next getInstance builds a fresh one. notifyOobeDone relies
 * on onInit having loaded the preferences first.
 */
package com.bn.nook.drpcommon.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.views.DrpOobeView;
import com.lorvoro.app.lib.R;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.usage.model.TutorialLocalyticsData;

public class DrpTips {
    private static final String TAG = DrpTips.class.getSimpleName();
    private static DrpTips sInstance;

    private Activity mActivity;
    private DrpOobeView mTipView;
    private ViewGroup mMainView;
    private Handler mHandler;

    private SharedPreferences mTipBubblePreferences;

    private DrpTips(Activity activity,  ViewGroup mainView,  Handler handler) {
        this.mActivity = activity;
        this.mMainView = mainView;
        this.mHandler = handler;
    }

    /**
     * The arguments are used only when no instance exists; later calls get back the first caller's
     * activity, view and handler until onDestroy clears it.
     */
    public static DrpTips getInstance(Activity activity,  ViewGroup mainView, Handler handler) {
        if (sInstance == null)  {
            sInstance = new DrpTips(activity, mainView, handler);
        }
        return sInstance;
    }

    /**
     * Reports only when an overlay was added during this instance's life, including after
     * notifyOobeDone, which leaves mTipView set; the instance is dropped either way.
     */
    public static void onDestroy() {
        if (sInstance != null && sInstance.mTipView != null) {
            // Report the tutorial as viewed, with the screen it was left on
            TutorialLocalyticsData localyticsData = new TutorialLocalyticsData(LocalyticsUtils.Tutorial.READER_TUTORIAL);
            localyticsData.setViewOpportunity(1);
            localyticsData.setActiveTab(sInstance.mTipView.getClass().getSimpleName());
            localyticsData.setMaxScene(4.0F);
            localyticsData.setLastScreen(sInstance.mTipView.getStatus() - 1);
            LocalyticsUtils.reportTutorialViewed(localyticsData.genData());
        }
        sInstance = null;
    }

    public void onInit() {
        if (showTipBubble()) {
            if (mTipView == null) {
                addViewToActivity();
            }
        }
    }

    private void addViewToActivity() {
        // With a non-null root, inflate attaches the layout to mMainView and returns mMainView
        // itself, so the lookup below searches the whole main view for the overlay.
        View viewPageIndicator = mActivity.getLayoutInflater().inflate(R.layout.drp_oobe, mMainView);
        mTipView = (DrpOobeView) viewPageIndicator.findViewById(R.id.root);
        mTipView.setHandler(mHandler);
    }

    private void removeViewFromActivity() {
        if (mTipView != null) {
            mMainView.removeView(mTipView);
        }
    }

    private boolean showTipBubble() {
        boolean need = false;
        try {
            if (mTipBubblePreferences == null) {
                Context context = ReaderApplication.getContext();
                ContentResolver resolver = context.getContentResolver();
                Profile.ProfileInfo profileInfo = Profile.getCurrentProfileInfo(resolver);
                mTipBubblePreferences = NookApplication.getContext()
                        .getSharedPreferences("DRP_VIRGIN_RUN_FILE" + profileInfo.getId(), Context.MODE_MULTI_PROCESS);
            }
            // 0, which is also the default when the key is missing, means the tutorial has not
            // been completed for this profile; notifyOobeDone writes 1.
            int isDrpTipShow = mTipBubblePreferences.getInt("DRP_VIRGIN_RUN_KEY", 0);
            need = (isDrpTipShow == 0);
            Log.d(TAG, "isNeedShowDrpTip = " + need);
        } catch (Exception e) {
            if (Constants.DBG)
                Log.d(TAG, "showTipBubble", e);
            else
                Log.e(TAG, "showTipBubble: " + e.toString());
        }
        return need;
    }

    public void notifyOobeDone() {
        Log.d(TAG, "setDrpTipShow true");
        // commit writes synchronously, so the flag is stored before the view is removed.
        mTipBubblePreferences.edit().putInt("DRP_VIRGIN_RUN_KEY", 1).commit();
        removeViewFromActivity();
    }
}

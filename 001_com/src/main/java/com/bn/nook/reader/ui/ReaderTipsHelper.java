/*
 * Manages the reader's first-run tutorial and right-to-left tip views on top of the shared tips
 * helper. showTipBubble decides whether the tutorial should appear, using shared preferences and a
 * cached flag. addTipViewToActivity builds the tutorial view once and attaches it. Finishing it
 * through notifyOobeDone clears the cached flag and moves on to the right-to-left tip, and
 * onDestroy reports how far the user got.
 */
package com.bn.nook.reader.ui;

import android.view.ViewGroup;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.ui.EPubOobeView;
import com.bn.nook.reader.lib.ui.TipsHelper;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.usage.model.TutorialLocalyticsData;

public class ReaderTipsHelper extends TipsHelper {

	private static final String TAG = ReaderTipsHelper.class.getSimpleName();
	private ReaderActivity mReaderActivity;
	/**
	 * Profile the cached tip preferences belong to; showTipBubble compares it with the activity's
	 * current profile to drop preferences left from another profile.
	 */
	private long mProfileID;
	/**
	 * Cached answer to whether the tutorial should show. It starts true so the first check reads
	 * preferences, and notifyOobeDone sets it false.
	 */
	private boolean mTipBubbleCache = true;

	public ReaderTipsHelper(ReaderActivity readerActivity) {
		super(readerActivity, readerActivity.getCommonReaderInterface());
		this.mReaderActivity = readerActivity;
		mProfileID = 0;
	}

	/**
	 * Whether we need to show the tip bubble according to the setting preference.
	 */
	@Override
	public boolean showTipBubble() {
        // When preferences are cached but the activity's profile differs from mProfileID, they are
        // discarded and the cache is set back to true, so the flag is read again below.
        if(getTipBubblePreferences() != null && mProfileID != mReaderActivity.getProfileID()) {
            setTipBubblePreferences(null);
		    mTipBubbleCache = true;
        }
		// Preferences are read again when none are cached or while the flag is still true. For
		// example, after notifyOobeDone sets the flag false, with preferences cached and the same
		// profile, this returns false without a read. If the read throws, the previous cached
		// value is returned.
		if (getTipBubblePreferences() == null || mTipBubbleCache) {
			try {
				mTipBubbleCache = ReaderApplication.isNeedShowEpubTip(getSharedPreferences());
			} catch (Exception e) {
				if (Constants.DBG) {
					Log.d(TAG, "showTipBubble", e);
				} else {
					Log.w(TAG, "showTipBubble: " + e.getMessage());
				}
			}

			Log.d(TAG, "isNeedShowEpubTip = " + mTipBubbleCache);
			return mTipBubbleCache;
		}
		return false;
	}

	public void onDestroy() {
		// Progress is reported only when a tutorial view was created. The last screen is pages
		// completed minus one, so a view that completed 3 pages reports 2, against a maximum of 7
		// scenes for FastFlipReaderOOBEView or 3 for the other view.
		if (getTipView() != null) {
			TutorialLocalyticsData mTutorialLocalyticsData = new TutorialLocalyticsData(LocalyticsUtils.Tutorial.READER_TUTORIAL);
			mTutorialLocalyticsData.setViewOpportunity(1);
			mTutorialLocalyticsData.setActiveTab(getTipView().getClass().getSimpleName());

			if (getTipView() instanceof FastFlipReaderOOBEView) {
				mTutorialLocalyticsData.setMaxScene(7);
				mTutorialLocalyticsData.setLastScreen(((FastFlipReaderOOBEView)getTipView()).getPageCompleted() - 1);
			} else {
				mTutorialLocalyticsData.setMaxScene(3);
				mTutorialLocalyticsData.setLastScreen(((EPubOobeView) getTipView()).getPageCompleted() - 1);
			}

			LocalyticsUtils.reportTutorialViewed(mTutorialLocalyticsData.genData());
		}
	}

	@Override
	public void addTipViewToActivity(ViewGroup mainView, boolean disableCheckBox) {
		// The view is created once. The tag set on it lets the check below find it in mainView, so
		// repeated calls do not add it a second time.
		if (getTipView() == null) {
			setTipView(NookApplication.hasFeature(64) ?
					new FastFlipReaderOOBEView(getActivity(), this::notifyOobeDone) : new EPubOobeView(getActivity(), this, false, false));
			getTipView().setTag(ReaderTipsHelper.class.getSimpleName());
		}

		if (mainView.findViewWithTag(ReaderTipsHelper.class.getSimpleName()) == null) {
			mainView.addView(getTipView());
		}
	}

	@Override
	public void removeTipViewFromActivity() {
		super.removeTipViewFromActivity();
		EpdUtils.fillWhite(200);
	}

	@Override
	public void notifyOobeDone() {
		Log.d(TAG, "setEpubTipShow true");
		// The flag is cleared before the base call, so any later showTipBubble with unchanged
		// preferences returns false. The right-to-left tip is then offered on the reader's main
		// view.
		mTipBubbleCache = false;
		super.notifyOobeDone();
		addRTLTipsViewToActivityIfNecessary(mReaderActivity.getReaderMainView(), false);
	}

	@Override
	public void notifyRTLTipDone() {
		Log.d(TAG, "setEpubRTLTipShow true");
		// The seen flag is stored under the activity's current product ID, then the tip view is
		// removed.
		ReaderApplication.setEpubRTLTipShow(getSharedPreferences(), mReaderActivity.getProductID(), true);
		removeRTLViewFromActivity();
	}

	@Override
	public void gotoNextScreen(boolean isFullVersion) {
		// Navigation is forwarded to the activity's message queue, with the message code chosen by
		// isFullVersion.
		mReaderActivity.sendMessage(isFullVersion
				? 7
				: 8, 0, 0, null);
	}

	@Override
	public void gotoPreviousScreen(boolean isFullVersion) {
		mReaderActivity.sendMessage(isFullVersion
				? 17
				: 18, 0, 0, null);
	}
}

package com.bn.nook.reader.ui;

import android.content.res.Configuration;
import android.view.View;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

/**
 * Handles device orientation changes.
 */
public class OrientationMgr {
    private static final String TAG = OrientationMgr.class.getSimpleName();

    // The reader activity.
    private ReaderActivity mActivity;

    /**
     * Creates the orientation manager.
     * @param activity the reader activity
     */
    public OrientationMgr(ReaderActivity activity) {
        mActivity = activity;
    }

    /**
     * Handles the device rotation.
     * @param config the new configuration
     */
    public void doOnConfigurationChanged(Configuration config) {
        if (Constants.DBG) Log.d(TAG, "doOnConfigurationChanged: " + config);

        // Shared UI constants are rebuilt first, before any view, viewport or cache is touched.
        ReaderCommonUIUtils.initReaderCommonUIConstants(mActivity);

        // This reads the activity's current configuration, not the config argument.
        updateUIForOrientationChange(mActivity.getResources().getConfiguration().orientation);

        // The viewport and cache are reset only when a book is open and a navigation manager
        // exists. Otherwise only the UI update above applies.
        if (mActivity.isBookOpen() && mActivity.getNavigationManager() != null) {
            // The Adobe orientation setup runs for PDFs only.
            if (Book.getInstance().isPDF()) {
                mActivity.setupOrientationInAdobe();
            }

            mActivity.setViewport();
            // Reset the navigation cache for the new orientation
            mActivity.getNavigationManager().resetCacheForOrientationChange(false, false, Book
                    .getInstance().isPDF(), false);

        }
    }

    /**
     * Updates UI elements for device rotation.
     * @param orientation the new orientation
     */
    public void updateUIForOrientationChange(int orientation) {
        if (Constants.DBG) Log.d(TAG, "updateUIForOrientationChange: " + orientation);

        // Page info is shown for non-PDF books and hidden for PDFs.
        showResource(R.id.page_info, !Book.getInstance().isPDF());
        // Any tip overlay is removed on every orientation change.
        mActivity.getHelpTips().clean();
    }

    /**
     * Set the visibility on a view.
     * @param id the view ID
     * @param visible true to show the view, false to hide it
     */
    private void showResource(int id, boolean visible) {
        View v = mActivity.findViewById(id);
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

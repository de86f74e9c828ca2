/*
 * Opens the product details screen for the EAN held by a BookInfoTask when the buy text is tapped,
 * after flagging the buy selection in the analytics data.
 */
package com.bn.nook.drpreader;

import android.view.View;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.DrpConfig;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.usage.AnalyticsManager;

class DetailsClickListener implements View.OnClickListener {
    final BookInfoTask task;

    DetailsClickListener(BookInfoTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        if (DrpConfig.debug)
            Log.d("DRPReaderActivity", "onClick: launchDetailsActivity: " + task.ean);

        //Record clicks on the buy text link
        AnalyticsManager.getInstance().pdpData.mBuySelected = true;

        // The task's activity serves as the launching context.
        LaunchUtils.showProductDetails(task.activity, task.ean, null);

    }
}

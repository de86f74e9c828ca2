/*
 * Handles an ad from a partner source. The first view sends one impression ping, optionally marked
 * as installed, and records the impression locally. A click opens the download URL in the in-app
 * partner browser.
 */
package com.adobe.mobile_playpanel.adclients;

import android.content.Context;
import android.content.Intent;

import com.adobe.core.webapis.AsyncGetResponseTask;
import com.adobe.mobile_playpanel.util.AdImpressionRecorder;

import java.util.Date;

public class AppLiftAds extends BaseAdClient {
    public AppLiftAds(String source, String downloadUrl, String impressionTrackUrl, String clickTrackUrl) {
        super(source, downloadUrl, impressionTrackUrl, clickTrackUrl);
    }

    @Override
    public void gameViewedEvent(boolean installed) {
        // launch impression request if not done before
        if(mImpressionPingDate == null)
        {
            if(mImpressionTrackUrl != null && !mImpressionTrackUrl.isEmpty()) {
                AsyncGetResponseTask getResponseTask = new AsyncGetResponseTask();

                String url = mImpressionTrackUrl;
                // Appending with & assumes the tracking URL already carries a query, so ...?id=7
                // becomes ...?id=7&installed=1.
                if (installed) {
                    url = url + "&installed=1";
                }
                getResponseTask.execute(url);
            }

            // The date is set and the impression counted even when there is no tracking URL.
            Date date = new Date();
            mImpressionPingDate = date;

            AdImpressionRecorder.getInstance().addImpression(mSource);
        }
    }

    public void gameOpenedEvent(){
    }

    @Override
    public void gameClickedEvent(Context context) {
        try {
            Intent intent = new Intent(context, PartnerAdsWebBrowserActivity.class);
            String urlToDisplay = mDownloadUrl;

            intent.putExtra("url", urlToDisplay);
            context.startActivity(intent);
        } catch (Exception e) {}
    }
}

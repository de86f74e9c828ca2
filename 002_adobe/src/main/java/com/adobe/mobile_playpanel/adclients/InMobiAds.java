/*
 * Handles an ad served through an InMobi native queue. The first view records the impression
 * locally and hands the tracking URL and ad script to NativeAdQueue on a new thread. Each click
 * opens the ad link and then reports the click the same way. displayGame sends store and non-web
 * links to an external app and all other links to the in-app partner browser.
 */
package com.adobe.mobile_playpanel.adclients;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.mobile_playpanel.adclients.inmobi.NativeAdQueue;
import com.adobe.mobile_playpanel.util.AdImpressionRecorder;
import com.adobe.mobile_playpanel.util.PanelLog;

import java.util.Date;

public class InMobiAds extends BaseAdClient {
    public InMobiAds(String downloadUrl, String impressionTrackUrl, String clickTrackUrl) {
        super("inmobi", downloadUrl, impressionTrackUrl, clickTrackUrl);
    }

    @Override
    public void gameViewedEvent(boolean isGameAlreadyInstalled){
        // The ping date is set before the thread starts, so repeated views of this instance cause
        // only one impression report.
        if(mImpressionPingDate == null) {
            Date date = new Date();
            mImpressionPingDate = date;
            AdImpressionRecorder.getInstance().addImpression(mSource);

            Thread t = new Thread() {
                @Override
                public void run() {
                    NativeAdQueue.recordImpression(mImpressionTrackUrl, mJS, null);
                }
            };
            t.start();
        }
    }

    @Override
    public void gameClickedEvent(final Context context) {
        try {
            String urlToDisplay = mDownloadUrl;
            displayGame(urlToDisplay, context);

            // Clicks have no guard like impressions do, so each click starts a new report thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    NativeAdQueue.recordClick(mclickTrackUrl, mJS, null);
                }
            };
            t.start();
        } catch (Exception e) {}
    }

    private void displayGame(String urlToDisplay,Context context) {
        if (urlToDisplay != null) {
            Uri uri = Uri.parse(urlToDisplay);
            String host = uri.getHost();
            Intent intent = null;

            if (!urlToDisplay.startsWith("http:") && !urlToDisplay.startsWith("https:")) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            if ("play.google.com".equals(host) || "market.android.com".equals(host)) {
                String query = uri.getQuery();
                String targetUrl = "market://details?" + query;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            }

            if (intent != null) {
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    PanelLog.e("Inmobi", "Unable to start activity for " + urlToDisplay);
                }
            } else {
                try {
                    intent = new Intent(context, PartnerAdsWebBrowserActivity.class);
                    intent.putExtra("url", urlToDisplay);
                    context.startActivity(intent);
                } catch (Exception e) {
                    PanelLog.e("Inmobi", "Unable to start activity for " + urlToDisplay);
                }
            }
        }
    }
}

/*
 * Represents a first-party ad whose download value is a Play Store package id; a click turns it
 * into a store page link and opens it in whatever app handles the view intent.
 */
package com.adobe.mobile_playpanel.adclients;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AdobeAds extends BaseAdClient {
    public AdobeAds (String downloadUrl, String impressionTrackUrl, String clickTrackUrl) {
        super("adobe", downloadUrl, impressionTrackUrl, clickTrackUrl);
    }

    @Override
    public String getDownloadUrl() {
        return "https://play.google.com/store/apps/details?id=" + mDownloadUrl;
    }

    @Override
    public void gameClickedEvent(Context context)
    {
        String url = getDownloadUrl();

        // Open the store page in an external viewer
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }
}

/*
 * Holds one ad's source, links and tracking state, and gives no-op defaults for view and click
 * events that subclasses override. The third-party flag is worked out lazily from the source name.
 */
package com.adobe.mobile_playpanel.adclients;

import android.content.Context;

import com.adobe.core.webapis.Utils;

import java.util.Date;

public class BaseAdClient {
    public String mSource;
    public String mDownloadUrl;
    public Date mImpressionPingDate;
    public String mclickTrackUrl;
    public String mImpressionTrackUrl;
    public Boolean mIsThirdParty;
    public String mJS;

    /**
     * The copy takes the source, URLs and impression date, so an ad that was already pinged stays
     * pinged. mJS and the cached third-party flag start empty.
     */
    public BaseAdClient(BaseAdClient oldAd){
        mSource = oldAd.mSource;
        mDownloadUrl = oldAd.mDownloadUrl;
        mclickTrackUrl = oldAd.mclickTrackUrl;
        mImpressionTrackUrl = oldAd.mImpressionTrackUrl;
        mImpressionPingDate = oldAd.mImpressionPingDate;
    }

    public BaseAdClient(String src, String downloadUrl, String impressionTrackUrl, String clickTrackUrl) {
        mSource = src;
        mDownloadUrl = downloadUrl;
        mImpressionTrackUrl = impressionTrackUrl;
        mclickTrackUrl = clickTrackUrl;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setJS(String js){
        mJS = js;
    }

    public void gameViewedEvent(boolean installed) {}

    public void gameClickedEvent(Context context) {}

    public String getSource() { return mSource; }

    public boolean isThirdParty() {
        // Computed once and cached: any source other than adobe, ignoring case, counts as third
        // party, so ADOBE gives false and inmobi gives true.
        if(mIsThirdParty == null) {
            mIsThirdParty = mSource.equalsIgnoreCase("adobe") == false;
        }
        return mIsThirdParty;
    }

    @Override
    public String toString() {
        return Utils.toJsonString(this);
    };
}

/*
 * Represents one game in a feed. It is filled through setters and read by views that show its
 * rating, screenshots, download count and store link. Several getters do more than return a field:
 * the rating is parsed and cached, the screenshot list and download text are rewritten in place,
 * and blank or "None" URLs count as absent. With an ad client attached, views and installs go
 * through that client, and its tracking values are copied once into an AppLiftObject. Without one,
 * installRequested opens the store page, and either path records the install through GamesService.
 */
package com.adobe.core.entity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.core.webapis.GamesService;
import com.adobe.core.webapis.Utils;
import com.adobe.mobile_playpanel.adclients.AdobeAds;
import com.adobe.mobile_playpanel.adclients.AppLiftAds;
import com.adobe.mobile_playpanel.adclients.BaseAdClient;
import com.adobe.mobile_playpanel.adclients.InMobiAds;
import com.adobe.mobile_playpanel.util.ApkUti;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GameFeedItem {
    /**
     * -1 means the rating is not yet computed; while any other value is stored, later calls to
     * setAverageRating do not change what getAverageRating returns.
     */
    private double mAppRatings = -1;
    private int mRank = 0;
    private String id;
    private String description;
    private String publisherName;
    private String publisherDescription;
    private String iconURL;
    private String screenshotURL;
    private ArrayList<String> screenshotList;
    private String videoURL;
    private String androidURL;
    private String title;
    private String longTitle;
    private String gameURL;
    private String price;
    private String averageRating;
    private String numRatings;
    private String minOS;
    private String minDownloads;
    private String genre;
    private BaseAdClient adClient;
    private AppLiftObject appLiftObject;
    // Rating is parsed once and rounded to the nearest half star
    public double getAverageRating() {
        if (mAppRatings == -1) {
            // A null rating still reaches parseDouble below, whose exception is caught and leaves
            // 0.
            if (averageRating == null) mAppRatings = 0;

            try {
                double avgRatingDouble = Double.parseDouble(averageRating);
                // Doubling, rounding and halving snaps to the nearest half: 3.74 becomes 7.48,
                // rounds to 7 and gives 3.5; 3.76 becomes 7.52, rounds to 8 and gives 4.0.
                mAppRatings = (double) (Math.round(avgRatingDouble * 2)) / 2;
            } catch(Exception e){
                mAppRatings = 0;
            }
        }
        return mAppRatings;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }

    public String getNumRatings() {
        return numRatings;
    }

    public void setNumRatings(String numRatings) {
        this.numRatings = numRatings;
    }

    /**
     * The package name is stored in gameURL, which the store fallback link, the install check and
     * install tracking also read.
     */
    public String getPackageName() {
        return gameURL;
    }

    public void setPackageName(String packageName) {
        this.gameURL = packageName;
    }

    public String getAndroidURL() {
        // without a usable android url, fall back to the Google Play page of the package
        if (androidURL == null || androidURL.equals("") || androidURL.equalsIgnoreCase("None"))
            return "https://play.google.com/store/apps/details?id=" + gameURL;
        return androidURL;
    }

    public void setAndroidURL(String androidURL) {
        this.androidURL = androidURL;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getPublisherDescription() {
        return publisherDescription;
    }

    public void setPublisherDescription(String publisherDescription) {
        this.publisherDescription = publisherDescription;
    }

    public String getIconURL() {
        // Blank or "None" means there is no icon, so callers get null instead.
        if (iconURL == null || iconURL.isEmpty() || iconURL.equalsIgnoreCase("None"))
            return null;
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLongTitle() {
        return longTitle;
    }

    public void setLongTitle(String longTitle) {
        this.longTitle = longTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<String> getScreenshotURLs() {

        // When a list has been set, a usable screenshotURL is put at the front if it is not
        // already present. The stored list itself changes, so repeated calls do not add it twice.
        if (screenshotList != null ) {
            String screenshot = this.screenshotURL;
            if (screenshot != null && !screenshot.isEmpty() && !screenshot.equalsIgnoreCase("None"))
                if(!screenshotList.contains(screenshot))
                    screenshotList.add(0,screenshot);
            return screenshotList;
        }

        else if (screenshotURL != null && !screenshotURL.isEmpty() && (!screenshotURL.equalsIgnoreCase("None"))) {
            // With no list but a usable single URL, a one-element list is created and kept for
            // later calls.
            screenshotList = new ArrayList<String>();
            screenshotList.add(screenshotURL);
            return screenshotList;
        }

        // Returns null, not an empty list, when there is nothing to show.
        return null;
    }
    public String getScreenshotURL() {
        return screenshotURL;
    }

    /**
     * The ad's tracking values, taken from its ad client the first time; the same object is
     * returned afterwards, so a ping date set on it stays with this item.
     */
    public AppLiftObject getAppLiftObject() {
        // Without an ad client the object is still created, but none of the ad values are copied
        // into it.
        if (appLiftObject == null) {
            appLiftObject = new AppLiftObject();
            if (adClient != null) {
                appLiftObject.setAppLiftImpressionURL(adClient.mImpressionTrackUrl);
                appLiftObject.setAppLiftClickUrl(adClient.mclickTrackUrl);
                appLiftObject.setAppLiftStoreUrl(adClient.getDownloadUrl());
                appLiftObject.setAppLiftImpressionPingDate(adClient.mImpressionPingDate);
            }
        }
        return appLiftObject;
    }

    public void setScreenshotURL(String screenshotURL) {
        this.screenshotURL = screenshotURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String _videoUrl) {
        this.videoURL = _videoUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMinOS() {
        return minOS;
    }

    public void setMinOS(String minOS) {
        this.minOS = minOS;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getMinDownloads() {

        try {
            // A range such as "1000 - 5000" is cut to its lower bound plus a plus sign, "1000+"; a
            // null value throws here and the exception is ignored.
            int index = minDownloads.indexOf(" - ");
            if (index != -1)
                minDownloads = minDownloads.substring(0, index) + "+";
        } catch (Exception ex) {
        }

        try {
            // Plain numbers get US grouping: 5000 becomes "5,000+". Text that already ends in +
            // fails to parse and is returned unchanged, and because each rewrite is stored back in
            // the field, repeated calls give the same result.
            long down = Long.parseLong(minDownloads);

            // Zero returns null, while the stored text stays "0".
            if (down == 0)
                return null;

            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            minDownloads = numberFormat.format(down) + "+";
        } catch (Exception e) {

        }
        return minDownloads;
    }

    public void setMinDownloads(String minDownloads) {
        this.minDownloads = minDownloads;
    }

    public BaseAdClient getAdClient() {
        return adClient;
    }

    public void setAdClient(BaseAdClient adClient) {
        this.adClient = adClient;
    }

    /**
     * Replaces the ad client with a new object whose type matches the source: inmobi and adobe
     * each get their own class, and any other source becomes AppLiftAds with the source passed
     * along. Every exception is swallowed, including the one a null argument raises at getSource;
     * by that point the client has already been set to null.
     */
    public void updateAdClient (BaseAdClient _adClient) {
        try {
        if (_adClient == null)
            adClient = null;

        if (_adClient.getSource().equals("inmobi")) {
                adClient = new InMobiAds(_adClient.mDownloadUrl, _adClient.mImpressionTrackUrl, _adClient.mclickTrackUrl);
            // Only the inmobi client carries over the JS value.
            adClient.setJS(_adClient.mJS);
        } else if ( _adClient.getSource().equals ("adobe") ) {
            adClient = new AdobeAds(_adClient.mDownloadUrl, _adClient.mImpressionTrackUrl, _adClient.mclickTrackUrl);
        } else {
            adClient = new AppLiftAds(_adClient.getSource(), _adClient.mDownloadUrl, _adClient.mImpressionTrackUrl, _adClient.mclickTrackUrl);

        }
        } catch (Exception ex) { }
    }
    public boolean isAlreadyInstalled() {
        return ApkUti.isPackageInstalled(gameURL);
    }
    public void gameViewedEvent () {
        // Only ad items report a view, and they pass along whether the game is already installed.
        if (adClient != null) { // it's an ad
            adClient.gameViewedEvent(isAlreadyInstalled());
        }
    }
    public void installRequested(Context currentContext) {

        // The ad path is taken only when the ad client has a non-empty download URL; otherwise the
        // store page opens just as it does for a plain item.
        if (adClient != null) {
            String downloadUrl = adClient.getDownloadUrl();
            if (downloadUrl != null && !downloadUrl.isEmpty())  {
                adClient.gameClickedEvent(currentContext);
                GamesService.trackInstall(this.id, gameURL);
                return;
            }
        }

        // default behaviour
        String url = getAndroidURL();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // startActivity throws if no activity on the device can handle the view intent for this
        // URL.
        currentContext.startActivity(i);
        GamesService.trackInstall(this.id, gameURL);
    }

    public String toString ()  {
        return Utils.toJsonString(this);
    }

    public void setScreenshotList(ArrayList<String> screenshotList) {
        this.screenshotList = screenshotList;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int mRank) {
        this.mRank = mRank;
    }
}

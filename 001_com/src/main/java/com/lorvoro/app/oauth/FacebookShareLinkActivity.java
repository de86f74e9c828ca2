/*
 * Concrete share activity that turns a book into a Facebook link post. buildContent points the
 * link at the store page for the ean, with a title and a resized cover image, while
 * buildUrlContent shares a given URL with nothing added.
 */
package com.lorvoro.app.oauth;

import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

/**
 * An activity to share a link.
 * See {@link #buildContent(String, String, String, String, String, String)}
 * and {@link #buildUrlContent(String)} for more information regarding sharing
 * posts.
 */
public class FacebookShareLinkActivity extends FacebookShareActivity {
    private static final String TAG = "FacebookShareActivity";

    @Override
    protected ShareContent buildContent(
            String ean,
            String title,
            String author, String img,
            String quote,
            String message) {
        // Logs every argument, including quote and message, though the link content built below
        // uses neither.
        Log.e(TAG, "Share with Facebook ean=" + ean + " title=" + title
                + " author=" + author + " img=" + img
                + " quote=" + quote
                + ", message=" + message);

        // Prepare the link object
        String urlToShare = "http://www.bookshop.example/s/" + ean;
        String imgUrl = "http://share.bookshop.example/image?minRatio=1.91&src=" + Uri.encode(img);

        // The link carries the store URL, the title through d(...), and the cover image.
        ShareLinkContent.Builder linkContent =
                new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(urlToShare))
                        .d(title)
                        .setImageUrl(Uri.parse(imgUrl));
        return linkContent.build();
    }

    @Override
    protected ShareContent buildUrlContent(String urlToShare) {
        Log.e(TAG, "Share with Facebook shareUrl=" + urlToShare);

        // Only the content URL is set: no title or image.
        ShareLinkContent.Builder linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(urlToShare));
        return linkContent.build();
    }
}

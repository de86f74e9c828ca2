/*
 * Concrete share activity that posts a book quote as an Open Graph story. buildQuoteContent wraps
 * the book metadata in a books.book object, embeds it in a books.reads action that carries the
 * quote, and wraps the action in content that points at the store page for the ean.
 * buildUrlContent throws, so this subclass serves only the base activity's book-field path.
 */
package com.lorvoro.app.oauth;

import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;

/**
 * An activity to share a quote type post which can be published to FB OG.
 * See {@link #buildContent(String, String, String, String, String, String)}
 * for more information regarding sharing quote posts.
 */
public class FacebookShareQuoteActivity extends FacebookShareActivity {
    private static final String TAG = "FacebookShareActivity";
    private ShareContent buildQuoteContent(
            String ean,
            String title,
            String author, String img,
            String quote,
            String message) {
        // Prepare the Quote object
        String urlToShare = "http://www.bookshop.example/s/" + ean;
        // The cover goes through the same image URL as link shares, with the source URL
        // percent-encoded into the src parameter.
        String thumb = "http://share.bookshop.example/image?minRatio=1.91&src=" + Uri.encode(img);
        ShareOpenGraphObject shareQuote;
        // Build a quote object with given values
        ShareOpenGraphObject.Builder quoteBuilder =
            new ShareOpenGraphObject.Builder()
                    .putString("og:type", "books.book")
                    .putString("books:isbn", ean)
                    .putString("og:title", title)
                    .putString("og:caption", author)
                    .putString("og:image", thumb)
                    .putString("og:url", urlToShare)
                    .putString("og:description", quote);
        // The object is built first so the action below can embed it under the "book" key.
        shareQuote = quoteBuilder.build();

        // Create the OpenGraph action
        ShareOpenGraphAction.Builder actionBuilder =
            new ShareOpenGraphAction.Builder()
                    .setActionType("books.reads")
                    .putString("body", quote)
                    .putObject("book", shareQuote)
                    .putBoolean("fb:explicitly_shared", true);
        // The message is optional and added only when non-null. On the base activity's dialog path
        // the message argument is always null; its ShareApi path passes a fixed string.
        if (message != null) {
            actionBuilder.putString("message", message);
        }
        ShareOpenGraphAction openGraphAction = actionBuilder.build();
        // The content URL is the same store URL set as og:url on the book object.
        ShareOpenGraphContent openGraphContent =
            new ShareOpenGraphContent.Builder()
                    .setAction(openGraphAction)
                    .d("book")
                    .setContentUrl(Uri.parse(urlToShare))
                    .build();
        return openGraphContent;
    }

    @Override
    protected ShareContent buildContent(
            String ean,
            String title,
            String author, String img,
            String quote,
            String message) {
        Log.e(TAG, "Share with Facebook ean=" + ean + " title=" + title
                + " author=" + author + " img=" + img
                + " quote=" + quote
                + ", message=" + message);

        return buildQuoteContent(ean, title, author, img, quote, message);
    }

    @Override
    protected ShareContent buildUrlContent(String shareUrl) {
        // Any launch that reaches the share-URL path ends here with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}

package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;

import com.bn.nook.thumbnailservice.ThumbnailService;

/**
 * Cover and page images of sideloaded documents.
 */
public class ImageSizeUtils {

    /**
     * Hands the document to ThumbnailService, which renders its page images in the background.
     */
    public static void generateCover(Context context, String ean, String filePath) {
        Intent intent = new Intent("com.bn.nook.intent.action.launch.thumbnailservice");
        intent.putExtra("book_uri", filePath);
        intent.putExtra("com.bn.intent.extra.book.ean", ean);
        ThumbnailService.enqueueWork(context, intent);
    }

    /**
     * The power-of-two sample size that decodes a width x height image no smaller than the
     * requested size.
     */
    public static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= Math.max(reqWidth, 1) && height / (sampleSize * 2) >= Math.max(reqHeight, 1)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** Where the covers that the library's tiles load are cached on disk (Glide's disk cache). */
    public static String getCachedCoversPath(Context context) {
        return com.bumptech.glide.Glide.getPhotoCacheDir(context).getPath();
    }

    /** Stops the thumbnail service that draws the open book's page thumbnails. */
    public static void cancelThumbnailService(android.content.Context context) {
        context.stopService(new android.content.Intent(context, com.bn.nook.thumbnailservice.ThumbnailService.class));
    }
}

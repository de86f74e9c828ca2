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

    /** The folder of a book's page thumbnails: its file's name without the extension. */
    public static String getFolderName(String filePath) {
        String name = new java.io.File(filePath).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Where the EPUB3 reader keeps its books' page thumbnails, one folder a book. */
    public static String getRootPath(Context context) {
        return context.getCacheDir().getPath() + "/epub3_thumbnails/";
    }

    /** Keeps only the open book's thumbnails: every other book's folder is deleted. */
    public static void clearFolder(Context context, String keptFolder) {
        java.io.File[] folders = new java.io.File(getRootPath(context)).listFiles();
        if (folders == null) {
            return;
        }
        for (java.io.File folder : folders) {
            if (!folder.getName().equals(keptFolder)) {
                java.io.File[] files = folder.listFiles();
                if (files != null) {
                    for (java.io.File file : files) {
                        file.delete();
                    }
                }
                folder.delete();
            }
        }
    }

    /** The JPEG quality of a page thumbnail: lower on a large display, whose pages make larger files. */
    public static int computeJpegQuality(android.graphics.Point displaySize) {
        return displaySize != null && displaySize.x * displaySize.y > 1920 * 1200 ? 70 : 85;
    }

    /** Stops the thumbnail service that draws the open book's page thumbnails. */
    public static void cancelThumbnailService(android.content.Context context) {
        context.stopService(new android.content.Intent(context, com.bn.nook.thumbnailservice.ThumbnailService.class));
    }
}

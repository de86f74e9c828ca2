package com.lorvoro.app.util;

import android.content.Context;
import android.database.Cursor;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.lorvoro.bnaudiobooksdk.PlayerLauncher;
import com.lorvoro.lib.nookinterfaces.LastReadingPointStorage;

import java.util.List;

/**
 * Finds the chapter of an audiobook that a saved position falls in. The position is the offset
 * in milliseconds from the start of the book; chapters follow each other in the product's order.
 */
public class ChapterLocator {
    private final int chapterIndex;
    private final int elapsedSeconds;
    /** The title's EAN and the chapter's number, as the audiobook provider records a download. */
    private String ean;
    private int chapterNumber = -1;

    private ChapterLocator(int chapterIndex, int elapsedSeconds) {
        this.chapterIndex = chapterIndex;
        this.elapsedSeconds = elapsedSeconds;
    }

    /** The index of the chapter in product.getChapters(), or -1 when the position is in none. */
    public int getChapterIndex() {
        return chapterIndex;
    }

    /** The seconds played in that chapter, or in the book when no chapter holds the position. */
    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    /**
     * An empty or unreadable location is the start of the book.
     */
    public static ChapterLocator locate(Product product, String location) {
        long offset = 0;
        if (location != null && !location.isEmpty()) {
            try {
                offset = Math.max(0, Long.parseLong(location.trim()));
            } catch (NumberFormatException e) {
                offset = 0;
            }
        }
        List<ProductInfo.Chapterv1> chapters = product != null ? product.getChapters() : null;
        long start = 0;
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); i++) {
                long end = start + chapters.get(i).getDuration();
                if (offset < end) {
                    return new ChapterLocator(i, (int) ((offset - start) / 1000));
                }
                start = end;
            }
        }
        return new ChapterLocator(-1, (int) (offset / 1000));
    }

    /**
     * The chapter that playing the audiobook goes on with: the one that the location, or with none
     * the title's last listening point, falls in.
     */
    public static ChapterLocator findNextChapter(Product product, Context context, String location) {
        if (location == null && product != null) {
            LastReadingPointStorage.LastReadingPoint point = NookApplication.getNookCoreContext(context)
                    .getLastReadingPointStorage().load(product.getEan(), "");
            location = point != null ? point.getLocalReadingPoint() : null;
        }
        ChapterLocator locator = locate(product, location);
        if (locator.chapterIndex >= 0) {
            locator.ean = product.getEan();
            locator.chapterNumber = product.getChapters().get(locator.chapterIndex).getChapterNumber();
        }
        return locator;
    }

    /** Whether the audiobook provider records the chapter's download (a row of its download_info). */
    public static boolean isChapterDownloaded(Context context, ChapterLocator chapter) {
        if (chapter == null || chapter.ean == null) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(PlayerLauncher.downloadInfoUri, new String[]{"_id"},
                "ean = ? AND chapter_number = ?", new String[]{chapter.ean, String.valueOf(chapter.chapterNumber)}, null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }
}

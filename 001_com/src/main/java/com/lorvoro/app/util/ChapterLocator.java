package com.lorvoro.app.util;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.model.product.Product;

import java.util.List;

/**
 * Finds the chapter of an audiobook that a saved position falls in. The position is the offset
 * in milliseconds from the start of the book; chapters follow each other in the product's order.
 */
public class ChapterLocator {
    private final int chapterIndex;
    private final int elapsedSeconds;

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
}

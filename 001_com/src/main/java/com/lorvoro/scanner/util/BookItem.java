/*
 * Book item that reports the book type and derives a file URI and an availability flag from
 * getEpubFile. Subclasses that override getEpubFile, such as SideLoadedItem, feed both.
 */
package com.lorvoro.scanner.util;

import android.net.Uri;

import java.io.File;

public class BookItem extends EreaderItem {

    private static final String TAG = "BookItem";

    /**
     * This field hides the base-class field of the same name. The setIsLendable override below
     * writes this one, and isLendable reads it.
     */
    private boolean isLendable;

    public BookItem(long id) {
        super(id);
    }

    public File getTmpEpubFile() {
        return null;
    }

    private File getEpubFile(String path) {
        return null;
    }

    @Override
    public File getEpubFile() {
        return null;
    }

    /**
     * Gives a URI built from the absolute path, but only when getEpubFile returns a file that
     * exists. It is final, so subclasses change the result only through getEpubFile.
     */
    public final Uri getEpubUri() {
        File epub = getEpubFile();
        if (epub != null && epub.exists()) {
            return Uri.parse(epub.getAbsolutePath());
        }
        return null;
    }

    @Override
    public int getType() {
        return EreaderItem.TYPE_BOOK;
    }

    @Override
    public boolean isLendable() {
        // Combines the stored flag with the base-class lend checks. A returned or expired lend
        // turns the result false even when the flag is set.
        return isLendable && !isReturned() && !isExpired();
    }

    @Override
    public void setIsLendable(Boolean isLendable) {
        this.isLendable = isLendable;
    }

    @Override
    public Boolean isFileAvailable() {
        // True exactly when getEpubUri finds an existing file.
        return (getEpubUri() != null ? true : false);

    }
}

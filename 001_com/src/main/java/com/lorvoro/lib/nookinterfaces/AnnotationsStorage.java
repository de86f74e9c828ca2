/*
 * Declares how a book's annotations are loaded, added and removed, keyed by the book's EAN.
 * DefaultNookCoreContext supplies the implementation lazily through getAnnotationsStorage.
 */
package com.lorvoro.lib.nookinterfaces;

import android.net.Uri;

import java.util.Vector;

public interface AnnotationsStorage {
    /**
     * An annotation spans a start and an end offset held as strings. It may carry note text and
     * highlighted text, each with its own availability check.
     */
    interface Annotation {
        public long getId();
        public String getStartAbsOffset();
        public String getEndAbsOffset();
        public long getModifiedTime();
        public String getNoteText();
        public String getColor();
        public boolean isNoteAvailable();
        public String getHighlightedText();
        public boolean isHightlightTextAvailable();
        public String getPageNumber();
    }
    public Vector<AnnotationsStorage.Annotation> load(String bookEan);
    public Uri add(String bookEan, AnnotationsStorage.Annotation annotation, int update);
    public void remove(String bookEan, AnnotationsStorage.Annotation annotation);
}

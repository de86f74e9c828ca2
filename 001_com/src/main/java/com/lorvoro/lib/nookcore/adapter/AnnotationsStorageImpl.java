/*
 * Reads, saves and deletes a book's highlights and notes through the annotations content provider,
 * limiting each query and delete to the current profile. load turns the sorted rows from
 * loadAnnotations into AnnotationImpl values and skips any row that cannot be read. add either
 * updates a row by its _id or inserts a new one. remove deletes one annotation, or all of the
 * book's annotations when none is given. Provider failures are logged rather than thrown, so
 * callers get an empty Vector or a null Uri.
 */
package com.lorvoro.lib.nookcore.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookinterfaces.AnnotationsProviderAPI;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;

import java.util.Vector;

public class AnnotationsStorageImpl implements AnnotationsStorage {
    private static final String TAG = AnnotationsStorageImpl.class.getSimpleName();
    private final Context mContext;

    public AnnotationsStorageImpl(Context context) {
        mContext = context;
    }

    /**
     * Value holder built from one provider row. Both availability flags are worked out once in the
     * constructor from whether the text is empty, so later calls never recheck the text.
     */
    private static class AnnotationImpl implements Annotation {
        private long id;
        private long modifiedTime;
        private String color;
        private String noteText;
        private boolean noteAvailable;
        private String highlightedText;
        private boolean highlightedTextAvailable;
        private String pageNumber;
        private String startAbsOffset;
        private String endAbsOffset;

        public AnnotationImpl(long id,
                long modifiedTime,
                String color,
                String noteText,
                String highlightedText,
                String pageNumber,
                String startAbsOffset,
                String endAbsOffset) throws IllegalArgumentException {
            // A row without a start or end location is rejected. In load this exception is caught
            // for each row, so a row whose startlocation is "" is logged and left out, and the
            // other rows still load.
            if (TextUtils.isEmpty(startAbsOffset) || TextUtils.isEmpty(endAbsOffset)) {
                throw new IllegalArgumentException("Empty Offset");
            }

            this.id = id;
            this.modifiedTime = modifiedTime;
            this.color = color;
            this.noteText = noteText;
            // TextUtils.isEmpty is true for both null and "", so a note of "" gives noteAvailable
            // false. addAnnotation writes this flag to hasNote.
            this.noteAvailable = !TextUtils.isEmpty(noteText);
            this.highlightedText = highlightedText;
            this.highlightedTextAvailable = !TextUtils.isEmpty(highlightedText);
            this.pageNumber = pageNumber;
            this.startAbsOffset = startAbsOffset;
            this.endAbsOffset = endAbsOffset;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public long getModifiedTime() {
            return modifiedTime;
        }

        @Override
        public String getColor() {
            return color;
        }

        @Override
        public String getNoteText() {
            return noteText;
        }

        @Override
        public boolean isNoteAvailable() {
            return noteAvailable;
        }

        @Override
        public String getHighlightedText() {
            return highlightedText;
        }

        @Override
        public boolean isHightlightTextAvailable() {
            return highlightedTextAvailable;
        }

        @Override
        public String getPageNumber() {
            return pageNumber;
        }

        @Override
        public String getStartAbsOffset() {
            return startAbsOffset;
        }

        @Override
        public String getEndAbsOffset() {
            return endAbsOffset;
        }

        /**
         * Appears in the debug log in load, and includes the full note and highlight text.
         */
        @Override
        public String toString() {
            return  "id=" + id + ", "
                    + "modifiedTime=" + modifiedTime + ", "
                    + "color=" + color + ", "
                    + "noteText=" + noteText + ", "
                    + "noteAvailable=" + noteAvailable + ", "
                    + "highlightedText=" + highlightedText + ", "
                    + "highlightedTextAvailable=" + highlightedTextAvailable + ", "
                    + "pageNumber=" + pageNumber + ", "
                    + "startAbsOffset=" + startAbsOffset + ", "
                    + "endAbsOffset=" + endAbsOffset;
        }
    }

    /**
     * The Vector returned is never null. It is empty when the query failed, which gives a null
     * cursor, or when no rows match the ean and profile.
     */
    @Override
    public Vector<Annotation> load(String ean) {
        Cursor cursor = loadAnnotations(mContext.getContentResolver(), ean);
        Vector<Annotation> result = new Vector<Annotation>();
        // The count check has to come first because the do-while reads the first row before
        // moveToNext is ever tested.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Catching here limits a failure to one row. A missing column makes getColumnIndex
                // return -1 and the read throw, and an empty offset makes the constructor throw.
                try {
                    final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    final long lastupdated = cursor.getLong(cursor.getColumnIndex("lastupdated"));
                    final String color = cursor.getString(cursor.getColumnIndex("color"));
                    final String note = cursor.getString(cursor.getColumnIndex("note"));
                    final String highlightedText = cursor.getString(cursor.getColumnIndex("highlighttext"));
                    final String pageNumber = cursor.getString(cursor.getColumnIndex("pagenumber"));
                    final String startAbsOffset = cursor.getString(cursor.getColumnIndex("startlocation"));
                    // Reads the same "enlocation" column that addAnnotation writes, so both
                    // spellings must change together.
                    final String endAbsOffset = cursor.getString(cursor.getColumnIndex("enlocation"));

                    result.add(new AnnotationImpl(
                            id,
                            lastupdated,
                            color,
                            note,
                            highlightedText,
                            pageNumber,
                            startAbsOffset,
                            endAbsOffset));

                } catch (Exception e) {
                    Log.w(TAG, "load", e);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        if (D.D) Log.d(TAG, "load: " + result);
        return result;
    }

    /**
     * The Uri is non-null only when a new row was inserted. An update, where the id is above zero,
     * or any failure returns null.
     */
    @Override
    public Uri add(String ean, Annotation annotation, int bookDna) {
        return addAnnotation(mContext.getContentResolver(), ean, annotation, bookDna);
    }

    @Override
    public void remove(String ean, Annotation annotation) {
        removeAnnotation(mContext.getContentResolver(), ean, annotation);
    }

    /**
     * Any exception is caught and gives null, including one from the profile lookup. Results are
     * ordered by pagenumber.
     */
    private Cursor loadAnnotations(ContentResolver cr, String ean) {
        Cursor result = null;
        try {
            final long profileId = Profile.getCurrentProfileInfo(cr).getId();

            result = cr.query(AnnotationsProviderAPI.CONTENT_URI_CLIENT,
                    null,                                               // projection (which fields to select)
                    "ean=? AND "
                            + "profileId=?",                            // selection
                    new String[]{ean, Long.toString(profileId)},        // selection args
                    "pagenumber ASC");                                  // sort order
        } catch (Exception e) {
            Log.e(TAG, "loadAnnotations", e);
        }
        return result;
    }

    private Uri addAnnotation(
            ContentResolver cr,
            String ean,
            Annotation annotation,
            int bookDna) {
        Uri result = null;
        try {
            final long profileId = Profile.getCurrentProfileInfo(cr).getId();
            final String note = annotation.getNoteText();
            ContentValues cv = new ContentValues();
            cv.put("ean", ean);
            cv.put("lastupdated", annotation.getModifiedTime());
            cv.put("color", annotation.getColor());
            // A missing note is stored as "" rather than null, so the note column always receives
            // a string.
            cv.put("note", TextUtils.isEmpty(note) ? "" : note);
            cv.put("hasNote", annotation.isNoteAvailable());
            // Highlight text is only put when present. An update therefore leaves the stored
            // highlighttext unchanged, while ishighlighted is still written on the next line.
            if (annotation.isHightlightTextAvailable()) {
                cv.put("highlighttext", annotation.getHighlightedText());
            }
            cv.put("ishighlighted", annotation.isHightlightTextAvailable());
            cv.put("pagenumber", annotation.getPageNumber());
            cv.put("startlocation", annotation.getStartAbsOffset());
            cv.put("enlocation", annotation.getEndAbsOffset());
            cv.put("bookdna", bookDna);
            cv.put("profileId", profileId);

            // an existing annotation is updated, a new one is inserted
            if (annotation.getId() > 0) {
                // The row is matched by _id alone and the count of changed rows is discarded, so
                // result stays null on this path.
                cr.update(AnnotationsProviderAPI.CONTENT_URI_CLIENT, cv, "_id=?",
                        new String[]{Long.toString(annotation.getId())});
            } else {
                result = cr.insert(AnnotationsProviderAPI.CONTENT_URI_CLIENT, cv);
            }
            if (D.D) Log.d(TAG, "addAnnotation: = " + result + ", bookDna = " + bookDna);
        } catch (Exception e) {
            Log.e(TAG, "addAnnotation", e);
        }
        return result;
    }

    /**
     * With a null annotation, every annotation for the ean in the current profile is deleted.
     * Otherwise only the row with the annotation's _id is deleted. The profile lookup runs outside
     * the try, so its exceptions reach the caller.
     */
    private void removeAnnotation(ContentResolver cr, String ean, Annotation annotation) {

        final long currentProfileId = Profile.getCurrentProfileInfo(cr).getId();

        // Remove the annotation for particular profile
        final StringBuilder selection = new StringBuilder();
        selection.append("ean").append("=?");
        selection.append(" AND ");
        selection.append("profileId").append("=?");
        // Clause and arguments test the same condition, so the placeholders and values always
        // match: two for a whole-book delete, three for a single delete.
        selection.append((annotation == null) ? "" : " AND _id=?");
        final String[] selectionArgs = (annotation == null)
                ? new String[]{ean, Long.toString(currentProfileId)}
                : new String[]{ean, Long.toString(currentProfileId), Long.toString(annotation.getId())};

        try {
            cr.delete(AnnotationsProviderAPI.CONTENT_URI_CLIENT, selection.toString(), selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "removeAnnotation", e);
        }
    }
}

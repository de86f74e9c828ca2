/*
 * A highlight or note tied to a start and end location in the book, exposed through its own
 * getters and the AnnotationsStorage.Annotation interface, and passed between components as a
 * Parcelable. The public constructor fills in a missing highlight text and page number from the
 * reader engine. The parcel constructor restores the fields written by writeToParcel in the same
 * order and derives the note and highlight flags from the text. Two annotations are equal when
 * start, end and timestamp match, and the id stays -1 until setId assigns one.
 */
package com.bn.nook.reader.ugc;

import android.content.ClipDescription;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.util.Helper;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;

public class UGCAnnotation implements Parcelable, AnnotationsStorage.Annotation {
    private long mId;
    private String mColor;
    private String mEndLocation;
    private String mHighlightText;
    private int mIndex;
    private String mNote;
    private String mPageNumber;
    private String mStartLocation;
    private long mTimeStamp;
    private boolean mHasNote;
    private boolean mIsHighlighted;

    private static final String TAG = UGCAnnotation.class.getSimpleName();
    /**
     * Rebuilds instances through the private parcel constructor.
     */
    public static final Parcelable.Creator<UGCAnnotation> CREATOR = new Parcelable.Creator<UGCAnnotation>() {
        public UGCAnnotation createFromParcel(Parcel in) {
            return new UGCAnnotation(in);
        }

        public UGCAnnotation[] newArray(int size) {
            return new UGCAnnotation[size];
        }
    };

    /**
     * Clip description with no label and the plain-text MIME type.
     */
    public static final ClipDescription CLIP_DESCRITION = new ClipDescription(null, new String[] {
        ClipDescription.MIMETYPE_TEXT_PLAIN
    });
    
    private UGCAnnotation(Parcel in) {
        mColor = in.readString();
        mEndLocation = in.readString();
        mHighlightText = in.readString();
        mIndex = in.readInt();
        mNote = in.readString();
        mPageNumber = in.readString();
        mStartLocation = in.readString();
        mTimeStamp = in.readLong();
        mId = in.readLong();

        // The flags are not parcelled but rebuilt from the text, so an empty note reads back as no
        // note even if hasNote was set.
        mHasNote = !TextUtils.isEmpty(mNote);
        mIsHighlighted = !TextUtils.isEmpty(mHighlightText);
    }

    public UGCAnnotation(String start, String end, String note, String highlightText,
        String pageNumber, long timeStamp, boolean hasNote, boolean isHighlighted, String color,
        int index) {
        this.mStartLocation = start;
        this.mEndLocation = end;
        this.mNote = note;
        setHighlightText(highlightText);
        this.mTimeStamp = timeStamp;
        this.mHasNote = hasNote;
        this.mIsHighlighted = isHighlighted;
        this.mColor = color;
        this.mIndex = index;

        // The stored highlight text is the argument as passed or, when that is null, text fetched
        // from the engine for the start-end range.
        mHighlightText = highlightText;
        if (mHighlightText == null)
            mHighlightText = UGCAnnotation.getHighlightedText(mStartLocation, mEndLocation);
        // A page number made only of spaces trims to empty, so it is computed below like a missing
        // one.
        if (!TextUtils.isEmpty(pageNumber))
            this.mPageNumber = pageNumber.trim();
        if (TextUtils.isEmpty(mPageNumber)) {
            try {
                // The engine's page position is truncated to int and made one-based, e.g. 4 gives
                // "5"; on failure the page number is left unset.
                this.mPageNumber = Integer.toString((int) ReaderActivity.getReaderEngine()
                    .getPagePosition(mStartLocation) + 1);
            } catch (Exception e) {
                if (Constants.DBG)
                    Log.d(TAG, "constructor", e);
            }
        }

        this.mId = -1L;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof UGCAnnotation))
            return false;

        return mStartLocation.equals(((UGCAnnotation) o).getStartLocation())
            && mEndLocation.equals(((UGCAnnotation) o).getEndLocation())
            && mTimeStamp == ((UGCAnnotation) o).getModifiedTime();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, treating null locations as 0 and folding the timestamp's
        // high and low 32 bits together by XOR.
        int result = mStartLocation == null ? 0 : mStartLocation.hashCode();
        result = 31 * result + (mEndLocation == null ? 0 : mEndLocation.hashCode());
        result = 31 * result + (int) (mTimeStamp ^ (mTimeStamp >>> 32));
        return result;
    }

    public String getColor() {
        return this.mColor;
    }

    public String getEndLocation() {
        return this.mEndLocation;
    }

    public String getHighlightText() {
        return this.mHighlightText;
    }

    public int getIndex() {
        return this.mIndex;
    }

    public String getTimestampString() {
        return Helper.getTimeStringFromDB(this.mTimeStamp);
    }

    public String getNote() {
        return this.mNote;
    }

    public String getPageNumber() {
        return this.mPageNumber;
    }

    public String getStartLocation() {
        return this.mStartLocation;
    }

    public boolean hasNote() {
        return this.mHasNote;
    }

    public void setColor(String color) {
        this.mColor = color;
    }

    public void setHasNote(boolean hasNote) {
        this.mHasNote = hasNote;
    }

    public void setHighlightText(String text) {
        // Caps the text at 100 characters, so 150 characters keep the first 100; null is stored as
        // is.
        if (text != null && text.length() > 100)
            this.mHighlightText = text.substring(0, 100);
        else
            this.mHighlightText = text;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public void setNote(String note) {
        this.mNote = note;
    }

    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    @Override
    public String toString() {
        // Produces e.g. "12:start,id=-1,hasNote=true".
        return mPageNumber + ":" + mStartLocation + ",id=" + mId + ",hasNote=" + hasNote();
    }

    @Override
    public boolean isNoteAvailable() {
        return mHasNote;
    }

    @Override
    public boolean isHightlightTextAvailable() {
        // Reports the stored flag, not a fresh check of the highlight text.
        return mIsHighlighted;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public long getModifiedTime() {
        return mTimeStamp;
    }

    @Override
    public String getNoteText() {
        return mNote;
    }

    @Override
    public String getHighlightedText() {
        return mHighlightText;
    }

    @Override
    public String getStartAbsOffset() {
        return mStartLocation;
    }

    @Override
    public String getEndAbsOffset() {
        return mEndLocation;
    }

    /*
    * Reset the annotation id
    */
    public void setId(long id) {
        mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match the parcel constructor exactly; the two boolean flags are not
        // written.
        out.writeString(mColor);
        out.writeString(mEndLocation);
        out.writeString(mHighlightText);
        out.writeInt(mIndex);
        out.writeString(mNote);
        out.writeString(mPageNumber);
        out.writeString(mStartLocation);
        out.writeLong(mTimeStamp);
        out.writeLong(mId);
    }

    public static String getHighlightedText(String start, String end) {
        String highlightText = ReaderActivity.getReaderEngine().getText(start, end);
        // Collapses runs of two or more whitespace characters between word characters into one
        // space, so "foo   bar" becomes "foo bar". "end.  Next" stays as is because no word
        // boundary falls beside its space run. A null text from the engine is returned as null.
        if (highlightText != null)
            highlightText = highlightText.replaceAll("\\b\\s{2,}\\b", " ");
        
        return highlightText;
    }
}

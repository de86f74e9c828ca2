/*
 * Holds one user annotation: start and end location strings, an optional note, highlighted text,
 * color, page number, timestamp, index and an id. Its own getters and the
 * AnnotationsStorage.Annotation methods return the same fields. It passes between Android
 * components as a Parcelable, and the parcel constructor reads fields in the order writeToParcel
 * writes them. Equality and hashing use only the start location, end location and timestamp, so
 * two annotations that differ in note or color still compare equal.
 */
package com.bn.nook.reader.lib.ugc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;

public class UGCAnnotation implements AnnotationsStorage.Annotation, Parcelable {
    private boolean mHasNote;
    private boolean mIsHighlighted;
    private String mColor;
    private String mEndLocation;
    private String mHighlightText;
    private int mIndex;
    private String mNote;
    private String mPageNumber;
    private String mStartLocation;
    private long mTimeStamp;
    private long mId;

    /**
     * A given page number is trimmed, while a null or empty one is looked up from UGCTasks using
     * the start location. The id starts at -1 until setId assigns one.
     */
    public UGCAnnotation(String startLocation, String endLocation, String note,
            String textHighlighted, String pageNumber, long timeStamp, boolean hasNote,
            boolean isHighlighted, String color, int index) {
        mStartLocation = startLocation;
        mEndLocation = endLocation;
        mNote = note;
        setHighlightText(textHighlighted);
        mTimeStamp = timeStamp;
        mHasNote = hasNote;
        mIsHighlighted = isHighlighted;
        mColor = color;
        mIndex = index;
        mHighlightText = textHighlighted;
        if (!TextUtils.isEmpty(pageNumber)) {
            mPageNumber = pageNumber.trim();
        } else {
            mPageNumber = UGCTasks.getPageNumberFromReader(mStartLocation);
        }
        mId = -1;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing either side alone shifts every
     * later field. The note and highlight flags are not parcelled but rebuilt from whether the
     * strings are non-empty, so an annotation with a note string but hasNote false comes back with
     * hasNote true.
     */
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
        mHasNote = !TextUtils.isEmpty(mNote);
        mIsHighlighted = !TextUtils.isEmpty(mHighlightText);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UGCAnnotation)) return false;
        return mStartLocation.equals(((UGCAnnotation) o).getStartLocation()) && mEndLocation.equals(((UGCAnnotation) o).getEndLocation()) && (mTimeStamp == ((UGCAnnotation) o).getModifiedTime());
    }

    /**
     * Combines the same three fields as equals using the 31-multiplier scheme, with null locations
     * counted as 0. The timestamp folds its high and low 32 bits by XOR, as Long.hashCode does.
     */
    @Override
    public int hashCode() {
        int result = mStartLocation != null ? mStartLocation.hashCode() : 0;
        result = 31 * result + (mEndLocation != null ? mEndLocation.hashCode() : 0);
        result = 31 * result + (int) (mTimeStamp ^ (mTimeStamp >>> 32));
        return result;
    }

    /********************
     * Annotation methods
     ********************/
    @Override
    public String getColor() {
        return mColor;
    }

    public String getEndLocation() {
        return mEndLocation;
    }

    public String getHighlightText() {
        return mHighlightText;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getTimestampString() {
        return UGCTasks.getTimeStringFromDB(mTimeStamp);
    }

    public String getNote() {
        return mNote;
    }

    @Override
    public String getPageNumber() {
        return mPageNumber;
    }

    public String getStartLocation() {
        return mStartLocation;
    }

    public boolean hasNote() {
        return mHasNote;
    }

    /*Modifiers*/
    public void setColor(String color) {
        mColor = color;
    }

    /**
     * Changes only the flag, not the note text, so hasNote and getNote can disagree until the next
     * parcel round trip.
     */
    public void setHasNote(boolean hasNote) {
        mHasNote = hasNote;
    }

    /**
     * Null is stored as null; for example, a 150-character string keeps only its first 100
     * characters.
     */
    public void setHighlightText(String highlightText) {
        // keep at most 100 characters
        if (highlightText != null && highlightText.length() > 100)
            mHighlightText = highlightText.substring(0, 100);
        else
            mHighlightText = highlightText;
    }

    public void setIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    public void setTimeStamp(long mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    @Override
    public String toString() {
        return mPageNumber + ":start=" + mStartLocation + ",end=" + mEndLocation + ",index=" + mIndex + ",id=" + mId + ",hasNote=" + hasNote();
    }

    /**
     * isNoteAvailable and isHightlightTextAvailable return the stored flags rather than checking
     * the note or highlight strings.
     */
    @Override
    public boolean isNoteAvailable() {
        return mHasNote;
    }

    @Override
    public boolean isHightlightTextAvailable() {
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

    /**
     * Replaces the -1 that the public constructor sets.
     */
    public void setId(long newId) {
        this.mId = newId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UGCAnnotation> CREATOR =
            new Parcelable.Creator<UGCAnnotation>() {
                @Override
                public UGCAnnotation createFromParcel(Parcel in) {
                    return new UGCAnnotation(in);
                }

                @Override
                public UGCAnnotation[] newArray(int size) {
                    return new UGCAnnotation[size];
                }
            };

    /**
     * Writes nine values and leaves out the two flags; the parcel constructor must read them back
     * in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(mColor);
        dest.writeString(mEndLocation);
        dest.writeString(mHighlightText);
        dest.writeInt(mIndex);
        dest.writeString(mNote);
        dest.writeString(mPageNumber);
        dest.writeString(mStartLocation);
        dest.writeLong(mTimeStamp);
        dest.writeLong(mId);
    }
}

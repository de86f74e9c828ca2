package model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bn.nook.reader.lib.cnp.model.CNPLookupWordsItemData;

/**
 * A looked-up word of the open book as the reader's lists show it: its place in the list, the
 * dictionary language, the page (as the book labels it and as a number), when it was looked up
 * and the word's text.
 */
public class LookupWordItem extends CNPLookupWordsItemData {
    private final int mIndex;
    private final String mLanguage;
    private final String mPageLabel;
    private final int mPageNumber;
    private final String mDate;
    private final String mText;

    public LookupWordItem(int index, String language, String pageLabel, int pageNumber, String date, String text) {
        super(index, word(text), pageLabel, date, text);
        mIndex = index;
        mLanguage = language;
        mPageLabel = pageLabel;
        mPageNumber = pageNumber;
        mDate = date;
        mText = text;
    }

    /** The word without the "..." that the lists add after it. */
    private static String word(String text) {
        return text != null && text.endsWith("...") ? text.substring(0, text.length() - 3) : text;
    }

    public String getWordIndex() {
        return Integer.toString(mIndex);
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getWord() {
        return getLookupWord();
    }

    public int getPageNum() {
        return mPageNumber;
    }

    /** The page as the book labels it. */
    public String getPageLabel(Context context) {
        return mPageLabel;
    }

    public String getItemContent() {
        return mText;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIndex);
        dest.writeString(mLanguage);
        dest.writeString(mPageLabel);
        dest.writeInt(mPageNumber);
        dest.writeString(mDate);
        dest.writeString(mText);
    }

    public static final Parcelable.Creator<LookupWordItem> CREATOR = new Parcelable.Creator<LookupWordItem>() {
        @Override
        public LookupWordItem createFromParcel(Parcel in) {
            return new LookupWordItem(in.readInt(), in.readString(), in.readString(), in.readInt(),
                    in.readString(), in.readString());
        }

        @Override
        public LookupWordItem[] newArray(int size) {
            return new LookupWordItem[size];
        }
    };
}

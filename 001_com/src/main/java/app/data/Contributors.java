/*
 * Holds a title, subtitle, list of names and a timestamp, and moves them between Android
 * components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together. joinNames turns the name list into
 * one readable phrase.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Contributors implements Parcelable {
    private String title;
    private String subtitle;
    /**
     * Stays null until getNames creates it, so code that needs the list should go through
     * getNames.
     */
    private ArrayList names;
    private long timestamp;

    public Contributors(String t, String st, long date) {
        title = t;
        subtitle = st;
        timestamp = date;
    }

    protected Contributors(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        names = in.createStringArrayList();
        timestamp = in.readLong();
    }

    /**
     * Builds the phrase from ArrayList.toString: ["A","B","C"] gives "[A, B, C]", the brackets are
     * stripped to "A, B, C", and the last comma becomes " and", giving "A, B and C"; an empty list
     * gives "" and one name is returned unchanged.
     */
    public String joinNames() {
        if (getNames().size() == 0)
            return "";

        String result = getNames().toString().replace("[","").replace("]", "");

        if (getNames().size() == 1)
            return result;

        StringBuilder sb = new StringBuilder(result);
        sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",") + 1, " and");
        return sb.toString();
    }

    public ArrayList<String> getNames() {
        if (names == null)
            names = new ArrayList<>();
        return names;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeStringList(names);
        dest.writeLong(timestamp);
    }

    public static final Creator<Contributors> CREATOR = new Creator<Contributors>() {
        @Override
        public Contributors createFromParcel(Parcel in) {
            return new Contributors(in);
        }

        @Override
        public Contributors[] newArray(int size) {
            return new Contributors[size];
        }
    };
}

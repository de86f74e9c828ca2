package com.bn.nook.reader.lib.model;

/**
 * A typeface that the reader offers: its id (the font family key), display name and font file.
 */
public class TypefaceInfo {
    private final int mId;
    private final String mName;
    private final String mPath;

    public TypefaceInfo(int id, String name, String path) {
        mId = id;
        mName = name;
        mPath = path;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }
}

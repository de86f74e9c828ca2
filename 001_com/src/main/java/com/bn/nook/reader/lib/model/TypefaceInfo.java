package com.bn.nook.reader.lib.model;

import android.graphics.Typeface;

import reader.state.FontFamilyItem;

/**
 * A font that the reader offers: its setting id, its family name and the path of its font file;
 * an entry of the reader's font list.
 */
public class TypefaceInfo extends FontFamilyItem {

    /** The typeface of the reader's setting labels and tabs. */
    public static final Typeface gillSansTypeFace = Typeface.SANS_SERIF;

    public final int id;
    public final String name;
    public final String path;

    public TypefaceInfo(int id, String name, String path) {
        super(id, name, path);
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}

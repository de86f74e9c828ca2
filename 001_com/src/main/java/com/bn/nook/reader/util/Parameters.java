/*
 * Supplies reader parameters through one lazily created shared instance. That instance holds a
 * fixed list of six typefaces, with ids 1 to 6, names and font paths, and reports that HTML images
 * need no correction.
 */
package com.bn.nook.reader.util;

import com.bn.nook.reader.interfaces.IParameters;
import com.bn.nook.reader.lib.model.TypefaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Parameters implements IParameters {

    private static Parameters sParametersInstance;
    private List<TypefaceInfo> mTypefaceInfoList;

    public static Parameters getInstance() {
        // The instance is created on the first request and reused afterwards; the private
        // constructor keeps other classes from making more.
        if (sParametersInstance == null) {
            sParametersInstance = new Parameters();
        }
        return sParametersInstance;
    }

    private Parameters() {

    }

    @Override
    public List<TypefaceInfo> getAvaialbaleTypefaces() {
        // The list is built on the first call and cached, and later calls return the same
        // read-only list. Adding or removing entries throws UnsupportedOperationException.
        if (mTypefaceInfoList == null) {
            ArrayList<TypefaceInfo> typefaces = new ArrayList<TypefaceInfo>();
            typefaces.add(new TypefaceInfo(1, "Baskerville", "/fonts/Baskerville-Regular.ttf"));
            typefaces.add(new TypefaceInfo(2, "Malabar", "/fonts/Malabar-Regular.ttf"));
            typefaces.add(new TypefaceInfo(3, "Georgia", "/fonts/Georgia-Regular.ttf"));
            typefaces.add(new TypefaceInfo(4, "Ascender Sans", "/fonts/AscenderSans-Regular.ttf"));
            typefaces.add(new TypefaceInfo(5, "Mundo Sans", "/fonts/MundoSans-Regular.ttf"));
            typefaces.add(new TypefaceInfo(6, "Joanna Sans", "/fonts/JoannaSans-Regular.ttf"));
            mTypefaceInfoList = Collections.unmodifiableList(typefaces);
        }
        return mTypefaceInfoList;
    }

    @Override
    public boolean isHtmlImagesCorrectionRequired() {
        return false;
    }
}

/*
 * Exposes whether HTML images need correction and which typefaces are available.
 */
package com.bn.nook.reader.interfaces;

import com.bn.nook.reader.lib.model.TypefaceInfo;

import java.util.List;

public interface IParameters {
    boolean isHtmlImagesCorrectionRequired();

    List<TypefaceInfo> getAvaialbaleTypefaces();
}

// Stand-in for the native reader engine's JNI wrapper: the callback through which the engine reports thumbnail progress.
package com.draverel.util;

/** Receives the share of thumbnails done, from 0 to 100, while the engine creates them. */
public interface AdobeThumbnailInterface {
    void setThumbnailPctDone(int pct);
}

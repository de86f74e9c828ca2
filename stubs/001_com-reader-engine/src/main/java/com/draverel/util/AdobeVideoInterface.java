// Stand-in for the native reader engine's JNI wrapper: the callback through which the engine reports the media of a page.
package com.draverel.util;

/** Receives the images, posters and videos that the engine lays out on the current page. */
public interface AdobeVideoInterface {
    void endOfTextChapterReached(double lastChapterStart);

    void setImage(String path, int x, int y, int w, int h);

    void setPosterImage(String path);

    void setVideo(String path, int x, int y, int w, int h, int origW, int origH, int playFlags);
}

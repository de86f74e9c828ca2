/*
 * Describes one embedded video: its location and file path, its on-page rectangle, its poster
 * image path and size, its play flags and the reader video view bound to it. It extends the shared
 * interface of the same name.
 */
package com.bn.nook.reader.lib.interfaces;

import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;

public interface EpubVideoInterface extends com.bn.nook.reader.interfaces.EpubVideoInterface {
    String CURRENT_VIDEO_FILE = null;

    int getPlayFlags();

    String getLocation();

    String getPath();

    ReaderVideoViewInterface getReaderVideoView();

    int getX();

    void setXoffset(int offset);

    int getY();

    int getW();

    int getH();

    int getPosterWidth();

    int getPosterHeight();

    boolean isEqual(int x, int y, int w, int h, String location);

    void cleanupVideo();

    String getPosterImagePath();

    void setReaderVideoView(ReaderVideoViewInterface readerVideoViewInterface);
}

/*
 * Describes one video embedded in a page. It holds the video's path and location, its placement
 * rectangle, its poster image and the poster's size, its play flags and the attached view. It also
 * offers a match on rectangle plus location, and a cleanup call.
 */
package com.bn.nook.reader.interfaces;

public interface EpubVideoInterface {
    public static String CURRENT_VIDEO_FILE = null;

    void cleanupVideo();

    boolean isEqual(int nX, int nY, int nW, int nH, String location);

    ReaderVideoViewInterface getReaderVideoView();

    void setReaderVideoView(ReaderVideoViewInterface videoView);

    String getPath();

    String getLocation();

    int getX();

    int getY();

    int getW();

    int getH();

    String getPosterImagePath();

    int getPosterWidth();

    int getPosterHeight();

    int getPlayFlags();
}

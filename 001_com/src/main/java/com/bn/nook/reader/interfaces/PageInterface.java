/*
 * Represents one rendered screen and the videos on it. setVideo records a video's path, location,
 * poster and rectangle, and the page exposes those entries and their views. It also has calls to
 * pause, reset and clean up the videos.
 */
package com.bn.nook.reader.interfaces;

import java.util.ArrayList;
import java.util.Vector;

public interface PageInterface {
    int getScreenNumber();

    boolean hasVideo();

    void setVideo(String path, String location, String posterImagePath, int x,
            int y, int w, int h, int playFlags, int posterWidth,
            int posterHeight);

    Vector<EpubVideoInterface> getEpubVideo();

    String getLocation();

    ArrayList<ReaderVideoViewInterface> getVideoViews();

    void pauseVideo();

    void resetVideo(boolean force);

    void cleanupVideos();
}

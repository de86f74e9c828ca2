/*
 * One page with its screen number and location, holding the embedded videos placed on it. setVideo
 * takes a video's object id, data and poster URI strings, rectangle, poster size and play flags.
 */
package com.bn.nook.reader.lib.interfaces;

import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;

import java.util.ArrayList;
import java.util.Vector;

public interface PageInterface {
    ArrayList<ReaderVideoViewInterface> getVideoViews();

    void pauseVideo();

    void resetVideo(boolean isPortraitBook, boolean b);

    String getLocation();

    void cleanupVideos();

    Vector<EpubVideoInterface> getEpubVideo();

    int getScreenNumber();

    boolean hasVideo();

    void setVideo(String videoObjectId, String dataUriString, String posterUriString, int videoX,
                  int videoY, int videoW, int videoH, int posterW, int posterH,
                  int videoPlayFlags);
}

/*
 * Controls one reader video view: pause, position, reset, cleanup and media files, plus its
 * location and its top and left margins.
 */
package com.bn.nook.reader.lib.interfaces;

public interface ReaderVideoViewInterface {
    void pauseVideoPostImage();

    void cleanupVideoView();

    void pause();

    void setCurrentPosition(int mNewPosition);

    void manageMediaFiles();

    void resetVideo(boolean isPortraitBook, boolean b);

    String getLocation();

    int getTopMargin();

    int getLeftMargin();

}

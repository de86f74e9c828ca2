/*
 * Drives page navigation over a page cache. It sets the cache up and tears it down fully or
 * partially, moves by tap or fling, and marks the minimum or maximum as reached. It also keeps
 * track of a paused page and of the video and image pages, which it looks up by location string or
 * left offset.
 */
package com.bn.nook.reader.lib.interfaces;

import android.view.MotionEvent;

import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.model.Note;
import com.bn.nook.reader.lib.util.BitWrapper;

import java.util.ArrayList;

public interface NavigationManagerInterface {
    void initCache(boolean isPortraitBookInLandscapeMode, boolean isPortraitBook, int divider,
                   int numOfPages, boolean pt2, boolean isCoverSingle);

    void unInitCache();

    void unInitCachePartially();

    void resetViews();

    PageInterface getPausedPage();

    void pauseVideo();

    /**
     * resetCache takes the same parameter list as initCache, orientation flags, divider, page
     * count and cover flag included.
     */
    void resetCache(boolean isPortraitBookInLandscapeMode, boolean isPortraitBook,
                    int divider, int numOfPages,
                    boolean pt2, boolean isCoverSingle);

    void setMinReached();

    int getCurrentPosition();

    void setMaxReached();

    void setDelay(boolean pt2);

    /**
     * tapToPage and flingToPage choose direction with one boolean, named onNextPage.
     */
    void tapToPage(boolean onNextPage);

    void onPause();

    String getCurrentLocation();

    void clearPausedPage();

    void refreshPage(boolean pt2);

    boolean onTouchEvent(MotionEvent event);

    void releaseVideoPage(String loc, int left);

    void flingToPage(boolean onNextPage);

    void releaseImagePage(int left);

    ArrayList<Note> getAllNoteIcons();

    PageInterface getVideoPage();

    PageInterface getVideoPageWrap();

    void releaseVideoPage(int left);

    ArrayList<PageInterface> getVideoPageWraps();

    BitWrapper getImageAtLoc(String curLoc);

    boolean isImageAttached();

    ArrayList<ReaderVideoViewInterface> getVideoViews(int x, boolean check);
}

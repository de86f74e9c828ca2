/*
 * Models one rendered screen, identified by a location string and a screen number, and collects
 * the images and videos placed on it. setImage and setVideo build BookImage and EpubVideo entries
 * and lazily create their vectors. pauseVideo and resetVideo act on each video's ReaderVideoView.
 * cleanupVideos releases the videos, drops the vector and empties the list of registered video
 * views. The getters hand out the live collections, so the image and video vectors are null until
 * the first add and again after cleanup.
 */
package com.bn.nook.reader.lib.model;

import android.view.View;

import com.bn.nook.reader.lib.interfaces.EpubVideoInterface;
import com.bn.nook.reader.lib.interfaces.PageInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.model.enhanced.BookImage;
import com.bn.nook.reader.lib.model.enhanced.EpubVideo;
import com.bn.nook.reader.lib.util.ReaderApplication;

import java.util.ArrayList;
import java.util.Vector;

/**
 *
 * Class to handle a Page object
 *
 */
public class Page implements PageInterface {

    private static final String TAG = Page.class.getSimpleName();

    private boolean mHasImage;

    private boolean mHasVideo;

    private Vector<BookImage> mPageBookImages;

    private BookImage mCurrentBookImage;

    private Vector<EpubVideoInterface> mPageEpubVideos;

    private EpubVideoInterface mCurrentEpubVideo;

    private String mLocation;

    /**
     * Set once in the constructor; neither this nor the location has a setter.
     */
    private int mScreenNumber;

    /**
     * stores the reference to the video page
     */
    private ArrayList<ReaderVideoViewInterface> mReaderVideoViews = new ArrayList<ReaderVideoViewInterface>();

    public Page(String loc, int number) {

        mLocation = loc;
        mScreenNumber = number;
    }

    public void cleanupImages() {
        if (mPageBookImages == null) {
            return;
        }
        synchronized (mPageBookImages) {
            if (mPageBookImages != null) {
                for (BookImage image : mPageBookImages) {
                }
                mPageBookImages.clear();
                mPageBookImages = null;
            }
        }
    }

    /**
     * Releases each EpubVideo first, then each registered view, under locks on the respective
     * collections; a later setVideo starts a fresh vector.
     */
    @Override
    public void cleanupVideos() {
        if (mPageEpubVideos != null) {
            synchronized (mPageEpubVideos) {
                if (mPageEpubVideos != null) {

                    for (EpubVideoInterface ev : mPageEpubVideos) {
                        // release the videos
                        ev.cleanupVideo();
                    }
                    // clear list for this page
                    mPageEpubVideos.clear();
                    mPageEpubVideos = null;
                }
            }
        }

        // cleanup the reader video views
        synchronized (mReaderVideoViews) {
            // Iterates over a copy, so the loop is not disturbed if cleanupVideoView changes
            // mReaderVideoViews; null entries are skipped.
            ArrayList<ReaderVideoViewInterface> temp = new ArrayList<ReaderVideoViewInterface>(mReaderVideoViews);
            for (ReaderVideoViewInterface videoPage : temp) {
                if (videoPage != null) {
                    videoPage.cleanupVideoView();
                }
            }
            mReaderVideoViews.clear();
        }
    }

    /**
     * Returns the shared vector itself; callers that change it change this page's state.
     */
    public Vector<BookImage> getBookImages() {
        return  mPageBookImages;
    }

    @Override
    public Vector<EpubVideoInterface> getEpubVideo() {
        return mPageEpubVideos;
    }

    @Override
    public String getLocation() {
        return mLocation;
    }

    @Override
    public int getScreenNumber() {
        return mScreenNumber;
    }

    @Override
    public ArrayList<ReaderVideoViewInterface> getVideoViews() {
        // Callers add to and read from this list directly; it is never null, only emptied by
        // cleanupVideos.
        return mReaderVideoViews;
    }

    @Override
    public boolean hasVideo() {
        return mHasVideo;
    }

    /**
     * Videos that have no view attached are skipped; nothing happens when no video was added.
     */
    @Override
    public void pauseVideo() {
        if (mPageEpubVideos != null) {
            for (final EpubVideoInterface ev : mPageEpubVideos) {
                if (ev.getReaderVideoView() != null) {
                    ev.getReaderVideoView().pause();
                }
            }
        }
    }

    @Override
    public void resetVideo(boolean pageReformat, boolean launchFSVideo) {
        if (mPageEpubVideos != null) {
            for (final EpubVideoInterface ev : mPageEpubVideos) {
                if (ev.getReaderVideoView() != null) {
                    // The reset runs on the calling thread, while removing the view from the main
                    // view is posted to the UI thread, because Android views must be changed
                    // there.
                    ev.getReaderVideoView().resetVideo(pageReformat, launchFSVideo);

                    // remove the video view on the UI thread
                    ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getReaderVideoView() is called again when the Runnable runs, not
                            // when it is posted, so it uses whatever view the video holds at that
                            // moment.
                            ReaderApplication.getReaderMainViewIface().removeVideoView((View) ev.getReaderVideoView());
                        }
                    });
                }
            }
        }
    }

    /**
     * Each call appends a new BookImage and also keeps it as the current image; earlier images
     * stay in the vector.
     */
    public void setImage(String loc, int wrapScreenNumber, int onScreenNumber, int width, int height) {
        mCurrentBookImage = new BookImage(loc, wrapScreenNumber, onScreenNumber, width, height);
        mHasImage = true;
        if (mPageBookImages == null) {
            mPageBookImages = new Vector<BookImage>();
        }
        mPageBookImages.add(mCurrentBookImage);
    }

    @Override
    public void setVideo(String loc,
                         String posterImagePath,
                         String locationType,
                         int wrapScreenNumber,
                         int onScreenNumber, int x, int y,
                         int pwidth, int pheight, int ioFlag) {

        /* default flags for legacy support when painted inline video flag is not set */
        final boolean canAutoPlayAndLoop = ((ioFlag & 3) == 3) ? true : false;
        final boolean useFullScreenDefault = ((ioFlag & 0x20) == 0x20) ? true : false;
        // Fills in both defaults only when neither the auto-play-and-loop bits nor bit 0x20 is
        // already set. Example: ioFlag 1 gives 1&3 = 1, not 3, and 0x20 is clear, so it becomes
        // 0x23; ioFlag 3 or 0x20 is left unchanged.
        if (!canAutoPlayAndLoop && !useFullScreenDefault) {
            ioFlag |= 0x20;
            /* default auto play & loop */
            ioFlag |= 3;
        }

        // Receives the adjusted flags, not the caller's original value.
        mCurrentEpubVideo = new EpubVideo(loc,
                                          posterImagePath,
                                          locationType,
                                          wrapScreenNumber,
                                          onScreenNumber,
                                          x, y, pwidth, pheight,
                                          ioFlag, true);
        mHasVideo = true;
        // Created lazily, so getEpubVideo returns null until the first video is added.
        if (mPageEpubVideos == null) {
            mPageEpubVideos = new Vector<EpubVideoInterface>();
        }
        mPageEpubVideos.add(mCurrentEpubVideo);
    }

}

package com.bn.nook.reader.model;

import android.view.View;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.interfaces.EpubVideoInterface;
import com.bn.nook.reader.interfaces.PageInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.model.enhanced.BookImage;
import com.bn.nook.reader.model.enhanced.EpubVideo;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Page model. This model consists of a single
 * page. 
 */
public class Page implements PageInterface {

  /**
   * Defines the logging tag for this class.
   */
  private static final String TAG = "Page";
  /**
   * Screen view media as an image.
   */
  private BookImage mCurrentBookImage;
  /**
   * Defines the epub video object.
   */
  private EpubVideoInterface mCurrentEpubVideo;
  /**
   * Property to define if the page has video items.
   */
  private boolean mHasVideo;
  /**
   * Page book images
   */
  private Vector<BookImage> mPageBookImages;
  /**
   * Page epub videos attached to the page.
   */
  private Vector<EpubVideoInterface> mPageEpubVideos;
  /**
   * Epub video views.
   */
  private ArrayList<ReaderVideoViewInterface> mReaderVideoViews =
      new ArrayList<ReaderVideoViewInterface>();
  /**
   * The app context.
   */
  private ReaderActivity mActivity;
  /**
   * The current screen location.
   * If the page view does not have an 
   * associated location this will be null.
   */
  private String mLocation;
  /**
   * Defines the screen number associated
   * with the SDK.
   */
  private int mScreenNumber;

  /**
   * Page constructor.
   * @param activity reference to the activity context.
   * @param loc the page screen view location.
   * @param screenNumber the page screen number.
   */
  public Page(ReaderActivity activity, String loc, int screenNumber) {
    // The activity is held strongly for the page's lifetime. It is used to post video view removal
    // to the UI thread.
    mActivity = activity;
    mLocation = loc;
    mScreenNumber = screenNumber;
  }

  public void cleanupImages() {
    // A local copy of the field means the lock and the clear act on the same list even if the
    // field is replaced meanwhile.
    Vector<BookImage> images = mPageBookImages;
    if (images == null) {
      return;
    }
    synchronized (images) {
      for (BookImage bi : images) {
      }
      images.clear();
      // After cleanup, getBookImages returns null until setImage adds a new image.
      mPageBookImages = null;
    }
  }

  @Override
  public void cleanupVideos() {
    Vector<EpubVideoInterface> videos = mPageEpubVideos;
    if (videos != null) {
      synchronized (videos) {
        for (EpubVideoInterface evi : videos) {
          // Each video is cleaned up before the list is cleared and the field set to null.
          evi.cleanupVideo();
        }
        videos.clear();
        mPageEpubVideos = null;
      }
    }

    synchronized (mReaderVideoViews) {
      // Iterating over a copy lets cleanupVideoView change mReaderVideoViews without a
      // ConcurrentModificationException.
      ArrayList<ReaderVideoViewInterface> curVideoList =
          new ArrayList<ReaderVideoViewInterface>(mReaderVideoViews);

      for (ReaderVideoViewInterface rvvi : curVideoList) {
        if (rvvi != null) {
          rvvi.cleanupVideoView();
        }
      }

      mReaderVideoViews.clear();

    }
  }

  public Vector<BookImage> getBookImages() {
    return mPageBookImages;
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
    return this.mScreenNumber;
  }

  @Override
  public ArrayList<ReaderVideoViewInterface> getVideoViews() {
    // Returns the live list that cleanupVideos locks on and clears.
    return this.mReaderVideoViews;
  }

  @Override
  public boolean hasVideo() {
    return mHasVideo;
  }

  @Override
  public void pauseVideo() {

    if (Constants.DBG) {
      Log.v(TAG, " [READER]      [PAUSE VIDEO] ");
    }

    if (mPageEpubVideos != null) {
      for (EpubVideoInterface ev : mPageEpubVideos) {
        if (ev.getReaderVideoView() != null) {
          ev.getReaderVideoView().pause();
        }
      }
    }
  }

  /**
   * Reset the video on the epub.
   * @param stopPlayer resets the video.
   */
  @Override
  public void resetVideo(boolean stopPlayer) {
    if (Constants.DBG) {
      Log.v(TAG, " [READER]      [RESET VIDEO] ");
    }
    if (mPageEpubVideos != null) {
      for (final EpubVideoInterface ev : mPageEpubVideos) {
        if (ev.getReaderVideoView() != null) {
          ev.getReaderVideoView().resetVideo(stopPlayer);

          // Removing the view is posted to the UI thread because view hierarchy changes must
          // happen there. The reset itself runs on the calling thread.
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mActivity.getReaderMainView().removeVideoView((View) ev.getReaderVideoView());
            }

          });
        }
      }
    }
  }

  public void setImage(String path, int screenX, int screenY, int imageWidth, int imageHeight) {
    // Each call appends an image. The latest one is also kept as mCurrentBookImage.
    mCurrentBookImage = new BookImage(path, screenX, screenY, imageWidth, imageHeight);
    if (mPageBookImages == null) {
      mPageBookImages = new Vector<BookImage>();
    }

    mPageBookImages.add(mCurrentBookImage);
  }

  /**
   * Set the video attributes for the epub video.
   * @param videoPath video
   * @param posterImagePath poster
   * @param customPosterImagePath custom
   * @param videoX x coord
   * @param videoY y coord
   * @param videoWidth video width
   * @param videoHeight video height
   * @param posterImageWidth poster image width
   * @param posterImageHeight poster image height
   * @param pFlag control flag.
   */
  @Override
  public void setVideo(String videoPath, String posterImagePath, String customPosterImagePath,
      int videoX, int videoY, int videoWidth, int videoHeight, int posterImageWidth,
      int posterImageHeight, int pFlag) {

    if (Constants.DBG) {
      final StringBuilder sb = new StringBuilder();
      sb.append(" [READER]      [setVideo] ");
      sb.append(" [PATH] ");
      sb.append(videoPath);
      sb.append(" [x]  ");
      sb.append(videoX);
      sb.append(" [y] ");
      sb.append(videoY);
      sb.append(" [w] ");
      sb.append(videoWidth);
      sb.append(" [h] ");
      sb.append(videoHeight);
      sb.append(" [posterWidth] ");
      sb.append(posterImageWidth);
      sb.append(" [posterHeight] ");
      sb.append(posterImageHeight);
      sb.append(" [pFlag] ");
      sb.append(pFlag);
      sb.append(" [AT] ");
      sb.append(System.currentTimeMillis());

      Log.v(TAG, sb.toString());
    }

    // If neither flag group 0x3 nor 0x20 is fully set, set both.
    if (((pFlag & 3) != 3)
        && ((pFlag & 0x20) != 0x20)) {
      // For example, a pFlag of 0x1 becomes 0x23, while 0x3 or 0x20 alone is left unchanged.
      pFlag = pFlag | 0x20 | 3;
    }

    mCurrentEpubVideo =
        new EpubVideo(videoPath, posterImagePath, customPosterImagePath, videoX, videoY,
            videoWidth, videoHeight, posterImageWidth, posterImageHeight, pFlag, true);
    // Once set, hasVideo stays true. cleanupVideos does not clear it.
    mHasVideo = true;

    if (mPageEpubVideos == null) {
      mPageEpubVideos = new Vector<EpubVideoInterface>();
    }

    // Videos accumulate in call order until cleanupVideos empties the list and sets it to null.
    mPageEpubVideos.add(mCurrentEpubVideo);
  }
}

/*
 * Describes one embedded video by its file path, poster image, location string, rectangle, poster
 * size and play flags, and can attach the view that shows it. The static deleteMediaFiles clears
 * cached media from the application's main file folder, handing each file to the reader engine by
 * its suffix, then removes the two launch log files. Each constructor call overwrites
 * sCurrentVideoFile, so it holds the path of the most recently built video. setXoffset moves x
 * relative to the constructor's value, and cleanupVideo drops the path, poster and view
 * references.
 */
package com.bn.nook.reader.lib.model.enhanced;

import com.bn.nook.app.NookApplication;
import com.bn.nook.reader.lib.interfaces.EpubVideoInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.bn.nook.util.FileUtils;

import java.io.File;

public class EpubVideo implements EpubVideoInterface
{

    public static void deleteMediaFiles() {
        File dir = new File(NookApplication.getMainFilePath());
        if (dir != null) {
            try {
                // listFiles gives null when the path is not a readable directory, which skips the
                // loop but still reaches the log file deletions below.
                File[] files = dir.listFiles();

                if (files != null) {
                    for (File f : files) {
                        String path = f.getPath();
                        if (path != null && path.length() > 0) {
                            // Suffixes are matched case-sensitively on the whole path with no dot,
                            // so "clip.MP4" is left alone; audio and video suffixes go to
                            // deleteVideoFile and image suffixes to deletePosterImageFile, and any
                            // other file is kept.
                            if(path.endsWith("mpeg") || path.endsWith("mpeg4") ||
                               path.endsWith("mp4")|| path.endsWith("m4v") ||
                               path.endsWith("x-m4v")|| path.endsWith("x-mpeg") ||
                               path.endsWith("aac")|| path.endsWith("mp3") ||
                               path.endsWith("m4a")|| path.endsWith("ogg") || path.endsWith("wav"))
                                ReaderApplication.getReaderEngineInterface().deleteVideoFile(path);
                            else if (path.endsWith("png")|| path.endsWith("jpg") ||
                                    path.endsWith("jpeg") || path.endsWith("gif")) {
                                ReaderApplication.getReaderEngineInterface().deletePosterImageFile(path);
                            }
                        }
                    }
                }
            } catch (Exception e) {

             }
        }
        // These run whether or not the folder listing succeeded, since they sit outside the try
        // block.
        FileUtils.deleteFile(ReaderCommonUIConstants.MEDIA_LAUNCH_LOG_FILE_PATH);
        FileUtils.deleteFile(ReaderCommonUIConstants.IMAGE_LAUNCH_LOG_FILE_PATH);

    }
 	private String mPath;
 	private String mPosterImagePath;
 	/**
 	 * Not reset by cleanupVideo, so it keeps the last constructed path after that object is
 	 * cleaned up.
 	 */
 	public static String sCurrentVideoFile = null;
 	private ReaderVideoViewInterface mReaderVideoView;

 // If the user scrolls the view horizontally, the x
 // coordinate of the video changes. We need to keep
 // the "original" so we can add a horizontal offset
 // successively.
 private int mXOrig;

 private int mX;
 private int mYOrig;

 private int mY;
 private int mW;
 private int mH;
 private int mPosterWidth;
 private int mPosterHeight;
 private int mPlayFlags;
 private boolean mDoNotCreate;
 private String  mLocation;

 private static final String TAG = EpubVideo.class.getSimpleName();

 public EpubVideo(String path,
		 		  String posterImagePath,
		 		  String location,
                  int    x,
                  int    y,
                  int    w,
                  int    h,
                  int    posterWidth,
                  int    posterHeight,
                  int    playFlags,
                  boolean doNotCreate)
 {
    mXOrig = x;
    mX = x;
    mYOrig = y;
    mY = y;
    mW = w;
    mH = h;
    mPosterWidth = posterWidth;
    mPosterHeight = posterHeight;
    mPath = path;
    mPosterImagePath = posterImagePath;
    mPlayFlags = playFlags;
    mDoNotCreate = doNotCreate;
    mLocation = location;
    // Records this video as the current one for code that reads the static field.
    sCurrentVideoFile = path;
 }
 //--------------------------------------------------------------------------
 public void cleanupVideo()
 {
    // After this, getPath returns null and isEqual returns false for any non-null vpath, because
    // equals on a null argument is false.
    mPath = null;
    mPosterImagePath = null;
    mReaderVideoView = null;
 }
 //--------------------------------------------------------------------------
 public int getH()
 {
    return mH;
 }
 //--------------------------------------------------------------------------
 public String getLocation()
 {
    return mLocation;
 }
 //--------------------------------------------------------------------------
 public String getPath()
 {
    return mPath;
 }
 //--------------------------------------------------------------------------
 public int getPlayFlags()
 {
    return mPlayFlags;
 }
 //--------------------------------------------------------------------------
 public int getPosterHeight()
 {
    return mPosterHeight;
 }
 //--------------------------------------------------------------------------
 public String getPosterImagePath()
 {
    return mPosterImagePath;
 }
 //--------------------------------------------------------------------------
 public int getPosterWidth()
 {
    return mPosterWidth;
 }
 //--------------------------------------------------------------------------
 public ReaderVideoViewInterface getReaderVideoView()
 {
    return mReaderVideoView;
 }
 //--------------------------------------------------------------------------
 public int getW()
 {
    return mW;
 }
 //--------------------------------------------------------------------------
 public int getX()
 {
    return mX;
 }
 //--------------------------------------------------------------------------
 public int getY()
 {
    return mY;
 }
 //--------------------------------------------------------------------------
 public boolean isEqual(int x, int y, int width, int height, String vpath)
 {
    // Compares the current x, which includes any offset from setXoffset, not the original x.
    return (x == mX && y == mY && width == mW && height == mH && vpath.equals(mPath));
 }
 //--------------------------------------------------------------------------
 public void setReaderVideoView(ReaderVideoViewInterface videoView)
 {
    mReaderVideoView = videoView;
 }
 //--------------------------------------------------------------------------
 public void setXoffset(int xoffset)
 {
    // The offset is always applied to the original x, not added to the previous result: with an
    // original x of 100, setXoffset(-40) gives 60 and a later setXoffset(-80) gives 20.
    mX = mXOrig + xoffset;
 }
}

/*
 * Describes one embedded video or audio clip: its position and size, the file path, a poster image
 * with its own size, a location string and play flags. The player view is attached later through
 * setReaderVideoView. cleanupVideo drops the path, the poster path and the view. A static helper
 * clears the media directory of extracted media and poster files, plus two launch-log files. Each
 * new instance also records its path in a shared static field.
 */
package com.bn.nook.reader.model.enhanced;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.interfaces.EpubVideoInterface;
import com.bn.nook.reader.interfaces.ReaderVideoViewInterface;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.lorvoro.util.IOUtils;

import java.io.File;

public class EpubVideo implements EpubVideoInterface {
    private static final String TAG = EpubVideo.class.getSimpleName();

    /**
     * Overwritten by every constructor call, so it holds the path of the most recently constructed
     * clip, not necessarily the one currently playing.
     */
    public static String sCurrentVideoFile;
    private int mH;
    private int mW;
    private int mX;
    private int mY;
    private ReaderVideoViewInterface mReaderVideoView;
    private int mPlayFlags;

    private String mPath;
    private int mPosterWidth;
    private int mPosterHeight;
    private String mPosterImagePath;
    private String mLocation;


    /**
     * Walks the top level of the main file directory once. Media files are deleted directly, and
     * image files are handed to the reader engine. The two launch-log files are deleted afterwards
     * in every case.
     */
    public static void deleteMediaFiles() {
        if (Constants.DBG) {
            Log.d(TAG, " [READER][VIDEO]      [DELETE FILES IN MEDIA DIR] ");
        }
        final File dir = new File(NookApplication.getMainFilePath());
        try {
            // listFiles returns null when the directory is missing or cannot be read; that case is
            // only logged.
            final File[] files = dir.listFiles();
            if (files != null) {
                final int length = files.length;
                for (int index = 0; index < length; ++index) {
                    final String path = files[index].getPath();
                    if (path != null && path.length() > 0) {
                        // The suffix test has no leading dot, so any name ending in these letters
                        // matches, including one with no extension. For example, "clipmp3" is
                        // deleted just like "clip.mp3".
                        if (path.endsWith("mpeg4") || path.endsWith("mpeg") || path.endsWith("mp4")
                                || path.endsWith("m4v") || path.endsWith("x-m4v") || path.endsWith("x-mpeg")
                                || path.endsWith("aac") || path.endsWith("mp3") || path.endsWith("m4a")
                                || path.endsWith("ogg") || path.endsWith("wav")) {
                            IOUtils.deleteFile(path);
                            if (Constants.DBG) {
                                Log.d(TAG, " [READER][VIDEO]      [DELETING MEDIA FILE] " + path + " [AT] "
                                        + System.currentTimeMillis());
                            }
                        } else if (path.endsWith("png") || path.endsWith("jpg") || path.endsWith("jpeg")
                                || path.endsWith("gif")) {
                            // Poster images go through the reader engine rather than IOUtils, so
                            // removing them depends on an engine being available from
                            // ReaderActivity.
                            ReaderActivity.getReaderEngine().deletePosterImageFile(path);
                            if (Constants.DBG) {
                                Log.d(TAG, " [READER][VIDEO]      [DELETING POSTER FILE] " + path + " [AT] "
                                        + System.currentTimeMillis());
                            }
                        }
                    }
                }
            } else if (Constants.DBG) {
                Log.d(TAG, " [READER]     [VIDEO] [NO FILES IN MEDIA DIRECTORY] ");
            }
        } catch (Exception e) {
            if (Constants.DBG) {
                Log.v(TAG, " [READER] " + e.getMessage());
            }
        }
        // This runs after the try block, so the log files are removed even when the directory scan
        // failed.
        IOUtils.deleteFile(ReaderCommonUIUtils.sMediaLaunchLogFilePath);
        IOUtils.deleteFile(ReaderCommonUIUtils.sImageLaunchLogFilePath);
    }

    public EpubVideo(final String videoPath, final String posterImagePath, String location, final int x, final int y,
                     final int w, final int h, final int posterWidth, final int posterHeight, final int playFlags,
                     final boolean isVideo) {
        mX = x;
        mY = y;
        mW = w;
        mH = h;
        mPosterWidth = posterWidth;
        mPosterHeight = posterHeight;
        mPath = videoPath;
        mPosterImagePath = posterImagePath;
        mPlayFlags = playFlags;
        mLocation = location;
        // Assigned here so that the static helper and other code can see the path without holding
        // this instance.
        sCurrentVideoFile = videoPath;
    }

    /**
     * After this, getPath returns null and isEqual always returns false. Getters for position,
     * size, flags and location still return their old values.
     */
    @Override
    public void cleanupVideo() {
        mPath = null;
        mPosterImagePath = null;
        mReaderVideoView = null;
    }

    @Override
    public int getH() {
        return mH;
    }

    @Override
    public String getLocation() {
        return mLocation;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public int getPlayFlags() {
        return mPlayFlags;
    }

    @Override
    public int getPosterHeight() {
        return mPosterHeight;
    }

    @Override
    public String getPosterImagePath() {
        return mPosterImagePath;
    }

    @Override
    public int getPosterWidth() {
        return mPosterWidth;
    }

    @Override
    public ReaderVideoViewInterface getReaderVideoView() {
        return mReaderVideoView;
    }

    @Override
    public int getW() {
        return mW;
    }

    @Override
    public int getX() {
        return mX;
    }

    @Override
    public int getY() {
        return mY;
    }

    /**
     * Uses the same matching rule as BookImage. Once cleanupVideo has nulled mPath, no path
     * matches.
     */
    @Override
    public boolean isEqual(final int x, final int y, final int w, final int h, final String path) {
        return x == mX && y == mY && w == mW && h == mH && path.equals(mPath);
    }

    /**
     * The view is not set by the constructor, so getReaderVideoView returns null until this is
     * called, and again after cleanupVideo.
     */
    @Override
    public void setReaderVideoView(final ReaderVideoViewInterface readerVideoView) {
        mReaderVideoView = readerVideoView;
    }
}

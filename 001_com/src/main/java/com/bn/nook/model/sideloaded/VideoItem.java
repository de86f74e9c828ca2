/*
 * Describes a sideloaded video file. The constructor derives its title and EAN from the path
 * through SideLoadingUtils and picks a MIME type from the file extension. The getters return those
 * values, a fixed product type and no asset id.
 */
package com.bn.nook.model.sideloaded;

import android.content.Context;

public class VideoItem {
    private static final String TAG = VideoItem.class.getSimpleName();

    protected String mFilePath;
    protected String mEan;
    protected Context mContext;
    protected String mTitle;
    protected String mMimeType;

    /**
     * Leaves every field null, for subclasses that fill them in themselves.
     */
    protected VideoItem() {
    }

    /**
     * Create an item for a video.
     */
    public VideoItem(String filePath, Context context) {
        mFilePath = filePath;
        mContext = context;
        mEan = null;
        mTitle = SideLoadingUtils.generateTitleFromFilename(filePath);
        mEan = SideLoadingUtils.generateHashValueFromFile(filePath);
        // Several extensions share a type: mp4 and m4v both give video/mp4, and 3gp and 3gpp both
        // give video/3gpp. An extension not listed here leaves mMimeType null, for example a path
        // ending in mov.
        if (SideLoadingUtils.isFileExtension(filePath, "mp4")) {
            mMimeType = "video/mp4";
        } else if (SideLoadingUtils.isFileExtension(filePath, "m4v")) {
            mMimeType = "video/mp4";
        } else if (SideLoadingUtils.isFileExtension(filePath, "3gp")) {
            mMimeType = "video/3gpp";
        } else if (SideLoadingUtils.isFileExtension(filePath, "3gpp")) {
            mMimeType = "video/3gpp";
        } else if (SideLoadingUtils.isFileExtension(filePath, "3g2")) {
            mMimeType = "video/3gpp2";
        } else if (SideLoadingUtils.isFileExtension(filePath, "avi")) {
            mMimeType = "video/avi";
        } else if (SideLoadingUtils.isFileExtension(filePath, "ts")) {
            mMimeType = "video/mp2ts";
        } else if (SideLoadingUtils.isFileExtension(filePath, "mkv")) {
            mMimeType = "video/mkv";
        } else if (SideLoadingUtils.isFileExtension(filePath, "webm")) {
            mMimeType = "video/webm";
        }
    }

    public int getProductType() {
        return 5;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAssetID() {
        return null;
    }

    /**
     * Holds no resources, so there is nothing to free.
     */
    public void release() {
    }

    public String getEAN() {
        return mEan;
    }

}

package com.norradex.videocore.locker;

import android.net.Uri;

/**
 * A POJO Class that will hold properties of the Asset being downloaded.
 */
public final class AssetProperties
{
	/**
	 * Setters return this so calls can be chained; a property never set stays null, or 0 for the
	 * numeric ones.
	 */
	private Uri closedCaptionUri;
	private Uri assetUri;
	private long fileSizeInBytes;
	private int pictureWidthPixels;
	private String contentID;
	private int pictureHeightPixels;

	/**
	 * @return The URI for the Closed captions.
	 */
	public Uri getClosedCaptionUri() {
        return closedCaptionUri;
    }

	/**
	 * Sets the URI for the closed captions.
	 * @param closedCaptionUri The URI for the closed captions
	 * @return This AssetProperties Instance.
	 */
	public AssetProperties setClosedCaptionUri(Uri closedCaptionUri)
	{
		this.closedCaptionUri = closedCaptionUri;
		return this;
	}

	/**
	 * @return The URI for the Asset.
	 */
	public Uri getAssetUri() {
        return assetUri;
    }

	
	/**
	 * Sets the URI for the Asset.
	 * @param assetUri The URI for the Asset
	 * @return This AssetProperties Instance.
	 */	
	public AssetProperties setAssetUri(Uri assetUri) {
        this.assetUri = assetUri;
        return this;
    }

	/**
	 * Sets the file size in bytes
	 * @param  fileSizeInBytes The file size in bytes
	 * @return This AssetProperties Instance.
	 */	
	public AssetProperties setFileSizeInBytes(long fileSizeInBytes)
	{
		// No range check is made; zero or negative sizes are kept as given.
		this.fileSizeInBytes = fileSizeInBytes;
		return this;
	}

	/**
	 * @param  pictureWidthPixels The width of the asset in pixels.
	 * @return This AssetProperties Instance.
	 */
	public AssetProperties setPictureWidthPixels(int pictureWidthPixels) {
        // Width and height are stored unchecked and independently of each other.
        this.pictureWidthPixels = pictureWidthPixels;
        return this;
    }

	/**
	 * @param  pictureHeightPixels The height of the video in pixels.
	 * @return This AssetProperties Instance.
	 */	
	public AssetProperties setPictureHeightPixels(int pictureHeightPixels) {
        this.pictureHeightPixels = pictureHeightPixels;
        return this;
    }

	/**
	 * @return The CID of the Asset.
	 */
	public String getContentID() {
        return contentID;
    }

	/**
	 * @param contentID The CID of the Asset.
	 * @return This AssetProperties Instance.
	 */
	public AssetProperties setContentID(String contentID)
	{
		// The content ID is kept as given, including null or empty.
		this.contentID = contentID;
		return this;
	}	
}

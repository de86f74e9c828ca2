package com.bn.nook.reader.lib.model;

/**
 * This is the image name along with the key text.
 * 
 */
public class ThumbPage {
	/**
	 * The image name.
	 */
	private String mImage;
	/**
	 * The text associated with image.
	 */
	private String mThumbnail;

	public String getImage() {
		return mImage;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}

}

/*
 * IThumbPage holding only a thumbnail string; getImage always returns null.
 */
package com.bn.nook.reader.model;

import com.bn.nook.reader.lib.model.IThumbPage;

public class ThumbPage implements IThumbPage {

	private final String mThumbnail;

	public ThumbPage(String thumb) {
		mThumbnail = thumb;
	}

	@Override
	public String getThumbnail() {
		return mThumbnail;
	}

	@Override
	public String getImage() {
		return null;
	}

}

/*
 * Describes a local video file for side-loading. The path-taking constructor derives a display
 * title and a hash value (returned by getEAN) from the file through SideLoadingUtils, and picks a
 * MIME type from the extension. Subclasses use the no-argument constructor, fill the protected
 * fields themselves, and override getAssetID where they can supply one.
 */
package com.lorvoro.scanner.util;

import android.content.Context;

public class VideoItem {

	protected String mEan;
	protected String mFilePath;
	protected Context mContext;
	protected String mTitle;
	protected String mMimeType;
	
	/**
	 * Leaves every field null, so a subclass constructor must assign what it needs, and mEan stays
	 * null unless it is set.
	 */
	protected VideoItem(){};
	
	public VideoItem(String path, Context context)
	{
		mFilePath = path;
		mContext = context;
		mEan = null;
		
		mTitle = SideLoadingUtils.generateTitleFromFilename(path);
		mEan = SideLoadingUtils.generateHashValueFromFile(path);
		
		// The checks run in order, and an extension matching none of them leaves mMimeType null;
		// mp4 and m4v share one type, as do 3gp and 3gpp.
		if (SideLoadingUtils.isFileExtension(path,"mp4"))
		{
			mMimeType = "video/mp4";
		}
		else if (SideLoadingUtils.isFileExtension(path,"m4v"))
		{
			mMimeType = "video/mp4";
		}
		else if (SideLoadingUtils.isFileExtension(path,"3gp"))
		{
			mMimeType = "video/3gpp";
		}
		else if (SideLoadingUtils.isFileExtension(path,"3gpp"))
		{
			mMimeType = "video/3gpp";
		}
		else if (SideLoadingUtils.isFileExtension(path,"3g2"))
		{
			mMimeType = "video/3gpp2";
		}
		else if (SideLoadingUtils.isFileExtension(path,"avi"))
		{
			mMimeType = "video/avi";
		}
		else if (SideLoadingUtils.isFileExtension(path,"ts"))
		{
			mMimeType = "video/mp2ts";
		}
		else if (SideLoadingUtils.isFileExtension(path,"mkv"))
		{
			mMimeType = "video/mkv";
		}
		else if (SideLoadingUtils.isFileExtension(path,"webm"))
		{
			mMimeType = "video/webm";
		}
		
	}
	
	public int getProductType()
	{
		// Returns the constant 5 for every item, and WVMVideoItem inherits it unchanged.
		return 5;
	}
	
	public String getFilePath()
	{
		return mFilePath;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getAssetID()
	{
		// A plain file has no asset ID; WVMVideoItem overrides this to read one from DRM info.
		return null;
	}
	
	public String getEAN()
	{
		return mEan;
	}
}

/*
 * Represents a DRM-protected video file. It reuses VideoItem's fields but fixes the MIME type to
 * video/wvm and leaves mEan null, because it skips the hashing constructor. getAssetID opens the
 * file, builds a request carrying the path, a portal value and, when valid, the file descriptor,
 * passes it to the platform DrmManagerClient created in the constructor, and reads the asset ID
 * from the returned DrmInfo.
 */
package com.lorvoro.scanner.util;

import android.content.Context;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class WVMVideoItem extends VideoItem
{
	private DrmManagerClient mDrmManager;
	private String WIDEVINE_MIME_TYPE = "video/wvm";
	
	public WVMVideoItem(String path, Context context)
	{
		mFilePath = path;
		mContext = context;
		mTitle = SideLoadingUtils.generateTitleFromFilename(path);
		mMimeType = WIDEVINE_MIME_TYPE;
		mDrmManager = new DrmManagerClient(mContext);
	}
	
	public String getAssetID()
	{
		// acquireDrmInfo returns null when the file cannot be opened; the get call then throws,
		// and the catch below logs the error and returns null.
		DrmInfo drmInfo = acquireDrmInfo(mFilePath);
		String AssetID = null;
		try
		{
			AssetID = (String)drmInfo.get("WVAssetIDKey");
		}
		catch(Exception e)
		{
			Log.e("WVMVideoItem", "Exception resulted during drminfo.get" + e);
			return AssetID;
		}
		
		
		// An empty ID is reported as null, so callers need to test only for null.
		if(null == AssetID || AssetID.equals(""))
		{
			AssetID = null;
		}
		else
		{
			AssetID = new String(AssetID);
		}
		return AssetID;
	}
	
	private DrmInfo acquireDrmInfo(String assetUri)
	  {
	    DrmInfo drmInfo = null;
	    FileInputStream fis = null;

	    try
	    {
	      // The stream exists only to obtain a descriptor for the request, and finally closes it
	      // whether or not acquisition succeeds.
	      fis = new FileInputStream( assetUri );
	      FileDescriptor fd = fis.getFD();
	      drmInfo = mDrmManager.acquireDrmInfo( getDrmInfoRequest( assetUri, fd ) );
	    }
	    catch (IOException e)
	    {
	      Log.e( "TAG", "Unable to acquire rights for '" + assetUri + ": File I/O error'\n" );
	    }
	    finally
	    {
	      if (fis != null)
	      {
	        try
	        {
	          fis.close();
	        }
	        catch (IOException e)
	        {
	          Log.e( "TAG", "Unable to close '" + assetUri + "'\n" );
	        }
	      }
	    }
	    return drmInfo;
	  }
	private DrmInfoRequest getDrmInfoRequest( String assetUri, FileDescriptor fd )
	  {
	    DrmInfoRequest rightsAcquisitionInfo = getDrmInfoRequest( assetUri );
	    if (fd.valid())
	    {
	      rightsAcquisitionInfo.put( "FileDescriptorKey", fd.toString() );
	    }
	    return rightsAcquisitionInfo;
	  }
	 
	private DrmInfoRequest getDrmInfoRequest( String assetUri )
	  {       
	    DrmInfoRequest rightsAcquisitionInfo =
	    		new DrmInfoRequest( 3, WIDEVINE_MIME_TYPE );
	    rightsAcquisitionInfo.put( "WVAssetURIKey", assetUri );
	    rightsAcquisitionInfo.put( "WVPortalKey", "test" );
	    return rightsAcquisitionInfo;
	  }
	

}

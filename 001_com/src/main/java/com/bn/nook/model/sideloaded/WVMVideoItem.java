/*
 * Represents one sideloaded Widevine video file. The constructor stores the path, derives a title
 * from the file name and opens a DrmManagerClient. getAssetID builds a rights-acquisition request
 * for the file, passes it to that client and reads the asset ID out of the returned DrmInfo.
 * release closes the client and nulls the field, so it must be the last call on the object.
 */
package com.bn.nook.model.sideloaded;

import android.content.Context;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;

import com.bn.nook.cloud.iface.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * Class to manage video object which 
 * can be rendered through player
 *
 */
public class WVMVideoItem {
	private static final String TAG = WVMVideoItem.class.getSimpleName();

	protected String mFilePath;

	protected String mTitle;

	private String WIDEVINE_MIME_TYPE = "video/wvm";

	protected Context mContext;

	private DrmManagerClient mDrmManager;

	public WVMVideoItem(final String filePath, final Context context) {
		this.mFilePath = filePath;
		this.mContext = context;

		mTitle = SideLoadingUtils.generateTitleFromFilename(mFilePath);

		mDrmManager = new DrmManagerClient(mContext);
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getProductType() {
		return 5;
	}

	/**
	 * Returns null in three cases: no DrmInfo comes back (the null reference throws inside the try
	 * and is caught), the key is absent, or the ID is empty. Otherwise it returns a new String
	 * holding the ID.
	 */
	public String getAssetID() {
		String assetID = null;
		DrmInfo drmInfo = acquireDrmInfo(mFilePath);
		try{
			assetID = (String) drmInfo.get("WVAssetIDKey");
		}catch(Exception e) {
			Log.e(TAG, "Exception resulted during drminfo.get" + e);
			return assetID;
		}
		if (assetID == null || assetID.equals(""))
			return null;

		return new String(assetID);
	}

	public void release() {
		mDrmManager.release();
		mDrmManager = null;
	}

	private DrmInfo acquireDrmInfo(final String fileName) {
		DrmInfo info = null;
		// The stream closes when this block ends, so the descriptor is only used while the request
		// is served. An I/O error, such as a missing file, leaves info null.
		try (FileInputStream fis = new FileInputStream(fileName)) {
			FileDescriptor fd = fis.getFD();
			DrmInfoRequest request = getDrmInfoRequest(fileName, fd);
			info = mDrmManager.acquireDrmInfo(request);
		} catch (IOException e) {
			Log.e("TAG", "Unable to acquire rights for '" + fileName + ": File I/O error'\n");
		}
		return info;
	}

	private DrmInfoRequest getDrmInfoRequest(String fileName, FileDescriptor fd) {
		DrmInfoRequest request = getDrmInfoRequest(fileName);

		// The descriptor is added as its toString text, and only when it is valid.
		if (fd.valid())
			request.put("FileDescriptorKey", fd.toString());

		return request;
	}

	private DrmInfoRequest getDrmInfoRequest(String url) {
		DrmInfoRequest request = new DrmInfoRequest(
				DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, WIDEVINE_MIME_TYPE);
		request.put("WVAssetURIKey", url);
		request.put("WVPortalKey", "test");
		return request;
	}
}

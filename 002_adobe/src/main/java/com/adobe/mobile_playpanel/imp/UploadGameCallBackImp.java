package com.adobe.mobile_playpanel.imp;

import com.adobe.core.entity.ApkInfo;

/**
 * Called once per upload with the array of checked apks.
 */
public interface UploadGameCallBackImp {
	/*
	 * called when uploading the checked games has finished
	 */
	public void OnUploadGameFinished(ApkInfo[] checkedApkInfo);
}

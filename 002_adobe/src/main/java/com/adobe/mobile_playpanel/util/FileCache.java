/*
 * Maps keys to files in the app's cache directory, naming each file by the key's hashCode. The
 * constructor makes sure that directory exists, and clear deletes it through FileManager.
 */
package com.adobe.mobile_playpanel.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

	private String dirString;
	private Context mContext;
	public FileCache(Context context){
		mContext = context;
		dirString = getCacheDir();
		createDirectory(dirString);
	}

	public static boolean createDirectory(String path) {
		boolean ret = false;
		if (path == null) {
			ret = false;
		} else {
			File file = new File(path);
			if (file.exists()) {
				ret = true;
			} else {
				ret = file.mkdirs();
			}
		}
		return ret;
	}

	public String getCacheDir() {
		return getRootFilePath();
	}
	
	/**
	 * This path is not created here.
	 */
	public String getDownloadDir(){
		return getRootFilePath()+"/com.adobe.mobile_playpanel/download";
	}
	
	public String getRootFilePath() {
		return mContext.getCacheDir().toString();
	}

	public static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public String getSavePath(String fileName) {
		// For example, the key "a" has hashCode 97, giving <cacheDir>/97. Negative hashes give
		// names that start with "-".
		String filename = String.valueOf(fileName.hashCode());
		return getCacheDir() + "/" + filename;
	}

	public File getFile(String filePath) {
		File f = new File(getSavePath(filePath));
		return f;
	}

	public void clear() {
		// deleteDirectory also removes the directory itself, so later writes need createDirectory
		// again.
		FileManager.deleteDirectory(dirString);
	}
}

package com.adobe.mobile_playpanel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GameHandler {
	/**context*/
	private Context context;
	
	/**
	 * Cache Dir For IMG
	 */
	private static File img_cache = null;
	private static File apk_cache = null;
	
	public GameHandler() {
	}

	public GameHandler(Context context) {
		this.context = context;
	}

	public static File getApkCache() {
		return apk_cache;
	}
	
	public static File getImgCache() {
		return img_cache;
	}
	
	public static void initDir(Context context) {
	}

	/**
	 * To determine whether the application has been installed
	 * set packageName of application
     * @return turn install or not
     */
	public boolean checkAppInstalled(String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			PackageManager pm = context.getPackageManager();
			pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * To determine whether the apk exist; a missing or unusable file is deleted
	 * 
	 * @param cache
	 * @param apkfileName
	 */
	public static boolean checkApkExist(File cache,String apkfileName) {
		Uri packageURI;
		File file = new File(cache, apkfileName);
		if (file.exists() && (packageURI = Uri.fromFile(file)) != null) {
			return true;
		} else {
			if(file.exists()){
				file.delete();
			}
			return false;
		}
	}

	/**
	 * To install the game if has apk installer file
	 * 
	 * @param apkfileName
	 * @return turn install APK or not
	 */
	public static boolean installApk(Context context,File cache, String apkfileName) {
		boolean result = false;
		if (checkApkExist(cache, apkfileName)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri packageURI = Uri.fromFile(new File(cache, apkfileName));
				intent.setDataAndType(packageURI, "application/vnd.android.package-archive");
				context.startActivity(intent);
				result = true;
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * To start up the game if have installed
	 * 
	 * @param packageName
	 * @return turn open game or not
	 */
	public boolean openInstalledGame(String packageName) {
        boolean result = false;
        if (checkAppInstalled(packageName)) {
            try {
                PackageManager manager = context.getPackageManager();
                Intent launchIntent = new Intent();
                launchIntent = manager.getLaunchIntentForPackage(packageName);
				context.startActivity(launchIntent);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
		return result;
	}

	/**
	 * Returns the cached file for the url, downloading it first if it is not cached yet
	 * 
	 * @param url
	 * @param cache
	 * @param baseName name of the cached file, without extension
	 * @return the file uri, or null if the url has no extension or the download failed
	 */
	public static Uri getFileURI(String url,File cache,String baseName) throws Exception{
        Uri resultUri =null;
		if (url.contains(".")) {
			String apkfileName =baseName + url.substring(url.lastIndexOf("."));
			File file = new File(cache, apkfileName);
			if (file.exists()) {
				resultUri = Uri.fromFile(file);
			}else{
				 File tempFile;
				try {
					tempFile = new File(cache, baseName + ".tmp");
					if (tempFile.exists()) {
						tempFile.delete();
					}
					URL apkUrl = new URL( url);
					HttpURLConnection conn = (HttpURLConnection) apkUrl.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream input = conn.getInputStream();
								FileOutputStream output = new FileOutputStream(tempFile)) {
							byte[] buffer = new byte[1024];
							int len = -1;
							while ((len = input.read(buffer)) != -1) {
								output.write(buffer, 0, len);
							}
							output.flush();
						} finally {
							conn.disconnect();
						}
						if (!tempFile.renameTo(file)) {
							return null;
						}
					} else {
						conn.disconnect();
						return null;
					}
				} catch (Exception e) {
					resultUri= null;
					return resultUri;
				}
				resultUri= Uri.fromFile(file);
			 }
		}
		return resultUri;
	}

	public static ArrayList<String> getFiles(File root, String suffix) {
		ArrayList<String> apkFilesList = new ArrayList<String>();
		File[] files = root.listFiles();
		if (files == null) {
			return apkFilesList;
		} else {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					apkFilesList.addAll(getFiles(file, suffix));
				} else {
					String filename = file.getName();
					if (filename.toLowerCase().endsWith(suffix)) {
						filename = filename.substring(0, filename.lastIndexOf('.'));
						if (apkFilesList == null) {
							apkFilesList = new ArrayList<String>();
						}
						apkFilesList.add(filename);
					}
				}
			}
		}
		return apkFilesList;
	}

}

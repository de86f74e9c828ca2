/*
 * Measures directory sizes recursively, prunes old files on a background thread and deletes
 * directory trees.
 */
package com.adobe.mobile_playpanel.util;

import java.io.File;

public class FileManager {
	
	/**
	 * MAX_CACHE_SIZE为设置的缓存目录的大小，这里为设置为25M

	 * 当缓存目录超过MAX_CACHE_SIZE时，删除过期文件，MAX_EXPIRE_TIME为过期的时间，这里设置为15天
	 * 
	 */
	public static long MAX_CACHE_SIZE = (long) 25 * 1024 * 1024;
    public static long MAX_EXPIRE_TIME = (long) 15 * 24 * 60 * 60 * 1000;
    
    
	/**
	 * 获取指定目录大小
	 * 
	 * @param filePath
	 *            file path
	 * @return file size
	 */
	public static long getCacheSize(String filePath) {
		// Null or missing paths count as 0. A plain file counts as its length, and a directory as
		// the recursive sum of its contents.
		if(filePath == null)
			return 0;
		Long size = 0l;
		
		File files = new File(filePath);
		if (files != null && files.exists())
		{
			if(files.isDirectory()){
				File[] fileList = files.listFiles();
				if(fileList!=null){
					for(File file : fileList){
						size += getCacheSize(file.getAbsolutePath());
					}
				}
			}else{
				size = files.length();
			}
		}
		return size;
	}

	public static void autoDeleteCache(final String dirPath) {
		// Runs on a new thread so the caller is not blocked; any exception is swallowed.
		Thread cacheTheard = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (dirPath == null)
						return;
					File files = new File(dirPath);
					if (files == null || !files.exists()) {
						return;
					}

					long size = getCacheSize(dirPath);
					long deleteTimeGap = FileManager.MAX_EXPIRE_TIME;
					// Each pass deletes files at least as old as the gap, and the gap then halves:
					// 15 days, 7.5, 3.75 and so on. Integer halving reaches 0 after about 31
					// passes, so the loop ends even if the size stays over the limit.
					while (size > MAX_CACHE_SIZE && deleteTimeGap > 0) {
						deleteExpiredFile(files, deleteTimeGap);
						size = getCacheSize(dirPath);
						deleteTimeGap = deleteTimeGap/2;
					}
				} catch (Exception e) {
				}
			}
		});
		cacheTheard.start();
	}
	
	public static void deleteExpiredFile(File file, long lastModifiTime) {
		if (null == file || !file.exists())
			return;
		if (file.isFile()) {
			// Age is in milliseconds, and a file whose age equals the threshold is deleted too.
			long lastModified = System.currentTimeMillis() - file.lastModified();
			if (lastModified >= lastModifiTime)
				file.delete();
		} else {
			File[] dirFiles = file.listFiles();
			for (File dirFile : dirFiles) {
				deleteExpiredFile(dirFile, lastModifiTime);
			}
		}
	}
	
	/**
	 * 清空一个文件夹下的文件 .
	 */
	public static boolean deleteDirectory(String filepath) {
		boolean result = false;
		if (filepath == null)
			return result;
		File file = new File(filepath);
		if (file == null || !file.exists())
			return result;
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					deleteDirectory(list[i].getAbsolutePath());
				} else {
					list[i].delete();
				}
			}
		}
		// Removes the root itself last. The result is true whenever the path existed, whatever
		// each delete returned.
		file.delete();
		result = true;
		return result;
	}
	
}

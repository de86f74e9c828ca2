/*
 * Appends debug log lines to one text file per day in a given directory and keeps that directory
 * from growing. writeToFile creates the directory and the day's file as needed, then formats the
 * message with formatLogMessage and appends it. The first write of a new day also starts a
 * background task that deletes the oldest files until two remain. Failures are logged to the
 * platform log and never thrown to the caller.
 */
package com.bn.nook.cloud.iface;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LogFileManager {

	private static final String TAG = LogFileManager.class.getSimpleName();


	/**
	 * Sorting by path puts yy-MM-dd names in date order, so the loop deletes from the oldest until
	 * two files are left; with five files, the first three go. The new day's file already exists
	 * when this runs, so it counts among the two kept.
	 */
	static class FileHandleAsyncTask extends AsyncTask<Void, Void, Void> {
		String dirPath;
		FileHandleAsyncTask(String dirPath){
			this.dirPath = dirPath;
		}

		@Override
		protected Void doInBackground(Void... params) {
			File directory = new File(dirPath);
			if (directory.exists()) {
				File[] files = directory.listFiles();
				Arrays.sort(files);
				int count = files.length;
				for (File f : files) {
					if (count <= 2 ) {
						break;
					}
					f.delete();
					count--;
				}
			}
			return null;
		}
	}

	public static void writeToFile(String dirPath, String tag, String msg) {
		try {
			File directory = new File(dirPath);
			if (!directory.exists()){
				directory.mkdirs();
			}
			// The name uses the current local date, so all writes on one day go to the same file.
			String fileName = new SimpleDateFormat("yy-MM-dd", Locale.US)
					.format(new Date(System.currentTimeMillis())) + ".txt";

			File file = new File(dirPath + "/" + fileName);
			if (!file.exists()) {
				file.createNewFile();
				limitFileCount(dirPath);
			}

			writeFile(file.getAbsolutePath(), tag, msg);
		} catch (Exception e) {
			android.util.Log.d(TAG, "Failed to write log to file, exception:" + e);
		}
	}

	/**
	 * Produces MM-dd HH:mm:ss.SSS, the level letter, a slash, the tag, and the process id
	 * right-aligned in five columns, so pid 123 gives (  123): before the message. Unknown levels
	 * map to X, and a newline is added unless the message already ends with one.
	 */
	public static String formatLogMessage(int level, String tag, String msg){
		String pattern = "MM-dd HH:mm:ss.SSS";
		String time = new SimpleDateFormat(pattern, Locale.US)
				.format(new Date(System.currentTimeMillis()));

		StringBuffer sb = new StringBuffer();
		char logLevel;

		switch (level){
		case android.util.Log.VERBOSE:
			logLevel = 'V';
			break;
		case android.util.Log.DEBUG:
			logLevel = 'D';
			break;
		case android.util.Log.INFO:
			logLevel = 'I';
			break;
		case android.util.Log.WARN:
			logLevel = 'W';
			break;
		case android.util.Log.ERROR:
			logLevel = 'E';
			break;
		case android.util.Log.ASSERT:
			logLevel = 'A';
			break;
		default :
			logLevel = 'X';
			break;
		}
		sb.append(time);
		sb.append(" " + logLevel + "/");
		sb.append(tag);
		int pid = android.os.Process.myPid();

		String pidStr = String.format("(%1$5s)", pid);
		sb.append(pidStr + ": ");
		sb.append(msg);
		if (null != msg && !msg.endsWith("\n")){
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Opens the file in append mode and always formats the line at DEBUG level.
	 */
	private static void writeFile(String file, String tag, String msg){
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file, true));
			writer.write(formatLogMessage(android.util.Log.DEBUG, tag, msg));
			writer.close();
		} catch (IOException e) {
			android.util.Log.w(TAG, tag + " writeFile: " + e.toString());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static void limitFileCount(String dirPath){
		new FileHandleAsyncTask(dirPath).execute();
	}
};

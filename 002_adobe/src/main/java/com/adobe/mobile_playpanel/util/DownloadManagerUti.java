/*
 * Wraps Android's DownloadManager for game APKs. DownloadGame enqueues a download and returns its
 * id. The status methods query by id or by status, and each result row becomes a DownloadItem.
 * install hands a finished file to the package installer. Every query closes its cursor in a
 * finally block.
 */
package com.adobe.mobile_playpanel.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.model.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManagerUti {
	private DownloadManager downloadManager;
	private Context mContext;

	public DownloadManagerUti(Context context) {
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		mContext = context;
	}

	public long DownloadGame(GameFeedItem gameFeedItem) {
		// A missing URL returns -1, which is not a valid download id.
		if (gameFeedItem.getAndroidURL() != null) {
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(gameFeedItem.getAndroidURL()));
			// Saves to <external public dir>/com.adobe.mobile_playpanel/download/<title>.apk,
			// using the title unchanged as the file name.
			request.setDestinationInExternalPublicDir(
					"com.adobe.mobile_playpanel", "download/" + gameFeedItem.getTitle()
							+ ".apk");
			request.setTitle(gameFeedItem.getTitle());
			request.setDescription(gameFeedItem.getTitle());
			// Hidden from the system Downloads app.
			request.setVisibleInDownloadsUi(false);
			request.setMimeType("application/vnd.android.package-archive");
			// The returned id is what getStatusById and StopDownload take.
			return downloadManager.enqueue(request);
		}
		return -1;
	}

	public DownloadItem getStatusByItem(DownloadItem downloadItem) {
		return getStatusById(downloadItem.getDownloadId());
	}

	public DownloadItem getStatusById(long DownloadID) {
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(DownloadID);
		Cursor cursor = null;
		DownloadItem downloadItem = null;
		try {
			cursor = downloadManager.query(query);
			// An unknown id matches no row, so null is returned.
			if (cursor != null && cursor.moveToFirst()) {
				downloadItem = new DownloadItem(cursor);
			}
			return downloadItem;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	public int StopDownload(long DownloadID) {

		// Returns how many downloads were removed, 0 for an unknown id. DownloadManager also
		// deletes the downloaded file.
		return downloadManager.remove(DownloadID);

	}

	public List<DownloadItem> getAllDownloadedFile() {
		List<DownloadItem> data = new ArrayList<DownloadItem>();
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					DownloadItem downloadItem = new DownloadItem(cursor);
					data.add(downloadItem);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// Rows read before the failure stay in the returned list.
			PanelLog.e("DownloadManagerUti", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;

	}

	/**
	 * statues is a DownloadManager.STATUS_* flag; the filter also accepts several flags OR-ed
	 * together.
	 */
	public List<DownloadItem> getFileByStatus(int statues) {
		List<DownloadItem> data = new ArrayList<DownloadItem>();
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(statues);
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					DownloadItem downloadItem = new DownloadItem(cursor);
					data.add(downloadItem);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			PanelLog.e("DownloadManagerUti", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;

	}

	public List<DownloadItem> getDownloadingFile() {
		List<DownloadItem> data = new ArrayList<DownloadItem>();
		// Two separate queries: running downloads come first, then pending ones.
		data.addAll(getFileByStatus(DownloadManager.STATUS_RUNNING));
		data.addAll(getFileByStatus(DownloadManager.STATUS_PENDING));
		return data;

	}

	public boolean install(DownloadItem downloadItem) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A missing, empty or non-regular file returns false without starting the installer.
		File file = new File(downloadItem.getLocalFileUri().getPath());
		if (file == null || file.length() <= 0 || !file.exists()
				|| !file.isFile()) {
			return false;
		}
		i.setDataAndType(downloadItem.getLocalFileUri(),
				"application/vnd.android.package-archive");
		// Needed because mContext may not be an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
		return true;
	}

}

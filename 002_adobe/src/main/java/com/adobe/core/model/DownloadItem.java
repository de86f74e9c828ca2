/*
 * Copies one Android DownloadManager row out of a Cursor into plain fields, all read once in the
 * constructor. Later changes through the setters alter only this copy, never the download the row
 * describes. No field reads the cursor again, so the object does not track further progress.
 */
package com.adobe.core.model;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

public class DownloadItem {

	private Long		downloadId;
	private int			status;
	private int			totalSize;
	private int			downloadedSize;
	private Uri			localFileUri;
	private String		reason;
    private String		title;
    private String  	desc;
    
	/**
	 * The cursor must already sit on a row that has every column read here. getColumnIndex returns
	 * -1 for a missing column, and the get call that follows then fails.
	 */
	public DownloadItem(Cursor cursor) {
		downloadId = cursor.getLong(cursor
				.getColumnIndex(DownloadManager.COLUMN_ID));
		status = cursor.getInt(cursor
				.getColumnIndex(DownloadManager.COLUMN_STATUS));
		totalSize = cursor.getInt(cursor
				.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		downloadedSize = cursor.getInt(cursor
				.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		String localUri = cursor.getString(cursor
				.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		// The local URI column can be null, for example before any file exists, so the Uri is left
		// null instead of being parsed.
		localFileUri = localUri == null ? null : Uri.parse(localUri);
		// COLUMN_REASON holds a numeric code, and here it is kept in its string form.
		reason = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        // These literals are the values of DownloadManager.COLUMN_TITLE and COLUMN_DESCRIPTION, so
        // they read the same columns as those constants.
        title = cursor.getString(cursor.getColumnIndex("title"));
        desc = cursor.getString(cursor.getColumnIndex("description"));
	}

	public Long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(Long downloadId) {
		this.downloadId = downloadId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(int downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public Uri getLocalFileUri() {
		return localFileUri;
	}

	public void setLocalFileUri(Uri localFileUri) {
		this.localFileUri = localFileUri;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}

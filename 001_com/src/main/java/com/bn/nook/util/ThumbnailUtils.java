package com.bn.nook.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;
import com.lorvoro.util.IOUtils;

import java.io.File;

public class ThumbnailUtils
{
	private static final String TAG = "ThumbnailUtils";

	/**
	 * The returned path always ends with "/", so callers append folder names directly.
	 * checkSelfPermission exists only from M, and the short-circuit keeps older releases from
	 * reaching it.
	 */
	public static String getThumbnailFolderName(Context context)
	{
		// On BN devices use external storage when below M, or when we have the read permission
		if (D.D && (	Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					||	Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
		    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/thumbnails/";

		return context.getFilesDir().getAbsolutePath() + "/thumbnails/";
	}

	/**
	 * keep must not be null, since contains(null) throws. Any top-level entry whose path contains
	 * keep survives the purge; everything else in the thumbnail folder is deleted.
	 */
	public static void checkAvailableSpace(Context context, String keep)
	{
		final long avail = DeviceUtils.getAvailableSpace(context.getFilesDir().getAbsolutePath());
		Log.d(TAG, "checkAvailableSpace: " + avail + ", " + keep);

		// if free space lower than 15M, remove content (except the one that includes keep)
		if (avail < 15 * 1024 * 1024)
		{
			final String rootPath = getThumbnailFolderName(context);
			File rootFile = new File(rootPath);
			if (rootFile.isDirectory())
			{
				for (File file : rootFile.listFiles())
				{
					if (!file.getPath().contains(keep))
						IOUtils.deleteFile(file);
				}
			}
		}
	}

	/**
	 * e.g. folder/folder.pdf => folder
	 *
	 * @param uri The book's uri
	 * @return The target name (folder) for the uri
	 */
	public static String extractTargetName(String uri)
	{
		// Returns null for null or empty input, for input lacking a slash or a dot, and when the
		// last dot comes before the last slash, e.g. "a.b/c", which also logs a warning.
		if (!TextUtils.isEmpty(uri) && uri.contains("/") && uri.contains("."))
		{
			int beginIndex = uri.lastIndexOf("/");
			String name = uri;
			int endIndex = name.lastIndexOf(".");
			if (endIndex > 0 && endIndex > beginIndex)
			{
				// e.g. "books/novel.epub" gives beginIndex 5, endIndex 11 and name "novel".
				name = name.substring(beginIndex + 1, endIndex);
				return name;
			}
			else
				Log.w(TAG, "extractTargetName: Invalid slash/dot position: " + beginIndex + "/" + endIndex + ". uri = " + uri);
		}

		return null;
	}

	/**
	 * Delete thumbnail folder if it exists
	 */
	public static void deleteThumbnailByPath(Context context, String filePath)
	{
		Log.d(TAG, "deteteThumbnailByPath: filePath = " + filePath);
		String name = extractTargetName(filePath);
		final String rootPath = getThumbnailFolderName(context);
		File targetFile = new File(rootPath + name);

		Log.d(TAG, "deteteThumbnailByPath: name = " + name);
		// Only a directory is removed; a plain file at that path is left in place.
		if (targetFile.isDirectory())
			IOUtils.deleteFile(targetFile);
	}

    private static final int LEVEL1_THRESH = 2400;
    private static final int LEVEL2_THRESH = 2800;
    private static final int LEVEL3_THRESH = 3200;

	public static int getQualityFactorFromThumbnailSize (Point thumbnailSize)
	{
		// Width and height are summed, not multiplied, and each threshold is exclusive: 1200x1000
		// gives 2200 and quality 85, while 1600x1200 gives 2800 and quality 45.
		int area = thumbnailSize.x + thumbnailSize.y;
		int quality;

		if (area < LEVEL1_THRESH)
			quality = 85;
		else if (area < LEVEL2_THRESH)
			quality = 60;
		else if (area < LEVEL3_THRESH)
			quality = 45;
		else
			quality = 30;

		return quality;
	}

	/**
	 *
	 * @param raw_w raw width
	 * @param raw_h raw height
	 * @param req_w min width
	 * @param req_h min height
	 * @return The power-of-2 sample size to decode the bitmap with
	 */
	public static int calculateInSampleSize(int raw_w, int raw_h, int req_w, int req_h)
	{
		// Both bounds non-positive means no constraint. Without this return the loop tests against
		// 0 would stay true and inSampleSize would keep doubling.
		if (req_w <= 0 && req_h <= 0)
			return 1;

		int inSampleSize = 1;

		if (raw_h > req_h || raw_w > req_w) {

			// e.g. raw 4000x3000 and request 1000x750: the halves 2000x1500 pass at 1 and 2 and
			// fail at 4, so the result is 4, which decodes to 1000x750.
			final int halfHeight = raw_h / 2;
			final int halfWidth = raw_w / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= req_h
					&& (halfWidth / inSampleSize) >= req_w) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 *  e.g. getThumbnailFolderName + folder + / + folder
	 *
	 * @return Thumbnail's prefix, e.g. getThumbnailFolderName + folder + / + folder
	 */
	public static String generateThumbnailPrefix(Context context, String uri)
	{
		// Unlike extractTargetName there is no guard here. The slash may be absent, and the name
		// then starts at 0, but a missing dot or a dot before the last slash makes substring
		// throw. e.g. "books/novel.epub" gives folder + "novel/novel".
		String targetName = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
		String thumbnailPrefix = getThumbnailFolderName(context) + targetName + "/" + targetName;

		return thumbnailPrefix;
	}
}

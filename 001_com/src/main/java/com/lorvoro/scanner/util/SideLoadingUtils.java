package com.lorvoro.scanner.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.bn.nook.app.NookApplication;
import com.bn.nook.constants.ShopItems;
import com.bn.os.Environment;
import com.lorvoro.cloudcall.Downloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

/**
 * Builds items from side-loaded files and computes their hash-based ids.
 */
public class SideLoadingUtils {
	public static String TAG = "SideLoadingUtils";
	public static String PATH_IMAGES = "/.docThumbImages/";
	public static String THUMBNAIL_FILE_SUFFIX = "_thumb_png";

	/*
	 * Send in file path String Parse using native code into new local File. File
	 * pointed to the image, title, author, etc.
	 * 
	 * @param path file full path
	 * 
	 * @param storagePath storage root for the generated thumbnail
	 * 
	 * @return new item, or null if the file is missing or not a readable zip
	 */
	public static SideLoadedItem createFromFilePath(String path,
			String storagePath) {
		SideLoadedItem item = null;

		// A missing or empty path returns null without touching the file.
		if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
			// We don't want to do full unzip on large numbers of epubs for
			// speed
			// So instead we just check for quick open and read
			try {
				// Opening and closing the zip is a cheap readability check. Any failure returns
				// null before hashing or parsing.
				ZipFile file = new ZipFile(path);
				file.close();
			} catch (Exception e) {
				Log.e(TAG, "SideLoadedItem createFromFilePath " + e.getMessage());
				return null;
			}
			String hash = generateHashValueFromFile(path);
			// For example, storagePath "/s" and hash "AB…" give
			// "/s/.docThumbImages/AB…_thumb_png".
			String thumbPath = storagePath + PATH_IMAGES + hash + THUMBNAIL_FILE_SUFFIX;
			
			item = new SideLoadedItem(path);
			
			// Parse the sideloaded file
			nativeParseEpub(item, path, thumbPath);

			// Fill in any missing details
			if (item.getTitle() == null || item.getTitle().isEmpty()) {
				String generatedTitle = "Unknown Epub";
				int fnExtPos = path.lastIndexOf(".");
				int startPos = path.lastIndexOf("/");
				// The dot must come after the last slash. "/b/Moby.epub" gives "Moby", but
				// "/b.v/Moby" keeps the default.
				if (fnExtPos > 0 && startPos < fnExtPos) {
					generatedTitle = path.substring(startPos + 1, fnExtPos);
					Log.i(TAG, "\tGenerated title=" + generatedTitle);
				}
				item.setTitle(generatedTitle);
			}

			if (TextUtils.isEmpty(item.getEan())) {
				// The file hash becomes the ean only when none was set for the item.
				item.setEan(hash);
			}
		}

		return item;
	}
	
	/**
	 * A null cursor or no matching row returns an item holding only the path. Any exception inside
	 * returns null, and the cursor is closed in both cases.
	 */
	public static SideLoadedItem createFromShopItem(Context context, String path, String bnid) {
		SideLoadedItem item = new SideLoadedItem(path);
		
		Cursor cursor = context.getContentResolver().query(
                ShopItems.Products.CONTENT_URI,
                new String [] { "_id", "author", "publisher", "title", "imgthumburl" },
                "sampleean=?",
                new String [] { bnid }, null);
		
		if (cursor == null) {
			return item;
		}
		
		try {
			if (cursor.moveToFirst()) {
				item.setIsSample(true);
				item.setEan(cursor.getString(cursor.getColumnIndex("_id")));
				item.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
				item.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				
		        String hash = generateHashValueFromFile(path);
				// The last character of DIRECTORY_DEFERRED is dropped before PATH_IMAGES, which
				// begins with '/'.
				String thumbPath = NookApplication.getMainFilePath() + 
				    Environment.DIRECTORY_DEFERRED.substring(0, Environment.DIRECTORY_DEFERRED.length() - 1) + PATH_IMAGES + hash + THUMBNAIL_FILE_SUFFIX;
				// The cover path is set before the download starts and does not depend on its
				// outcome.
				item.setLocalCoverImagePath(thumbPath);
				
				// The download runs through execute(), and both callbacks are empty. The item
				// returns before the image is written, and download failures are ignored.
				new Downloader.ToFile(TAG,
						new URL(cursor.getString(cursor.getColumnIndex("imgthumburl"))), new File(thumbPath)) {

					@Override
					protected void main_resolutionException(Exception e) {
					}

					@Override
					protected void main_resolutionSuccess(File file) {
					}
				}.execute();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Fail to createFromShopItem: " + e.getMessage());
			return null;
		} finally {
			cursor.close();
		}
		
		return item;
	}
	
	/**
	 * Creates an item for a PDF file, using the file hash as ean and the
	 * file name as title.
	 * 
	 * @param filePath
	 *            file full path
	 * 
	 * @return new item, or null if the file is missing or cannot be hashed
	 */
	public static SideLoadedItem createEreaderItemFromPDF(String filePath) {
		Log.i(TAG, "createEreaderItemFromPDF processing : " + filePath);
        SideLoadedItem item = null;
        if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists()) {
            String ean = generateHashValueFromFile(filePath);
            // A file that cannot be hashed returns null.
            if (!TextUtils.isEmpty(ean)) {
                Log.i(TAG, "\tGenerated SHA2 hash ean=" + ean);
                item = new SideLoadedItem(filePath);
                item.setEan(ean);
                item.setAuthor("PDF author");
                String generatedTitle = "PDF title";
                int fnExtPos = filePath.lastIndexOf(".");
                int startPos = filePath.lastIndexOf("/");
                // "/a/report.pdf" gives "report".
                if (fnExtPos > 0 && startPos < fnExtPos) {
                    generatedTitle = filePath.substring(startPos + 1, fnExtPos);
                    Log.i(TAG, "\tGenerated PDF title=" + generatedTitle);
                }
                item.setTitle(generatedTitle);
            }
        }
        
        return item;
	}
	
	public static SideLoadedItem createEreaderItemFromUnknow(String filePath) {
        SideLoadedItem item = null;
        if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists()) {
            item = new SideLoadedItem(filePath);
            String generatedTitle = "Unknown title";
            int fnExtPos = filePath.lastIndexOf(".");
            int startPos = filePath.lastIndexOf("/");
            if (fnExtPos > 0 && startPos < fnExtPos) {
                // Unlike the other builders, this keeps the extension: "/a/notes.txt" gives
                // "notes.txt". A name without a dot after the last slash stays "Unknown title".
                generatedTitle = filePath.substring(startPos + 1);
                Log.i(TAG, "\tGenerated title=" + generatedTitle);
            }
            item.setTitle(generatedTitle);
        }

        return item;
	}
	
	/**
	 * This streams the file through SHA-256 in 32 KiB reads and returns 64 hex characters. A
	 * missing file or a read error returns null.
	 */
	public static String generateHashValueFromFile(String filename) {
        Log.d(TAG, "generateHashValueFromFile path = " + filename);

        try {
            String algorithm = "SHA-256";
            byte[] buffer = new byte[32768];
            MessageDigest sha = MessageDigest.getInstance(algorithm);
            FileInputStream in = new FileInputStream(filename);
            BufferedInputStream bis = new BufferedInputStream(in, 32768);

            try {
                int num;
                while ((num = bis.read(buffer)) != -1) {
                    sha.update(buffer, 0, num);
                }
            } finally {
                bis.close();
            }
            byte[] hash = sha.digest();
            return byteArrayToHex(hash);
        } catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "generateHashValueFromFile " + e.getMessage());
		} catch (FileNotFoundException e) {
			Log.e(TAG, "generateHashValueFromFile " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "generateHashValueFromFile " + e.getMessage());
		}

		return null;
	}

	private static String byteArrayToHex(byte[] barray) {
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F' };
		// The output has two characters per byte, so a 32-byte digest gives 64 characters.
		char[] c = new char[barray.length * 2];
		byte n1, n2;
		for (int i = 0; i < barray.length; i++) {
			byte b = barray[i];
			n1 = (byte) (b & 0x0F); // get lower 4b
			n2 = (byte) ((b >>> 4) & 0x0F); // get higher 4b
			c[(i * 2)] = hex[n1];
			c[(i * 2) + 1] = hex[n2];
		}
		return new String(c);
	}

	// Returns dot and extension of filename
	// or empty string if extension not found
	public static String getFilenameExtensionWithDot(String filename) {
		// "a.tar.gz" gives ".gz". A null filename throws.
		int lastdotpos = filename.lastIndexOf(".");
		if (lastdotpos < 0)
			return "";
		return filename.substring(lastdotpos);
	}

	/**
	 * ext is passed without the dot and compared case-insensitively, so ("X.PDF", "pdf") is true.
	 */
	public static boolean isFileExtension(String filename, String ext) {
		String dottedFileExt = getFilenameExtensionWithDot(filename);
		if (TextUtils.isEmpty(dottedFileExt))
			return false;
		return dottedFileExt.equalsIgnoreCase("." + ext);
	}

	// Returns title which is the part after the last slash,
	// with the extension still on it;
	// blank if we were given a blank filename or one without a slash
	public static String generateTitleFromFilename(String filename) {
		if (TextUtils.isEmpty(filename))
			return "";
		String generatedTitle = "";
		int lastSlashPos = filename.lastIndexOf("/");
		// A slash only at index 0 also gives "", so "/x.epub" yields a blank title.
		if (lastSlashPos > 0) {
			generatedTitle = filename.substring(lastSlashPos + 1);
		}
		return generatedTitle;
	}

	private static boolean devFileWasCreatedInthisSession = false;

    private static native void nativeParseEpub(SideLoadedItem item, String filePath,
            String imagePath);

    private static native void nativeParseCbz(SideLoadedItem item,
                                                String filePath, String imagePath);

	static {
        // A load failure is only logged. Later calls to the native methods then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("nookscanner");
        } catch (Throwable ex) {
            Log.e(TAG, "Failed to load nookscanner library, details: " + ex.getMessage());
        }
	}	
}

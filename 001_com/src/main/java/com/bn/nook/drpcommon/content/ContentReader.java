package com.bn.nook.drpcommon.content;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.epub.ActivationInfo;
import com.bn.nook.epub.EPUBFile;
import com.bn.nook.epub.License;
import com.bn.nook.epub.Meta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Content reader
 */
public class ContentReader {

	/**
	 * One shared instance; opens and closes are counted, so every open needs a matching close.
	 */
	private static ContentReader sContentReader = new ContentReader();

	private static String TAG = ContentReader.class.getSimpleName();

	/**
	 * Open Result constants
	 */
	public enum OpenResult {
		SUCCESS, OPEN_FAILED, OPEN_FAILED_CENTRAL_DIRECTORY_NOT_FOUND, OPEN_FAILED_WRONG_CENTRAL_DIRECTORY_SIGNATURE, OPEN_FAILED_WRONG_LOCAL_HEADER_SIGNATURE, OPEN_FAILED_COMPRESSION_METHOD_MISMATCH, OPEN_FAILED_UNCOMPRESSION_FAILED, OPEN_FAILED_FILE_IS_NOT_OPENED, OPEN_FAILED_INVALID_HASH, OPEN_FAILED_FINGERPRINT, OPEN_FAILED_UNKNOWN, OPEN_FAILED_NO_LAST_FILE, DECRYPTION_FAILED, MISSING_LICENSE, EXCEPTION
	}

	private int mContentLoaderUseCount = 0;

	private IContentLoader mContentLoader;
	private String mFileName;
	private boolean mIsLocked;
	private byte[] mDecryptedKeyBytes;

	public static ContentReader getInstance() {
		return sContentReader;
	}

	/**
	 * Default constructor.
	 */
	private ContentReader() {
	}

	/**
	 * Explicitly close the content reader (close the content loader when it is
	 * no longer in use, and clean handles).
	 */
	public void close() {
		// The loader is closed only when the last user closes.
		mContentLoaderUseCount -= 1;
		if (mContentLoader != null && mContentLoaderUseCount == 0) {
			mContentLoader.close();
			mContentLoader = null;
		}

		// Don't wipe out filename info if we still have a content loader open...
		//
		if (mContentLoader == null) {
			mFileName = null;
		}
	}

	public int[] fillImageBuffer(String entryName, byte[] data) {
		// Returns null when nothing is open; encrypted content passes the decrypted key.
		if (mContentLoader == null || mFileName == null) {
			return null;
		} else if (mIsLocked) {
			return mContentLoader.fillImageBuffer(entryName, data, mDecryptedKeyBytes);
		} else {
			return mContentLoader.fillImageBuffer(entryName, data, null);
		}
	}

	/**
	 * Get an InputStream for the specified entry name
	 * 
	 * @param entryName
	 *            Name of entry in the zip file to open
	 * @return an InputFileStream for that entry
	 */
	public InputStream get(String entryName) throws IOException {
		if (mContentLoader == null || mFileName == null) {
			return null;
		} else if (mIsLocked) {
			return mContentLoader.get(entryName, mDecryptedKeyBytes);
		} else {
			return mContentLoader.get(entryName, null);
		}
	}

	/**
	 * Gets the content loader instance
	 * 
	 * @return the current content loader, or null if none is open
	 */
	public IContentLoader getContentLoader() {
		return mContentLoader;
	}

	/**
	 * Returns the decrypted key bytes
	 * 
	 * @return key bytes
	 */
	public byte[] getDecryptedKeyBytes() {
		return mDecryptedKeyBytes;
	}

	/**
	 * Get the file name that was used to open this content reader.
	 * 
	 * @return the file name passed to open
	 */
	public String getFileName() {
		return mFileName;
	}

	/**
	 * Gets the collection of names provided by the content loader
	 * 
	 * @return List as collection of strings
	 */
	public List<String> getNames() {
		if (mContentLoader == null || mFileName == null) {
			return null;
		} else {
			return mContentLoader.getNames();
		}
	}

	/**
	 * Finds reading direction in the open/decrypted content - if available, by
	 * examining the source of the opened content
	 * 
	 * @return Meta.ReadingDirection of opened content, or leftToRight by
	 *         default when no content is open
	 */
	public Meta.ReadingDirection getReadingDirection() {
		if (mContentLoader != null) {
			return mContentLoader.getReadingDirection();
		} else {
			return Meta.ReadingDirection.leftToRight;
		}
	}

	/**
	 * Opens the content source. Content source may be a full file (CBZ or
	 * EPUB, possibly encrypted) or an unpacked directory/remote location.
	 * 
	 * @param fileName
	 *            Fully qualified path/filename info
	 * @return OpenResult containing success or one of many specified error
	 *         conditions
	 * @throws IOException
	 */
	public OpenResult open(String fileName, String mimeType, DRPCommonActivity drpC) throws IOException {
		if (Constants.DBG) Log.i(TAG, " [DRP]        [ContentReader open] [fileName] " + fileName);
		
		OpenResult openResult;

		// Counted before any check, so a failed open still needs a close.
		mContentLoaderUseCount += 1;

		// Reopening the current file reuses the loader and reports success without reopening.
		if (mFileName != null && mFileName.equals(fileName)) {
			openResult = OpenResult.SUCCESS;
			return openResult;
		}

		mIsLocked = false;
		mDecryptedKeyBytes = null;
		mFileName = fileName;
		// A different file replaces the current loader, whatever the use count.
		if (mContentLoader != null) {
			mContentLoader.close();
			mContentLoader = null;
		}

		// A regular file is a zip source; anything else is a directory or remote location.
		if (new File(fileName).isFile()) {
			if (Constants.DBG) Log.d(TAG, "  [DRP]       [open zip source] ");

			// The CBZ MIME type comes from the activity; any other type is treated as EPUB.
			if (mimeType.equals(drpC.getCBZMIMEType())) {
				mContentLoader = new ZipResources();
			} else {
				EPUBFile zipFile;
				try {
					zipFile = new EPUBFile(fileName);
				} catch (IOException e) {
					mFileName = null;
					throw e;
				}

				if (zipFile.usesEncryption() == false) {
					mContentLoader = new EpubResources(zipFile);
				} else {
					mIsLocked = true;
					License dl = zipFile.getDocumentLicense();

					if (dl == null) {
						if (Constants.DBG) Log.e(TAG, " [DRP]        [Cloud Service : No license found in this encrypted DRP] ");

						// Every failure clears mFileName, so the next open of the same name tries
						// again instead of returning SUCCESS at once.
						mFileName = null;
						openResult = OpenResult.MISSING_LICENSE;
						return openResult;
					} else {
						byte[] fingerprint;

						try {
							fingerprint = drpC.getFingerprint();
						} catch (NoSuchAlgorithmException e) {
							mFileName = null;
							openResult = OpenResult.OPEN_FAILED_FINGERPRINT;
							return openResult;
						}

						ActivationInfo ai = ActivationInfo.createActivationInfo(fingerprint, drpC.getActivationLocation());

						// Local activation info is tried first; the activity is asked to unlock
						// only if that fails.
						boolean result = false;
						if (ai != null) {
							result = ai.decryptEncryptionKey(dl);
						}

						if (result == false) {
							result = drpC.unlockContent(dl);
						}

						if (result == true) {
							mDecryptedKeyBytes = dl.getDecryptedKeyBytes();
							mContentLoader = new EpubResources(zipFile);
						} else {
							mFileName = null;
							openResult = OpenResult.DECRYPTION_FAILED;
							return openResult;
						}
					}
				}
			}
		} else {
			if (Constants.DBG) Log.d(TAG, " [DRP]        [open unzipped source] ");

			// Paths starting with "http" are loaded remotely through PDFileResources.
			if (fileName.startsWith("http")) {
				mContentLoader = new PDFileResources();
			} else {
				mContentLoader = new FileResources();
			}
		}

		if (mContentLoader != null) {
			int result;
			try {
				result = mContentLoader.open(fileName);
			} catch (IOException e) {
				mFileName = null;
				throw e;
			}
			// Any nonzero result is an error code; the loader stays set, but clearing mFileName
			// makes the read methods return null.
			if (result != 0) {
				mFileName = null;
			}
			openResult = getOpenResult(result);
		} else {
			mFileName = null;
			openResult = OpenResult.OPEN_FAILED_UNKNOWN;
		}
		return openResult;
	}

	/**
	 * Codes not listed map to OPEN_FAILED_UNKNOWN.
	 */
	private OpenResult getOpenResult(int openResult) {
		switch (openResult) {
		case 0:
			return OpenResult.SUCCESS;
		case 503000:
			return OpenResult.OPEN_FAILED;
		case 503001:
			return OpenResult.OPEN_FAILED_CENTRAL_DIRECTORY_NOT_FOUND;
		case 503002:
			return OpenResult.OPEN_FAILED_WRONG_CENTRAL_DIRECTORY_SIGNATURE;
		case 503003:
			return OpenResult.OPEN_FAILED_WRONG_LOCAL_HEADER_SIGNATURE;
		case 503004:
			return OpenResult.OPEN_FAILED_COMPRESSION_METHOD_MISMATCH;
		case 503005:
			return OpenResult.OPEN_FAILED_UNCOMPRESSION_FAILED;
		case 503006:
			return OpenResult.OPEN_FAILED_FILE_IS_NOT_OPENED;
		case 503007:
			return OpenResult.OPEN_FAILED_INVALID_HASH;
		default:
			return OpenResult.OPEN_FAILED_UNKNOWN;
		}
	}
}

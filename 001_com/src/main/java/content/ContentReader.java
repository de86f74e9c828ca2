/*
 * Holds one open content source for the whole app, with reference counting. open chooses the
 * backend from the path. A file whose asset id matches the activity's gets ZipSource. Any other
 * file is opened as a DrpArchive behind EpubDrpSource, after its license is decrypted if the
 * archive is encrypted. A non-file path starting with "http" gets HttpSource, and any other path
 * gets FolderSource. path is set only when the source's open returns 0, and every read method
 * returns null while path is null. Each open call increments openCount and each release decrements
 * it; the source is closed when the count reaches zero.
 */
package content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.display.BitmapUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.DrpConfig;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import w1.DrpArchive;
import w1.DrpDecryptor;
import w1.DrpLicense;
import w1.ReadingDirection;

public class ContentReader {
	private static String TAG = "ContentReader";

	private static ContentReader instance = new ContentReader();

	public static ContentReader getInstance() {
		return instance;
	}

	/**
	 * Number of open calls not yet matched by release.
	 */
	private int openCount = 0;

	private ContentReader() {}

	/**
	 * The first ten values after SUCCESS come from ContentSource.open error codes through
	 * toOpenStatus; the rest are returned directly by open.
	 */
	public static enum OpenStatus {
		SUCCESS,
		OPEN_FAILED,
		OPEN_FAILED_CENTRAL_DIRECTORY_NOT_FOUND,
		OPEN_FAILED_WRONG_CENTRAL_DIRECTORY_SIGNATURE,
		OPEN_FAILED_WRONG_LOCAL_HEADER_SIGNATURE,
		OPEN_FAILED_COMPRESSION_METHOD_MISMATCH,
		OPEN_FAILED_UNCOMPRESSION_FAILED,
		OPEN_FAILED_FILE_IS_NOT_OPENED,
		OPEN_FAILED_INVALID_HASH,
		OPEN_FAILED_FINGERPRINT,
		OPEN_FAILED_UNKNOWN,
		OPEN_FAILED_NO_LAST_FILE,
		DECRYPTION_FAILED,
		MISSING_LICENSE,
		EXCEPTION;
	}

	private ContentSource source;
	private String path;
	private boolean usesAppZip;
	private boolean encrypted;
	private byte[] key;

	/**
	 * Error codes a ContentSource.open may return; toOpenStatus maps each to an OpenStatus.
	 */
	private final int errOpenFailed = 503000;
	private final int errCentralDirectoryNotFound = 503001;
	private final int errWrongCentralDirectorySignature = 503002;
	private final int errWrongLocalHeaderSignature = 503003;
	private final int errCompressionMethodMismatch = 503004;
	private final int errUncompressionFailed = 503005;
	private final int errFileNotOpened = 503006;
	private final int errInvalidHash = 503007;

	/**
	 * Zero maps to SUCCESS and any unlisted nonzero code to OPEN_FAILED_UNKNOWN; for example
	 * 503004 gives OPEN_FAILED_COMPRESSION_METHOD_MISMATCH.
	 */
	private OpenStatus toOpenStatus(int errNum) {
		OpenStatus result = OpenStatus.SUCCESS;

		if (errNum == 0) {
			result = OpenStatus.SUCCESS;
		} else if (errNum == this.errOpenFailed) {
			result = OpenStatus.OPEN_FAILED;
		} else if (errNum == this.errCentralDirectoryNotFound) {
			result = OpenStatus.OPEN_FAILED_CENTRAL_DIRECTORY_NOT_FOUND;
		} else if (errNum == this.errWrongCentralDirectorySignature) {
			result = OpenStatus.OPEN_FAILED_WRONG_CENTRAL_DIRECTORY_SIGNATURE;
		} else if (errNum == this.errWrongLocalHeaderSignature) {
			result = OpenStatus.OPEN_FAILED_WRONG_LOCAL_HEADER_SIGNATURE;
		} else if (errNum == this.errCompressionMethodMismatch) {
			result = OpenStatus.OPEN_FAILED_COMPRESSION_METHOD_MISMATCH;
		} else if (errNum == this.errUncompressionFailed) {
			result = OpenStatus.OPEN_FAILED_UNCOMPRESSION_FAILED;
		} else if (errNum == this.errFileNotOpened) {
			result = OpenStatus.OPEN_FAILED_FILE_IS_NOT_OPENED;
		} else if (errNum == this.errInvalidHash) {
			result = OpenStatus.OPEN_FAILED_INVALID_HASH;
		} else {
			result = OpenStatus.OPEN_FAILED_UNKNOWN;
		}

		return result;
	}

	/**
	 * Must pair with each open. While other opens remain unreleased the source stays open. path is
	 * cleared whenever no source remains.
	 */
	public void release() {
		openCount--;

		if (this.source != null && openCount == 0) {
			source.close();
			this.source = null;
		}

		if (this.source == null) {
			this.path = null;
		}
	}

	/**
	 * Returns the width and height of the pixels written, or null on any failure. The buffer must
	 * have an accessible backing array, because array() gives the capacity used for the scale.
	 */
	public int[] fillImageBuffer(String fileName, ByteBuffer buffer) {
		if (this.source == null || this.path == null) {
			return null;
		}

		byte[] tempBuffer;
		try {
			tempBuffer = this.readEntryBytes(fileName);
		} catch (Exception e) {
			Log.e(TAG, "fillImageBuffer error: " + e.getMessage());
			return null;
		}

		if (tempBuffer == null) {
			Log.e(TAG, "fillImageBuffer error: tempBuffer == null");
			return null;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeByteArray(tempBuffer, 0, tempBuffer.length, opt);

		if (bitmap == null) {
			return null;
		}

		int inSampleSize = 1;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		double bytesPerPixel = ((double) (EpdUtils.usesOneBytePerPixel() ? 1 : 2));
		// scale is how many times the full-size image's byte count exceeds the buffer's byte
		// capacity.
		double scale = w * h * bytesPerPixel / (double) buffer.array().length;

		// The thresholds are the squares of the sample sizes, because each halving of the sides
		// quarters the byte count. For example, a 1200x1600 image at 2 bytes per pixel needs
		// 3,840,000 bytes; with a 1,000,000-byte buffer, scale is 3.84, so the factor is 2, giving
		// 600x800 and 960,000 bytes.
		if (scale > 1 && scale <= 4) {
			inSampleSize = 2;
		} else if (scale > 4 && scale <= 16) {
			inSampleSize = 4;
		} else if (scale > 16 && scale <= 64) {
			inSampleSize = 8;
		} else if (scale > 64) {
			inSampleSize = 16;
		}

		int newHeight = h / inSampleSize;
		int newWidth = w / inSampleSize;

		// keep the width even
		if (newWidth % 2 == 1) {
			newWidth = newWidth - 1;
		}

		Bitmap resizedBitmap = BitmapUtils.scaleBitmap(bitmap, newWidth, newHeight);

		if (resizedBitmap == null) {
			return null;
		}

		// The copy advances the buffer's position, so it is reset to 0 for whoever reads the
		// pixels next.
		resizedBitmap.copyPixelsToBuffer(buffer);
		((Buffer) buffer).position(0);

		return new int[]{resizedBitmap.getWidth(), resizedBitmap.getHeight()};
	}

	public int[] fillImageBufferFromBytes(String fileName, byte[] bytes) {
		if (this.source == null || this.path == null) {
			return null;
		}

		// wrap shares the caller's array, so the pixels land directly in bytes and bytes.length
		// sets the capacity.
		return this.fillImageBuffer(fileName, ByteBuffer.wrap(bytes));
	}

	/**
	 * open a resource to be used by the reader. Must be closed once done with it! Use try to open in try-with-resources so
	 * it closes itself
	 */
	public InputStream openStream(String fileName) {
		if (this.source == null || this.path == null) {
			return null;
		}

		// key is set only after a license has been decrypted, so unencrypted sources receive null.
		if (encrypted) {
			return this.source.get(fileName, this.key);
		}

		return this.source.get(fileName, null);
	}

	public byte[] readEntryBytes(String fileName) throws IOException {
		// Returns null when nothing is open; read errors from the source propagate as IOException.
		if (this.source == null || this.path == null) {
			return null;
		}

		if (encrypted) {
			return this.source.readBytes(fileName, this.key);
		}

		return this.source.readBytes(fileName, null);
	}

	public ContentSource getSource() {
		return this.source;
	}

	public byte[] getKey() {
		return this.key;
	}

	public String getPath() {
		return this.path;
	}

	public List<String> listEntries() {
		if (source == null || this.path == null) {
			return null;
		}

		// EpubDrpSource answers null here.
		return source.listEntries();
	}

	public ReadingDirection getReadingDirection() {
		if (source != null) {
			return source.getReadingDirection();
		} else {
			// Left-to-right is the default when no source exists.
			return ReadingDirection.leftToRight;
		}
	}

	public OpenStatus open(final String fileName, final String assetId, DRPCommonActivity act) throws IOException {
		if (DrpConfig.debugLogging) Log.i(TAG, " [DRP]        [ContentReader open] [fileName] " + fileName);

		// Counted before any early return, so each call, including a reopen of the same path or a
		// failed open, needs its own release.
		openCount++;

		// the same resource is already open
		if (this.path != null && this.path.equals(fileName)) {
			// A reopen of the current path keeps the existing source and key untouched.
			return OpenStatus.SUCCESS;
		}

		// reset all state before opening another resource
		this.usesAppZip = false;
		this.encrypted = false;
		this.key = null;
		// Set only once the source has opened, so a throw while opening leaves it clear.
		this.path = null;

		// if we were open already close it
		if (this.source != null) {
			source.close();
			source = null;
		}

		// A regular file is a package; anything else is treated as a folder or URL.
		File file = new File(fileName);
		if (file.isFile()) {
			if (DrpConfig.debugLogging) Log.d(TAG, "  [DRP]       [open zip source] ");
			//we are a package file, first check if it is the app's own asset
			if (assetId.equals(act.getAppAssetId())) {
				usesAppZip = true;
				source = new ZipSource();
				// otherwise open it as a DRP archive
			} else {
				DrpArchive doc = new DrpArchive(fileName);

				if (!doc.isEncrypted()) {
					source = new EpubDrpSource(doc);
				} else {
					encrypted = true;

					DrpLicense license = doc.getLicense(); //License

					// Returns before any source is assigned. The previous source is already
					// closed, so the reader is left with nothing open.
					if (license == null) {
						if (DrpConfig.debugLogging)
							Log.e(TAG, " [DRP]        [Cloud Service : No license found in this encrypted DRP] ");
						this.path = null;
						return OpenStatus.MISSING_LICENSE;
					}

					byte[] data = null;
					try {
						data = act.getContentBytes();
					} catch (NoSuchAlgorithmException ex) {
						this.path = null;
						return OpenStatus.OPEN_FAILED_FINGERPRINT;
					}

					// A null decryptor counts as a failed decrypt, and handleHotSpot then gets a
					// second attempt with the same license.
					DrpDecryptor dec = DrpDecryptor.create(data, act.getKeyData());
					boolean decrypted = dec != null ? dec.decrypt(license) : false;
					if (!decrypted) {
						// try again
						decrypted = act.handleHotSpot(license);
					}

					if (!decrypted) {
						this.path = null;
						return OpenStatus.DECRYPTION_FAILED;
					}

					// The key is read only after a successful decrypt and is passed on every later
					// read.
					key = license.getKey();
					source = new EpubDrpSource(doc);
				}
			}
		} else {
			if (DrpConfig.debugLogging) Log.d(TAG, " [DRP]        [open unzipped source] ");
			// Only non-file paths reach here; those beginning with "http" use HttpSource.
			if (fileName.startsWith("http")) {
				source = new HttpSource();
			} else {
				source = new FolderSource();
			}
		}

		if (source != null) {
			int errNum = source.open(fileName);
			if (errNum == 0) {
				// On a nonzero code the source stays assigned but path stays null, so reads return
				// null and release still closes it.
				this.path = fileName;
			}
			return toOpenStatus(errNum);
		}
		else {
			this.path = null;
			return OpenStatus.OPEN_FAILED_UNKNOWN;
		}
	}
}

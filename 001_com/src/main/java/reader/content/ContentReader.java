/*
 * Keeps the one currently open book and sends every content read through a single ContentSource
 * chosen when the book is opened. openBook picks the source from the path. A file whose given
 * serial matches the reader's device serial becomes a zip source. Any other file is opened as a
 * DRP archive, which may need a license key. Paths that are not files become an HTTP or folder
 * source. The fileName, source, key and isEncrypted fields are shared state: reads return null
 * unless both source and fileName are set, and they pass the key only when isEncrypted is true.
 */
package reader.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.display.BitmapUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import drp.DrpArchive;
import drp.DrpDecryptor;
import drp.DrpLicense;
import drp.ReadingDirection;

public class ContentReader {
	private boolean isEncrypted;
	/**
	 * License key taken from an unlocked encrypted DRP archive; it stays null for unencrypted
	 * content.
	 */
	private byte[] key;
	/**
	 * Set only after the source opens successfully; together with source, it marks a book as open.
	 */
	private String fileName;
	private static String TAG = ContentReader.class.getSimpleName();
	private ContentSource source;
	/**
	 * Created eagerly and reached only through getInstance, because the constructor is private, so
	 * all callers share one open-book state.
	 */
	private static ContentReader INSTANCE = new ContentReader();
	private final String rtlName = "rtl";
	private final String ltrName = "ltr";
	private boolean isLocalSource;
	
	private ContentReader() {

	}

	public static ContentReader getInstance() {
		return INSTANCE;
	}

	public void close() {
		fileName = null;
		if (source != null)
		{
			source.close();
			source = null;
		}
	}

	/**
	 * Decodes an entry as RGB_565 (2 bytes per pixel), shrinks it to fit the buffer's backing
	 * array and copies the pixels in. Returns {width, height} of the copied bitmap, or null if the
	 * read, decode or scale fails.
	 */
	public int[] fillImageBuffer(String href, ByteBuffer buffer)
	{
		if ((source == null) || (fileName == null))
			return null;

		byte[] tempBuffer;
		try
		{
			tempBuffer = readBytes(href);
		}
		catch (IOException ex)
		{
			Log.e(TAG, "fillImageBuffer error: " + ex.getMessage());
			return null;
		}
		if (tempBuffer == null)
		{
			Log.e(TAG, "fillImageBuffer error: tempBuffer == null");
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap image = BitmapFactory.decodeByteArray(tempBuffer, 0, tempBuffer.length, options);
		if (image == null)
			return null;
		int width = image.getWidth();
		int height = image.getHeight();
		// For example, 1600x1200 needs 3,840,000 bytes. With a 1,000,000-byte array it is halved
		// once to 800x600 (960,000 bytes), and the loop stops.
		int bytesCount = width * height * 2;
		int max = buffer.array().length;
		// Halve the size until the RGB_565 pixels fit into the buffer
		while (bytesCount > max)
		{
			width /= 2;
			height /= 2;
			bytesCount = width * height * 2;
		}
		// Forces an even width, so 801 becomes 800 before scaling.
		if (width % 2 == 1)
			width--;
		Bitmap newImage = BitmapUtils.scaleBitmap(image, width, height);
		if (newImage == null)
			return null;

		newImage.copyPixelsToBuffer(buffer);
		// Rewinds so the caller reads the pixels from the start.
		buffer.position(0);
		int[] size = { newImage.getWidth(), newImage.getHeight() };
		return size;
	}

	/**
	 * Wraps the caller's array, so the pixels land directly in it and its length caps the image
	 * size.
	 */
	public int[] fillImageFromBytes(String href, byte[] tempBuffer)
	{
		if ((source == null) || (fileName == null))
			return null;
		return fillImageBuffer(href, ByteBuffer.wrap(tempBuffer));
	}

	public java.io.InputStream openStream(String href) {
		if ((source == null) || (fileName == null)) {
			return null;
		}
		
		if (isEncrypted)
			return source.get(href, key);
		else
			return source.get(href, null);
	}

	public byte[] readBytes(String href) throws IOException {
		if ((source == null) || (fileName == null)) {
			return null;
		}
		
		if (isEncrypted)
			return source.getBytes(href, key);
		else
			return source.getBytes(href, null);
	}

	public String getFileName() {
		return fileName;
	}
	
	public List<String> getEntryNames() {
		if ((source == null) || (fileName == null)) {
			return null;
		}
		
		return source.getEntryNames();
	}
	
	public ReadingDirection getReadingDirection()
	{
		// Falls back to left-to-right when no source is open.
		return (source != null) ? source.getReadingDirection() : ReadingDirection.leftToRight;
	}
	
	public enum OpenResult { DECRYPTION_FAILED, MISSING_LICENSE, OPEN_FAILED, SUCCESS };
	
	/**
	 * Returns SUCCESS at once when the same path is already open. Otherwise it clears the key and
	 * flags and closes the previous source before choosing a new one. Each failure result leaves
	 * fileName null, so later reads return null.
	 */
	public OpenResult openBook(String book, String devSN, ReaderActivity reader) throws IOException {
		if (ReaderConstants.debugEnabled)
			Log.i(TAG, " [DRP]        [ContentReader open] [fileName] " + book);
		
		if ((fileName != null) && fileName.equals(book))
			return OpenResult.SUCCESS;

		isLocalSource = false;
		isEncrypted = false;
		key = null;
		fileName = null;
		if (source != null) {
			source.close();
			source = null;
		}
		boolean isFile = (new File(book)).isFile();
		if (isFile) {
			if (ReaderConstants.debugEnabled)
				Log.d(TAG, "  [DRP]       [open zip source] ");
			
			// A file whose given serial equals the device serial is read as a plain zip; any other
			// file is handled as a DRP archive.
			if(devSN.equals(reader.getDeviceSerial())) {
				isLocalSource = true;
				source = new ZipContentSource();
			} else {
				DrpArchive drp = new DrpArchive(book);
				if(drp.isEncrypted() == false) {
					source = new DrpContentSource(drp);
				}
				else {
					isEncrypted = true;
					DrpLicense license = drp.getLicense();
					if (license == null) {
						if (ReaderConstants.debugEnabled)
							Log.e(TAG, " [DRP]        [Cloud Service : No license found in this encrypted DRP] ");
						
						fileName = null;
						return OpenResult.MISSING_LICENSE;
					}
					
					byte[] licBytes;
					try {
						licBytes = reader.getBookBytes();
					} catch (NoSuchAlgorithmException e) {
						fileName = null;
						return OpenResult.OPEN_FAILED;
					}
					// First tries to unlock with a decryptor built from the book bytes and
					// activation location. If no decryptor is created or unlocking fails, the
					// reader's applyDecryptionKey is given the license instead.
					DrpDecryptor decryptor = DrpDecryptor.create(licBytes, reader.getActivationLocation());
					boolean f = (decryptor != null) ? decryptor.unlock(license) : false;
					if(!f) 
						f = reader.applyDecryptionKey(license);
					
					if (f)
					{
						key = license.getKey();
						source = new DrpContentSource(drp);
					}
					else {
						fileName = null;
						return OpenResult.DECRYPTION_FAILED;
					}
				}
			}
			
		}
		else {
			if (ReaderConstants.debugEnabled)
				Log.d(TAG, " [DRP]        [open unzipped source] ");
			// A path that is not a file and starts with "http" is fetched over the network; any
			// other such path is read as a folder.
			if (book.startsWith("http"))
				source = new HttpContentSource();
			else
				source = new FolderContentSource();
		}
		if (source != null) {
			// fileName is set only when open succeeds, so a failed open leaves the reader
			// reporting no book.
			boolean opened = source.open(book);
			if (opened)
				fileName = book;
			return opened ? OpenResult.SUCCESS : OpenResult.OPEN_FAILED;
		}
		else {
			fileName = null;
			return OpenResult.OPEN_FAILED;
		}
	}
}

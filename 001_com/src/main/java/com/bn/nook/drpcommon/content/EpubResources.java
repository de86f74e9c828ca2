/*
 * Adapts an EPUBFile to IContentLoader: entry bytes and image buffers come from the static
 * EPUBContentLoader, with the key passed in per call, while the held EPUBFile answers only the
 * reading direction. Closing this loader closes both the EPUBFile and EPUBContentLoader.
 */
package com.bn.nook.drpcommon.content;

import com.bn.nook.afdrm.EPUBContentLoader;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.epub.EPUBFile;
import com.bn.nook.epub.Meta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class EpubResources implements IContentLoader {
	private static final String TAG = "EpubResources";
	private EPUBFile mZip;

	public EpubResources(EPUBFile zipFile) {
		mZip = zipFile;
	}

	@Override
	public void close() {
		if (mZip != null) {
			try {
				mZip.close();
				// mZip is cleared only after a successful close; if close throws, the reference
				// stays set.
				mZip = null;
				} catch (IOException e) {
				Log.e(TAG, " [DRP]        " + e.getLocalizedMessage());
			}
		}
		// Runs even when mZip is already null or closing it failed.
		EPUBContentLoader.close();
	}

	@Override
	public int[] fillImageBuffer(String mEntryName, byte[] mSrcData, byte[] decryptedKeyBytes) {
		return EPUBContentLoader.fillImageBuffer(mEntryName, mSrcData, decryptedKeyBytes);
	}

	@Override
	public InputStream get(String entryName, byte[] decryptedKeyBytes) throws IOException {
		byte[] file = EPUBContentLoader.get(entryName, decryptedKeyBytes);
		if (file == null) {
			return null;
		}

		// Skip the UTF-8 byte order mark if present.
		if ((file.length > 3) && ((file[0] & 0xFF) == 0xef) && ((file[1] & 0xFF) == 0xbb) && ((file[2] & 0xFF) == 0xbf)) {
			// Example: a 10-byte entry starting with the mark becomes a 7-byte stream from offset
			// 3; a 3-byte entry holding only the mark is not stripped, because the length must
			// exceed 3.
			return new ByteArrayInputStream(file, 3, file.length - 3);
		} else {
			return new ByteArrayInputStream(file);
		}
	}

	@Override
	public List<String> getNames() {
		// Always null here; ContentReader.getNames passes it straight through.
		return null;
	}

	@Override
	public Meta.ReadingDirection getReadingDirection() {
		String readingDir;

		try {
			readingDir = mZip.getReadingDirection();
		} catch (IOException e) {
			Log.e(TAG, " [DRP]        [ioexception when getting reading direction] " + e.getMessage());
			// A read error is logged and an empty string is passed on to fromString in place of
			// the stored direction.
			readingDir = "";
		}

		return Meta.ReadingDirection.fromString(readingDir);
	}

	@Override
	public int open(String fileName) throws IOException {
		// The EPUBFile given to the constructor is kept; one is built from fileName only when none
		// was given.
		if (mZip == null) {
			mZip = new EPUBFile(fileName);
		}
		// 0 means success; ContentReader maps other codes to an OpenResult.
		return EPUBContentLoader.open(fileName);
	}
}

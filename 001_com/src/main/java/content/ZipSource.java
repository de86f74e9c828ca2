/*
 * ContentSource for the app's own package. open indexes its non-directory entries with ZipFile,
 * sorted by name in a TreeMap, then hands the path to EPUBContentLoader and returns that call's
 * code. Reads go through EPUBContentLoader, and the index backs only listEntries. The keys are
 * ignored.
 */
package content;

import com.bn.nook.afdrm.EPUBContentLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import w1.ReadingDirection;

public class ZipSource implements ContentSource {
	private ZipFile zipFile;

	private Map entries;

	public ZipSource() {
		entries = new TreeMap();
	}

	private void indexEntries() {

		// Cleared first so a reopen keeps no names from the previous file.
		entries.clear();

		// pull up a list of files in the zipfile and cache them
		for (Enumeration en = zipFile.entries(); en.hasMoreElements(); ) {
			ZipEntry ze = (ZipEntry) en.nextElement();
			if (!ze.isDirectory()) {
				entries.put(ze.getName(), ze);
			}
		}
	}

	@Override
	public void close() {
		if (zipFile != null) {
			try {
				zipFile.close();
				zipFile = null;
			} catch (IOException e) {
			}
		}
		// Uses the same lock as open so the index is not cleared while it is being rebuilt.
		synchronized (entries) {
			entries.clear();
		}

		EPUBContentLoader.close();
	}

	@Override
	public InputStream get(String fileName, byte[] key) {
		byte[] buf = EPUBContentLoader.get(fileName, null);
		if (buf == null) {
			return null;
		}

		// Same byte order mark check as EpubDrpSource: more than three bytes are required.
		if (buf.length > 3
				&& (buf[0] & 0xFF) == 0xEF
				&& (buf[1] & 0xFF) == 0xBB
				&& (buf[2] & 0xFF) == 0xBF) {

			// strip UTF-8 BOM
			ByteArrayInputStream inputStream = new ByteArrayInputStream(buf, 3, buf.length - 3);

			return inputStream;

		} else {

			return new ByteArrayInputStream(buf);
		}
	}

	@Override
	public int open(String fileName) throws IOException {
		synchronized (entries) {
			// Any previous file is closed before the new one replaces it.
			if (zipFile != null) {
				zipFile.close();
			}

			zipFile = new ZipFile(fileName);
			indexEntries();
		}

		return EPUBContentLoader.open(fileName);
	}

	@Override
	public ReadingDirection getReadingDirection() {
		return ReadingDirection.leftToRight;
	}


	@Override
	public byte[] readBytes(String entry, byte[] key) {
		return EPUBContentLoader.get(entry, null);
	}


	@Override
	public List<String> listEntries() {
		// Returns a copy of the names, in sorted order.
		return new ArrayList<String>(this.entries.keySet());
	}
}

/*
 * Opens a zip-packaged book in two ways. A ZipFile indexes the non-directory entry names in sorted
 * order, while the entry bytes come from the static EPUBContentLoader, which is opened on the same
 * path. Keys passed in are ignored. The entries map is locked while open re-indexes it and while
 * close clears it.
 */
package reader.content;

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

import drp.ReadingDirection;

public class ZipContentSource implements ContentSource
{
	/**
	 * Raw TreeMap from entry name to ZipEntry, which is why getEntryNames returns names in sorted
	 * order.
	 */
	private Map entries = new TreeMap();
	private ZipFile zipFile;

	private void indexEntries()
	{
		entries.clear();
		Enumeration e = zipFile.entries();
		while (e.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry) e.nextElement();
			if (entry.isDirectory())
				continue;

			entries.put(entry.getName(), entry);
		}
	}

	public ReadingDirection getReadingDirection()
	{
		return ReadingDirection.leftToRight;
	}

	public List<String> getEntryNames()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public byte[] getBytes(String entryName, byte[] encryptionKey)
	{
		return EPUBContentLoader.get(entryName, null);
	}

	public void close()
	{
		if (zipFile != null) {
			try {
				zipFile.close();
				zipFile = null;
			} catch (IOException ex) {

			}
		}
		synchronized (entries) {
			entries.clear();
		}
		// Also closes EPUBContentLoader, so entry bytes are no longer served after this call.
		EPUBContentLoader.close();
	}

	public InputStream get(String path, byte[] encryptionKey)
	{
		byte[] fileBytes = EPUBContentLoader.get(path, null);
		if (fileBytes == null)
			return null;

		// Skip a UTF-8 byte order mark
		if (fileBytes.length > 3
				&& (fileBytes[0] & 0xFF) == 0xEF
				&& (fileBytes[1] & 0xFF) == 0xBB
				&& (fileBytes[2] & 0xFF) == 0xBF) {
			// For example, a 10-byte entry starting with EF BB BF is streamed from offset 3 with
			// length 7. An entry of exactly those three bytes fails the length check and is
			// streamed whole.
			return new ByteArrayInputStream(fileBytes, 3,
					fileBytes.length - 3);
		} else
			return new ByteArrayInputStream(fileBytes);
	}

	public boolean open(String url) throws IOException
	{
		synchronized (entries) {
			if (zipFile != null)
				zipFile.close();
			zipFile = new ZipFile(url);
			indexEntries();
		}
		// Success requires EPUBContentLoader.open to return 0; a ZipFile that cannot be opened
		// throws instead.
		return EPUBContentLoader.open(url) == 0;
	}
}

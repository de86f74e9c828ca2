/*
 * Adapts a DrpArchive to ContentSource. Each entry is read fully into memory through the archive's
 * input stream, and get strips a leading UTF-8 byte order mark. The key arguments are not used, so
 * reads go straight to the archive. listEntries returns null.
 */
package content;

import com.bn.nook.cloud.iface.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.SneakyThrows;

import w1.DrpArchive;
import w1.ReadingDirection;

public class EpubDrpSource implements ContentSource {

	private DrpArchive document;

	public EpubDrpSource(DrpArchive document) {
		this.document = document;
	}

	@Override
	public void close() {
		// document is cleared only when close succeeds.
		if (document != null) {
			try {
				document.close();
				document = null;
			} catch (IOException e) {
				Log.e("EpubDrpResources", " [DRP]        " + e.getLocalizedMessage());
			}
		}
	}

	@Override
	public InputStream get(String fileName, byte[] key) {
		// Read errors are logged and turned into a null stream.
		byte[] buf = null;
		try {
			buf = readEntry(fileName);
		} catch (Exception e) {
			Log.e("EpubDrpResources", "get Error: " + e.getMessage());
		}
		if (buf == null) {
			return null;
		}

		// The check needs more than three bytes, so a buffer holding only the mark is returned
		// whole. For example, EF BB BF 3C gives a stream starting at 3C.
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
	@SneakyThrows
	public int open(String fileName) {
		// The constructor already supplies an archive, so this returns 0 without reopening;
		// SneakyThrows lets an IOException from the constructor escape undeclared.
		if (document == null) {
			document = new DrpArchive(fileName);
		}
		return 0;
	}

	public byte[] readEntry(String fileName) throws IOException {

		// try-with-resources closes the entry stream even if a read fails; data is copied in
		// 1024-byte chunks.
		try (InputStream inputStream = document.getInputStream(fileName)) {

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int count = 0;
			byte[] tmp = new byte[1024];

			while ((count = inputStream.read(tmp, 0, tmp.length)) != -1) {
				buf.write(tmp, 0, count);
			}
			buf.flush();

			return buf.toByteArray();
		}
	}

	@Override
	public byte[] readBytes(String entry, byte[] key) throws IOException {
		return this.readEntry(entry);
	}

	@Override
	public List<String> listEntries() {
		return null;
	}

	@Override
	public ReadingDirection getReadingDirection() {
		String dir = "";

		try {
			// dir stays empty if the archive cannot report one, and fromString decides the result
			// either way.
			dir = document.getReadingDirection();
		} catch (IOException e) {
			// fall back to the default direction
			Log.e("EpubDrpResources", " [DRP]        " + "[ioexception when getting reading direction] " + e.getMessage());
		}

		return ReadingDirection.fromString(dir);
	}
}

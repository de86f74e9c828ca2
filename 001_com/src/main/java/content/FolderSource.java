/*
 * Serves entries as plain files under a base directory. open stores the path with a trailing
 * slash, and entry names are appended to it as given. open always returns 0. A missing file shows
 * up as null from get or an exception from readBytes.
 */
package content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import w1.ReadingDirection;

public class FolderSource implements ContentSource {

	private String basePath;

	@Override
	public void close() {
		basePath = null;
	}

	@Override
	public InputStream get(String fileName, byte[] key) {

		// Before open or after close there is no base directory.
		if (null == basePath) {
			return null;
		}

		InputStream is;
		try {

			File f = new File(basePath + fileName);

			boolean exists = f.exists();
			boolean file = f.isFile();
			boolean read = f.canRead();

			is = new FileInputStream(basePath + fileName);
		} catch (FileNotFoundException e) {
			return null;
		}

		return is;
	}

	@Override
	public int open(String fileName) {
		this.basePath = fileName;
		// For example, "books/x" becomes "books/x/", so entry "a.html" resolves to
		// "books/x/a.html".
		if (!basePath.endsWith("/")) {
			this.basePath += "/";
		}

		return 0;
	}


	@Override
	public ReadingDirection getReadingDirection() {
		return ReadingDirection.leftToRight;
	}


	@Override
	public byte[] readBytes(String entry, byte[] key) throws IOException {
		// The whole file is read into one array; finally closes it even if readFully throws.
		RandomAccessFile f = new RandomAccessFile(new File(basePath + entry), "r");
		try {
			byte[] b = new byte[(int) f.length()];
			f.readFully(b);
			return b;
		} finally {
			f.close();
		}
	}


	@Override
	public List<String> listEntries() {
		List<String> result = new ArrayList<String>();
		// The list holds only the base path, not the files under it.
		result.add(this.basePath);
		return result;
	}
}

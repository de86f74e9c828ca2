/*
 * A FolderSource limited to names its EpubArchive contains. open takes the archive's root path,
 * adds a trailing slash and makes it the base directory, so reads are local files under that root.
 * Names the archive lacks give null.
 */
package content;

import java.io.IOException;
import java.io.InputStream;

public class HttpSource extends FolderSource {

	String rootPath;
	EpubArchive archive;

	@Override
	public byte[] readBytes(String entry, byte[] key) throws IOException {
		return archive.containsEntry(entry) ? super.readBytes(entry, key) : null;
	}

	@Override
	public void close() {
		super.close();
	}

	public boolean hasEntry(String path) {
		return archive.containsEntry(path);
	}

	@Override
	public InputStream get(String fileName, byte[] key) {
		if (archive.containsEntry(fileName)) {
			return super.get(fileName, key);
		} else {
			return null;
		}
	}

	@Override
	public int open(String fileName) {

		archive = new EpubArchive(fileName);
		rootPath = archive.getRootPath();
		if (!rootPath.endsWith("/")) {
			rootPath += "/";
		}
		return super.open(rootPath);
	}
}

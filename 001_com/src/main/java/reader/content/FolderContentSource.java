/*
 * Serves book entries as files under a root directory, which open stores with a trailing slash.
 * Entry names are appended to the root and canonicalized, and any that resolve outside the root
 * are refused, so both byte reads and streams stay inside the folder. Encryption keys are ignored.
 */
package reader.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import drp.ReadingDirection;

public class FolderContentSource implements ContentSource
{
	private String rootPath;

	public ReadingDirection getReadingDirection()
	{
		return ReadingDirection.leftToRight;
	}

	/**
	 * Returns a single-element list holding the root path, not the files inside it.
	 */
	public List<String> getEntryNames()
	{
		List<String> result = new ArrayList<String>();
		result.add(rootPath);
		return result;
	}

	public byte[] getBytes(String entryName, byte[] encryptionKey) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(resolveEntry(entryName), "r");
		try
		{
			// Read in the bytes
			int length = (int) f.length();
			// The file length is cast to int and the whole file is read into one array.
			byte[] bytes = new byte[length];

			f.readFully(bytes);
			return bytes;
		}
		finally
		{
			f.close();
		}
	}
	
	public void close()
	{
		rootPath = null;
	}

	private File resolveEntry(String entryName) throws IOException
	{
		// For example, root "/books/a/" with entry "../b/x.html" canonicalizes to
		// "/books/b/x.html". That path lacks the prefix "/books/a/" and is rejected.
		String base = new File(rootPath).getCanonicalPath();
		File file = new File(rootPath + entryName).getCanonicalFile();
		// Appending the separator keeps a sibling such as "/books/ab/x" from matching the prefix
		// of "/books/a".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!file.getPath().startsWith(prefix))
			throw new FileNotFoundException("Entry outside of root folder: " + entryName);
		return file;
	}

	/**
	 * Returns null when the source is not opened or the entry cannot be resolved or opened; it
	 * does not throw.
	 */
	public InputStream get(String path, byte[] encryptionKey)
	{
		if (rootPath == null) {
			return null;
		}
		
		try {
			File f = resolveEntry(path);
			f.exists();
			f.isFile();
			f.canRead();
			return new FileInputStream(f);
		}
		catch (IOException e)
		{
		}
		
		return null;
	}
	
	public boolean open(String rootPath) {
		this.rootPath = rootPath;
		if (!this.rootPath.endsWith("/")) {
			this.rootPath += "/"; 
		}
		return true;
	}

}

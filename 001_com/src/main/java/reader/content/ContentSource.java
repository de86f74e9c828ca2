/*
 * Common contract the reader uses to open a book and then list, stream or read its entries,
 * passing an optional key for encrypted content.
 */
package reader.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import drp.ReadingDirection;

public interface ContentSource
{
	ReadingDirection getReadingDirection();

	byte[] getBytes(String entryName, byte[] encryptionKey) throws IOException;

	void close();

	InputStream get(String path, byte[] encryptionKey);

	List<String> getEntryNames();

	boolean open(String url) throws IOException;
}

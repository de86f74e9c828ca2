/*
 * Backend for ContentReader: open takes a path and returns 0 or an error code, and the read
 * methods then fetch entries by name, optionally with a key.
 */
package content;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import w1.ReadingDirection;

/**
 * represents a source of bytes for content.
 */
public interface ContentSource {

	public void close();

	public InputStream get(String fileName, byte[] key);

	public int open(String fileName) throws IOException;

	public ReadingDirection getReadingDirection();

	public byte[] readBytes(String entry, byte[] key) throws IOException;

	public List<String> listEntries();
}

/*
 * Contract ContentReader uses for each content source: open returns an int status with 0 as
 * success, reads take an optional key, close releases the source.
 */
package com.bn.nook.drpcommon.content;

import com.bn.nook.epub.Meta;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IContentLoader {

	public void close();

	public int [] fillImageBuffer(String entryName, byte[] data, byte[] decryptedKeyBytes);

	public InputStream get(String entryName, byte[] decryptedKeyBytes) throws IOException;

	public List<String> getNames();

	public Meta.ReadingDirection getReadingDirection();

	public int open(String fileName) throws IOException;

}

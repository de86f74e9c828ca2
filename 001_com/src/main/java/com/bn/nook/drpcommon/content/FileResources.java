/*
 * Serves entries as plain files under a base directory: open only stores the path with a trailing
 * slash and returns 0, and every entry name is appended to that path to open a stream or fill an
 * image buffer.
 */
package com.bn.nook.drpcommon.content;

import com.bn.nook.afdrm.EPUBContentLoader;
import com.bn.nook.epub.Meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileResources implements IContentLoader {
	private String mBaseDir;

	@Override
	public void close() {
		mBaseDir = null;
	}

	@Override
	public int[] fillImageBuffer(String entryName, byte[] data, byte[] decryptedKeyBytes) {
		return EPUBContentLoader.fillImageBufferFromFile(mBaseDir + entryName, data, decryptedKeyBytes);
	}


	@Override
	public InputStream get(String entryName, byte[] decryptedKey) throws IOException {
		if(mBaseDir == null)
		{
			return null;
		}
		try {
			File file = new File(mBaseDir + entryName);
			file.exists();
			file.isFile();
			file.canRead();
			return new FileInputStream(mBaseDir + entryName);

		} catch (FileNotFoundException e) {
			// A missing file yields null instead of an exception; other IOExceptions still
			// propagate.
			return null;
		}
	}

	@Override
	public List<String> getNames() {
		List<String> list = new ArrayList<String>();
		// One-element list holding the base directory with its trailing slash.
		list.add(mBaseDir);
		return list;
	}

	@Override
	public Meta.ReadingDirection getReadingDirection() {
		return Meta.ReadingDirection.leftToRight;
	}

	@Override
	public int open(String sourceDirPath) throws IOException {
		mBaseDir = sourceDirPath;
		// Example: "/sdcard/book" becomes "/sdcard/book/", so entry "p1.jpg" resolves to
		// "/sdcard/book/p1.jpg".
		if (!mBaseDir.endsWith("/")) {
			mBaseDir += "/";
		}

		return 0;
	}
}

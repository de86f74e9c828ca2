/*
 * Extends FileResources for http sources: a PDHttpLoader built from the address supplies a local
 * base directory, and each entry is fetched through loadFile before the inherited file read runs;
 * a failed fetch returns null.
 */
package com.bn.nook.drpcommon.content;

import java.io.IOException;
import java.io.InputStream;

public class PDFileResources extends FileResources {

	String baseDir = null;
	PDHttpLoader fileLoader = null;

	@Override
	public void close() {
		super.close();
	}

	@Override
	public int [] fillImageBuffer(String entryName, byte [] data, byte[] decryptedKeyBytes)
	{
		if (fileLoader.loadFile(entryName)) {
			return super.fillImageBuffer(entryName, data, decryptedKeyBytes);
		}
		return null;
	}

	@Override
	public InputStream get(String entryName, byte[] decryptedKey) throws IOException {
		if (fileLoader.loadFile(entryName)) {
			return super.get(entryName, decryptedKey);
		}
		return null;
	}

	@Override
	public int open(String fileName) throws IOException {
		// open must run before get, fillImageBuffer or loadFile, because they all use fileLoader.
		fileLoader = new PDHttpLoader(fileName);
		
		baseDir = fileLoader.getBaseDir();
		if (!baseDir.endsWith("/")) {
			baseDir += "/";
		}

		return super.open(baseDir);
	}
	
	public boolean loadFile(String file) {
		return fileLoader.loadFile(file);
	}

}

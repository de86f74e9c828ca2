/*
 * Serves a book's resources from a plain folder on local storage. open records the folder with a
 * trailing slash, and each request appends a relative path to it, so "/books/a" plus "img/x.png"
 * becomes "/books/a/img/x.png". Reading is done with a file stream for get and with the native
 * file-buffer call for fillImageBuffer.
 */
package com.bn.nook.reader.content;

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

    /**
     * Null until open and again after close; it always ends with "/" once opened.
     */
    private String mBaseDir;

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#close()
     */
    @Override
    public void close() {
        mBaseDir = null;
    }

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#fillImageBuffer(java.lang.String, byte[], byte[])
     */
    @Override
    public int[] fillImageBuffer(String path, byte[] buffer, byte[] key) {
        // The key is passed through to the native call. Before open, the path starts with "null",
        // because string concatenation turns a null base into that text.
        return EPUBContentLoader.fillImageBufferFromFile(mBaseDir+path, buffer, key);
    }

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#get(java.lang.String, byte[])
     */
    @Override
    public InputStream get(String path, byte[] key) throws IOException {
        // Returns null before open or after close.
        if(null == mBaseDir) {
            return null;
        }

    	// The key is ignored; files are read exactly as stored.
    	String dbgPath = mBaseDir+path;
        try {
        	File f = new File(dbgPath);
        	f.exists();
        	f.isFile();
        	f.canRead();
            return new FileInputStream(dbgPath);
        } catch (FileNotFoundException e) {
            // A missing or unreadable file gives null instead of an exception.
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#getNames()
     */
    @Override
    public List<String> getNames() {
        // Returns only the base folder, not the files inside it. Before open, the list holds a
        // single null.
        List<String> names = new ArrayList<String>();
        names.add(mBaseDir);
        return names;
    }

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#getReadingDirection()
     */
    @Override
    public Meta.ReadingDirection getReadingDirection() {
        return Meta.ReadingDirection.leftToRight;
    }

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#open(java.lang.String)
     */
    @Override
    public boolean open(String source) throws IOException {
        // The folder is not checked for existence, so open always succeeds.
        mBaseDir = source;
        if(!mBaseDir.endsWith("/")) {
            mBaseDir += "/";
        }
        return true;
    }
}

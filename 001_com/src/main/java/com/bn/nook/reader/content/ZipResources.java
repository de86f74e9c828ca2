/*
 * Serves the entries of a zip archive, as used for CBZ books. open opens the archive with
 * java.util.zip to build a sorted map of file entries, and it also opens the same path in the
 * native content loader. Content is read by get and fillImageBuffer through the native loader; the
 * map only supplies getNames. Both open and close hold the map's lock, and close shuts both the
 * archive and the native loader.
 */
package com.bn.nook.reader.content;

import com.bn.nook.afdrm.EPUBContentLoader;
import com.bn.nook.epub.Meta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResources implements IContentLoader {

    private ZipFile mZip;
    /**
     * A TreeMap, so getNames returns entry names in sorted order.
     */
    private Map<String, ZipEntry> mZipEntries;

    public ZipResources() {
        mZipEntries = new TreeMap<String, ZipEntry>();
    }

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#close()
     */
    @Override
    public void close() {
        if(null != mZip) {
            try {
                mZip.close();
                mZip = null;
            } catch (IOException e) {
            }
        }
        synchronized(mZipEntries) {
            mZipEntries.clear();
        }
        EPUBContentLoader.close();
    }

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#fillImageBuffer(java.lang.String, byte[], byte[])
     */
    @Override
    public int[] fillImageBuffer(String name, byte[] buffer, byte[] key) {
        int[] results = EPUBContentLoader.fillImageBuffer(name, buffer, key);
        return results;
    }
    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#get(java.lang.String, byte[])
     */
    @Override
    public InputStream get(String path, byte[] key) throws IOException {
        // The key is ignored, and null is always passed, so zip content is read without
        // decryption.
        byte[] data = EPUBContentLoader.get(path, null);
        if(data == null) {
            return null;
        }
        // A three-byte order mark is removed only when more data follows it. Data of exactly the
        // three mark bytes is returned unchanged.
        if( (data.length > 3)
            && (((int)data[0] & 0x00FF) == 239)      // skip the UTF-8 byte order mark
            && (((int)data[1] & 0x00FF) == 187)
            && (((int)data[2] & 0x00FF) == 191) )
        {
            return new ByteArrayInputStream(data, 3, data.length-3);
        } else {
            return new ByteArrayInputStream(data);
        }
    }
    /* (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#getNames()
     */
    @Override
    public List<String> getNames() {
        return new ArrayList<String>(mZipEntries.keySet());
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
        // Reopening closes any archive already open, so an open loader can be pointed at a new
        // file.
        synchronized (mZipEntries) {
            if (mZip != null) {
                mZip.close();
            }
            mZip = new ZipFile(source);
            loadEntries();
        }
        // A zip that java.util.zip opens still fails here if the native loader does not return 0.
        // The entry map stays filled in that case.
        return (EPUBContentLoader.open(source) == 0);
    }

    /**
     * Rebuilds the entry map from the open zip file.
     */
    private void loadEntries() {
        // Cleared first so that entries from an earlier archive don't remain.
        mZipEntries.clear();
        Enumeration<? extends ZipEntry> enu = mZip.entries();
        while (enu.hasMoreElements()) {
            ZipEntry entry = enu.nextElement();
            if (entry.isDirectory()) {
                continue; // skip directories, files only
            }
            mZipEntries.put(entry.getName(), entry);
        }
    }

}

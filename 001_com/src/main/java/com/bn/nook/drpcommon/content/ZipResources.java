/*
 * Gives a zipped EPUB's sorted list of file entries and its content to readers. open lists the
 * archive's non-directory entries through java.util.zip, then opens the same path with
 * EPUBContentLoader, which supplies the bytes for get and fillImageBuffer. close releases both.
 * The entry map's own lock guards the rebuild in open and the clear in close.
 */
package com.bn.nook.drpcommon.content;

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

/**
 * Implementation of the IContentLoader interface for accessing zipped EPUB files.
 */
public class ZipResources implements IContentLoader {

    /**
     * Keyed by entry name. The TreeMap keeps names in sorted order, so getNames returns them
     * sorted.
     */
    private Map<String, ZipEntry> mZipEntries = new TreeMap<String, ZipEntry>();
    private ZipFile mZip;

    @Override
    public void close() {
        if (mZip != null) {
            try {
                mZip.close();
                mZip = null;
            } catch (IOException e) {
            }
        }
        synchronized (mZipEntries) {
            mZipEntries.clear();
        }
        EPUBContentLoader.close();
    }

    @Override
    public int[] fillImageBuffer(String id, byte[] imageBuffer, byte[] uncompressBuffer) {
        return EPUBContentLoader.fillImageBuffer(id, imageBuffer, uncompressBuffer);
    }

    @Override
    public InputStream get(String id, byte[] buffer) throws IOException {
        byte[] fileData = EPUBContentLoader.get(id, null);
        if (fileData == null) {
            return null;
        } else {
            // skip a UTF-8 byte order mark
            if (fileData.length > 3 && (fileData[0] & 0xff) == 0xef && (fileData[1] & 0xff) == 0xbb && (fileData[2] & 0xff) == 0xbf) {
                // The stream starts at offset 3 to drop the marker. Data of three bytes or fewer
                // is returned whole, even if it begins with the marker.
                return new ByteArrayInputStream(fileData, 3, fileData.length - 3);
            }
            return new ByteArrayInputStream(fileData);
        }
    }

    @Override
    public List<String> getNames() {
        return new ArrayList<String>(mZipEntries.keySet());
    }

    @Override
    public Meta.ReadingDirection getReadingDirection() {
        // Always left to right, whatever the package contains.
        return Meta.ReadingDirection.leftToRight;
    }

    @Override
    public int open(String fileName) throws IOException {
        // Any earlier archive is closed and the entry map is rebuilt under the map's lock, so
        // close cannot clear it while it loads.
        synchronized (mZipEntries) {
            if (mZip != null) {
                mZip.close();
            }
            mZip = new ZipFile(fileName);
            loadEntries();
        }

        return EPUBContentLoader.open(fileName);
    }

    private void loadEntries() {
        mZipEntries.clear();

        Enumeration<? extends ZipEntry> entries = mZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry current = entries.nextElement();
            // Directory entries are skipped, so getNames lists only files.
            if (!current.isDirectory()) {
                mZipEntries.put(current.getName(), current);
            }
        }
    }
}

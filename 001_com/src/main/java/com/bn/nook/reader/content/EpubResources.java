package com.bn.nook.reader.content;

import com.bn.nook.afdrm.EPUBContentLoader;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.epub.EPUBFile;
import com.bn.nook.epub.Meta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads and decrypts entries through the static EPUBContentLoader; mZip is used for metadata such
 * as reading direction.
 */
public class EpubResources implements IContentLoader {

private static final String TAG = "EpubResources";
    
    /**
     * Reference to the Epub that was passed into the constructor
     */
    private EPUBFile mZip;
    
    /**
     * Constructor. Stores an Epub reference for later use.
     * 
     * @param zip The Epub object.
     */
    public EpubResources(EPUBFile zip) {
        mZip = zip;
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
                // mZip is cleared only if its close succeeds; EPUBContentLoader is closed either
                // way.
                mZip = null;
            } catch (IOException ex) {
                Log.e(TAG, " [DRP]        " + ex.getLocalizedMessage());
            }
        }
        EPUBContentLoader.close();
    }

    /**
     * Fills a given buffer with content decrypted using a given key.
     * 
     * @param relativePath The relative path of the resource.
     * @param buffer The buffer to fill.
     * @param key The key to use for decryption.
     * @return An array of two ints with one indicating decryption status, and the other indicating
     *         the length of the string.
     */
    @Override
    public int[] fillImageBuffer(String relativePath, byte[] buffer, byte[] key) { 
        int[] results = EPUBContentLoader.fillImageBuffer(relativePath, buffer, key);
        return results;
    }

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#get(java.lang.String, byte[])
     */
    @Override
    public InputStream get(String path, byte[] key) throws IOException {
        byte[] data = EPUBContentLoader.get(path, key);
        if(data == null) {
            return null;
        }
        // 239, 187, 191 are the UTF-8 mark EF BB BF. The length must exceed 3, so data of exactly
        // the three mark bytes is returned unchanged.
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
     * @see com.bn.nook.reader.content.IContentLoader#getReadingDirection()
     */
    @Override
    public Meta.ReadingDirection getReadingDirection() {
        String retValue = "";
        try {
            // On an IO error the initial retValue is passed to fromString.
            retValue = mZip.getReadingDirection();
        }
        catch(IOException exception) {
            Log.e(TAG, " [DRP]        [ioexception when getting reading direction] " + exception.getMessage());
        }
        return Meta.ReadingDirection.fromString(retValue);
    }

    /*
     * (non-Javadoc)
     * @see com.bn.nook.reader.content.IContentLoader#open(java.lang.String)
     */
    @Override
    public boolean open(String source) throws IOException {
        // ContentReader passes an existing EPUBFile, so a new one is created here only when the
        // constructor got null.
        if(null == mZip) {
            mZip = new EPUBFile(source);
        }
        // The native open returns 0 on success.
        return (EPUBContentLoader.open(source) == 0);
    }

	@Override
	public List<String> getNames() {
		return null;
	}
}

/*
 * Opens one book source at a time for the whole reader and routes every resource request to the
 * loader chosen for it. open picks a loader from the path and the MIME type: zip-based CBZ, plain
 * or DRM-encrypted EPUB, a remote "http" source, or a local folder. For an encrypted EPUB, open
 * also obtains the decrypted content key. get, fillImageBuffer and getNames answer only after an
 * open has succeeded and kept mFileName set. These methods pass the key only when the source is
 * locked. Any failed open clears mFileName, so later requests return null until a successful open.
 */
package com.bn.nook.reader.content;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.epub.ActivationInfo;
import com.bn.nook.epub.EPUBFile;
import com.bn.nook.epub.License;
import com.bn.nook.epub.Meta;
import com.bn.nook.reader.activities.ReaderActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ContentReader {
    private static String TAG = ContentReader.class.getSimpleName();
    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private static ContentReader sContentReader = new ContentReader();

    private IContentLoader mContentLoader = null;
    private String mFileName = null;

    /**
     * Set only for encrypted EPUBs. It decides whether mDecryptedKeyBytes is passed to the loader.
     */
    private boolean mIsLocked = false;
    private byte[] mDecryptedKeyBytes = null;

    public static ContentReader getInstance() {
        return sContentReader;
    }

    private ContentReader() {
        //
    }

    /**
     * 
     * @param p path to resource inside the source
     * @return InputStream on the resource or null if not found
     * @throws IOException can only be thrown by an ePubContentReader
     */
    public InputStream get(String p) throws IOException {
        // Both checks are needed because a failed open clears mFileName but can leave a loader in
        // place.
        if(null != mContentLoader && null != mFileName) {
            if(mIsLocked) {
                return mContentLoader.get(p, mDecryptedKeyBytes);
            } else {
                return mContentLoader.get(p, null);
            }
        }
        return null;
    }
    /**
     * Like get(), passes the decrypted key to mContentLoader.fillImageBuffer if mIsLocked == true,
     * and a null 'key' otherwise.
     *  
     * @param p path to resource inside the source
     * @param buffer the byte buffer to store the decrypted data
     * @return array of two integers: # of bytes decrypted, status of decryption process (boolean.java::intval())
     */
    public int[] fillImageBuffer(String p, byte[] buffer) {
        if(null != mContentLoader && null != mFileName) {
            if(mIsLocked) {
                return mContentLoader.fillImageBuffer(p, buffer, this.mDecryptedKeyBytes);
            } else {
                return mContentLoader.fillImageBuffer(p, buffer, null);
            }
        }
        return null;
    }

    /**
     * @return enumerated names of all the resources inside the source
     */
    public List<String> getNames() {
        // Returns null when nothing is open. Loaders decide the contents; EPUB sources, for
        // example, return null here too.
        return (null != mContentLoader && null != mFileName) ? mContentLoader.getNames() : null;
    }

    /**
     * @return reading direction of the source, left to right if nothing is open
     */
    public Meta.ReadingDirection getReadingDirection() {
        if (null != mContentLoader) {
            return mContentLoader.getReadingDirection();
        } else {
            return Meta.ReadingDirection.leftToRight;
        }
    }

    /**
     * 
     * @param path
     * @return OpenResult.DECRYPTION_FAILED, .MISSING_LICENSE, .OPEN_FAILED, or .SUCCESS
     * @throws IOException
     */
    public OpenResult open(String path, String mimeType, ReaderActivity r) throws IOException {
        if (Constants.DBG) Log.i(TAG, " [DRP]        [ContentReader open] [fileName] " + path);
            
        // Reopening the same path returns SUCCESS at once, without checking the MIME type again or
        // rebuilding the loader.
        if (null != mFileName && mFileName.equals(path)) { return OpenResult.SUCCESS; }

        // The path is recorded before the work starts; each failure branch below sets it back to
        // null.
        mIsLocked = false;
        mDecryptedKeyBytes = null;
        mFileName = path;
        // The previous loader is always closed first, so a failed open leaves nothing usable from
        // the earlier book.
        if(null != mContentLoader) {
            mContentLoader.close();
            mContentLoader = null;
        }

            File aFile = new File(path);
            // A regular file is treated as an archive (CBZ or EPUB). Anything else, such as a
            // directory or a URL, is read as unzipped content.
            boolean fileExists = aFile.isFile();
            if (fileExists)
            {
                if (Constants.DBG)
                    Log.d(TAG, "  [DRP]       [open zip source] ");
                // Only the CBZ MIME type selects ZipResources; every other MIME type is parsed as
                // an EPUB.
                if(mimeType.equals(r.getCBZMIMEType())) {
                    mContentLoader = new ZipResources();
                } else {
                    EPUBFile o = null;
                    // The finally block clears the path when the EPUBFile constructor throws; the
                    // exception still propagates to the caller.
                    try {
                        o = new EPUBFile(path);
                    } finally {
                        if (null == o) {
                            mFileName = null;
                        }
                    }
                    if (!o.usesEncryption()) {
                        mContentLoader = new EpubResources(o);
                    } else {
                        // The source is marked locked before the license and key checks. On
                        // failure mFileName is cleared, so the lock flag has no effect.
                        mIsLocked = true;
                        License aDocumentLicense = o.getDocumentLicense();
                        boolean bRetval = false;
                        if (null == aDocumentLicense) {
                            if (Constants.DBG)
                                Log.e(TAG, " [DRP]        [Cloud Service : No license found in this encrypted DRP] ");
                            mFileName = null;
                            return OpenResult.MISSING_LICENSE;
                        }
                        ActivationInfo key = null;
                        byte[] fingerprint;
                        try {
                            fingerprint = r.getFingerprint();
                        } catch (NoSuchAlgorithmException e) {
                            mFileName = null;
                            return OpenResult.OPEN_FAILED;
                        }
                        // Decryption is tried first with activation info built from the device
                        // fingerprint and activation location. Only if that fails is the activity
                        // asked to unlock the content itself.
                        key = ActivationInfo.createActivationInfo(fingerprint, r.getActivationLocation());
                        if(key!=null){
                            bRetval = key.decryptEncryptionKey(aDocumentLicense);
                        }
                        if (!bRetval) {
                            bRetval = r.unlockContent(aDocumentLicense);
                        }
                        if (!bRetval) {
                            mFileName = null;
                            return OpenResult.DECRYPTION_FAILED;
                        }
                        // The key is read from the license only after decryption succeeded. get
                        // and fillImageBuffer pass it on from then on.
                        mDecryptedKeyBytes = aDocumentLicense.getDecryptedKeyBytes();
                        mContentLoader = new EpubResources(o);
                    }
                }
            }
            else
            {
                if (Constants.DBG)
                    Log.d(TAG, " [DRP]        [open unzipped source] ");
                // Paths starting with "http" are downloaded into a local cache by PDFileResources.
                // Other paths are read directly as a folder.
                if(path.startsWith("http")) {
                    mContentLoader = new PDFileResources();
                } else {
                    mContentLoader = new FileResources();
                }
            }

        if (null != mContentLoader) {
            boolean ok = false;
            try {
                // The finally block clears the path when the loader reports failure or throws; the
                // exception still reaches the caller.
                ok = mContentLoader.open(path);
            } finally {
                if(!ok) {
                    mFileName = null;
                }
            }

            return (ok ? OpenResult.SUCCESS : OpenResult.OPEN_FAILED);
        } else {
            mFileName = null;
            return OpenResult.OPEN_FAILED;
        }
    }

    public String getFileName() {
        return mFileName;
    }

    public enum OpenResult {
        DECRYPTION_FAILED,
        MISSING_LICENSE,
        OPEN_FAILED,
        SUCCESS,
    }
}

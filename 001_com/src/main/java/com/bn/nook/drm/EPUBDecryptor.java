/*
 * Binds Java to a native EPUB decryption library: the static initializer loads it once, when the
 * class is first initialized, and the private native methods resolve against it.
 */
package com.bn.nook.drm;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.SystemUtils;

public class EPUBDecryptor
{
    static
    {
        try
        {
            Log.v("EPUBDecryptor", "loading library");
            SystemUtils.loadLibrary("epubdecrypt");
            Log.v("EPUBDecryptor", "loaded library");
            System.out.println("Loaded native epub decryption library");
        }
        catch (Throwable th)
        {
            // A load failure is only printed, so the class still initializes, and the native
            // methods would then throw when called.
            System.err.println("Could not load native epub decryption library, details: " + th.getMessage());
        }
    }

    /**
     * open_ returns an int handle that the other archive calls take as fz_archive.
     */
    private static native int open_(String filename);
    private static native int close_(int fz_archive);
    private static native long getOffset_(int fz_archive, String entryname);
    private static native byte[] get_(int fz_archive, String entryname, byte[] key);
    private static native int openEntry_(int fz_archive, String entryname, byte[] key);
    private static native int closeEntry_(int fz_archive);
    private static native int readEntry_(int fz_archive, byte[] buffer, int offset, int length);
    private static native int noSuchFunction();
}

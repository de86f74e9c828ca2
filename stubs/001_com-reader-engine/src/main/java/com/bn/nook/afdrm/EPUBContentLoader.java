package com.bn.nook.afdrm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the entry point of the native DRM content engine (AFDRM). No native library loads.
 * It opens one archive at a time and hands out its plain entries, and fills image buffers with a
 * plain entry's picture as RGB_565 pixels, halved until they fit. The engine's decryption is not
 * rebuilt: an entry asked for with a key is not given out. Its QA crash test has no native code to
 * crash.
 */
public final class EPUBContentLoader {
    /** The engine's error code for an archive that does not open, as the readers map it. */
    private static final int ERR_OPEN_FAILED = 503000;

    private static ZipFile sZip;

    private EPUBContentLoader() {
    }

    public static void nookQACrashTest() {
    }

    /** There is no native library to load. */
    public static void loadLibrary() {
    }

    /** The version of this stand-in engine. */
    public static String getAfdrmVersion() {
        return "stand-in";
    }

    public static synchronized int open(String fileName) {
        close();
        try {
            sZip = new ZipFile(fileName);
            return 0;
        } catch (IOException e) {
            return ERR_OPEN_FAILED;
        }
    }

    public static synchronized void close() {
        if (sZip != null) {
            try {
                sZip.close();
            } catch (IOException ignored) {
            }
            sZip = null;
        }
    }

    /** The bytes of a plain entry of the open archive, or null. */
    public static synchronized byte[] get(String entryName, byte[] key) {
        if (sZip == null || key != null) {
            return null;
        }
        ZipEntry entry = sZip.getEntry(entryName);
        if (entry == null) {
            return null;
        }
        try (InputStream in = sZip.getInputStream(entry)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Fills the buffer with the entry's picture; returns {width, height}, or null. */
    public static int[] fillImageBuffer(String entryName, byte[] buffer, byte[] key) {
        return fill(get(entryName, key), buffer);
    }

    public static int[] fillImageBufferFromFile(String path, byte[] buffer, byte[] key) {
        if (key != null || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            return fill(readAll(in), buffer);
        } catch (IOException e) {
            return null;
        }
    }

    private static int[] fill(byte[] data, byte[] buffer) {
        if (data == null || buffer == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        while ((long) (bounds.outWidth / options.inSampleSize) * (bounds.outHeight / options.inSampleSize) * 2 > buffer.length) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            Bitmap converted = bitmap.copy(Bitmap.Config.RGB_565, false);
            bitmap.recycle();
            bitmap = converted;
        }
        if (bitmap.getByteCount() > buffer.length) {
            return null;
        }
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(buffer));
        int[] size = {bitmap.getWidth(), bitmap.getHeight()};
        bitmap.recycle();
        return size;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}

package encoding;

import android.util.Base64;

/**
 * Turns a cc-hash, as the cloud sends it and the device keeps it (Base64 text), into the bytes
 * that unlock a book's license key.
 */
public final class CcHashEncoder {

    private CcHashEncoder() {
    }

    /**
     * @throws IllegalArgumentException when the hash is no Base64 text
     */
    public static byte[] encode(String ccHash) {
        return Base64.decode(ccHash.trim(), Base64.DEFAULT);
    }
}

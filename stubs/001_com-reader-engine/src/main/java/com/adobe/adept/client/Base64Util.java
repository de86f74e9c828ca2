// Stand-in for the Base64 helper of the reader engine's Java client library (ADEPT DRM).
package com.adobe.adept.client;

import java.util.Base64;

public final class Base64Util {

    private Base64Util() {
    }

    /** Decodes Base64 text; line breaks and other whitespace are skipped. */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text.trim());
    }
}

package com.bn.nook.afdrm;

/**
 * Stand-in for the entry point of the native DRM content engine (AFDRM). The engine is not
 * rebuilt and no native library loads, so its QA crash test has no native code to crash.
 */
public final class EPUBContentLoader {
    private EPUBContentLoader() {
    }

    public static void nookQACrashTest() {
    }
}

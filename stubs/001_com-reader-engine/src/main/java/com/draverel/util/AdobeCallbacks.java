// Stand-in for the native reader engine's JNI wrapper: the callback through which the engine reports errors.
package com.draverel.util;

/** Receives the errors that the engine meets while it opens or renders a document. */
public interface AdobeCallbacks {
    void onError(String error);
}

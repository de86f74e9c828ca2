package com.draverel.util;

/**
 * Listener that the reader hands to the engine through NativeReaderApi.setEventListener.
 */
public interface ReaderEventListener {
}

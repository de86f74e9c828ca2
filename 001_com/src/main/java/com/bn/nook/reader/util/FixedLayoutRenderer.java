package com.bn.nook.reader.util;

import app.provider.NativeReaderApi;

/**
 * Draws the pages of a fixed-layout book through the engine; ready once the engine has the book
 * open.
 */
public class FixedLayoutRenderer {
    private final NativeReaderApi engine;

    public FixedLayoutRenderer(NativeReaderApi engine) {
        this.engine = engine;
    }

    public boolean isReady() {
        return engine.isOpen();
    }

    public int getPageCount() {
        return engine.getNumPages();
    }
}

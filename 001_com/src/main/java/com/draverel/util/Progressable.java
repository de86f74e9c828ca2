package com.draverel.util;

/**
 * The reader's listener for the engine's progress, as the engine reports thumbnail progress.
 */
public interface Progressable extends AdobeThumbnailInterface {
}

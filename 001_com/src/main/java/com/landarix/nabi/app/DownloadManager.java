/*
 * Declares an empty final class with no fields or methods.
 */
package com.landarix.nabi.app;

public final class DownloadManager {
}

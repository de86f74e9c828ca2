package com.bn.protocol.library;

/**
 * The data that comes with a library sync notice. The library screen only tells whether there
 * is any: with none it runs a full sync, with some an incremental one.
 */
public final class SyncData {
}

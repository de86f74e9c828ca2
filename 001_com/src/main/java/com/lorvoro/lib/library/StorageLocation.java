package com.lorvoro.lib.library;

import java.io.File;

import storage.UrlFactory;

/**
 * Each root is read once, when the enum is initialised. The storage state is queried on every
 * call.
 */
public enum StorageLocation {
    BUILTIN(UrlFactory.getBuiltinRoot()) {
        @Override
        public String getStorageState() {
            return UrlFactory.getBuiltinState();
        }
    },
    REMOVABLE(UrlFactory.getRemovableRoot()) {
        @Override
        public String getStorageState() {
            return UrlFactory.getRemovableState();
        }
    };
    private final File root;

    StorageLocation(File root) {
        this.root = root;
    }

    public File getRoot() {
        return this.root;
    }

    /**
     * The current state of this location's volume, fetched fresh from UrlFactory.
     */
    public abstract String getStorageState();
}

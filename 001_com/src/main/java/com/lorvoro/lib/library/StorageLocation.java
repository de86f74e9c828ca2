/*
 * Names the two user storage volumes; each root directory is fixed once when the enum loads, while
 * its state is queried live.
 */
package com.lorvoro.lib.library;

import java.io.File;

import com.bn.nook.platform.PlatformIface;

public enum StorageLocation {
    BUILTIN(PlatformIface.getBuiltinUserStorageDirectory()) {
        @Override
        public String getStorageState() {
            return PlatformIface.getBuiltinUserStorageState();
        }
    },
    REMOVABLE(PlatformIface.getRemovableUserStorageDirectory()) {
        @Override
        public String getStorageState() {
            return PlatformIface.getRemovableUserStorageState();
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
     * Each constant reads its own volume's state from PlatformIface on every call.
     */
    public abstract String getStorageState();
}

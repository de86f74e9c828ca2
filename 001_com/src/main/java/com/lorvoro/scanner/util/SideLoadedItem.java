/*
 * Item for a file taken straight from a local path rather than from the library. It stores the
 * path plus format flags, a cover path and a package version set by callers. getEpubFile checks
 * the path on each call, which drives BookItem's URI and availability. Lending and sample checks
 * are forced off.
 */
package com.lorvoro.scanner.util;

import java.io.File;

public class SideLoadedItem extends BookItem {
    private static final long serialVersionUID = 1L;

    final String TAG = "SideLoadedItem";

    /**
     * Fixed at construction, since there is no setter. getEpubFile resolves it again on every
     * call.
     */
    String filePath = null;
    String localCoverImagePath = null; // For those without an embedded cover image
    boolean isPDF = false;
    boolean isACSM = false;
    boolean fixedLayout = false;
    String version = null;

    /**
     * With no id given, -1 is used.
     */
    public SideLoadedItem(String _filePath) {
        super(-1);
        filePath = _filePath;
    }

    public SideLoadedItem(String _filePath, long id) {
        super(id);
        filePath = _filePath;
    }

    @Override
    public int getType() {
        return TYPE_SIDE_LOADED_ITEM;
    }

    @Override
    public boolean isLendable() {
        return false;
    }

    /**
     * Always false, whatever value setIsSample stored in the base-class field.
     */
    @Override
    public Boolean isSample() {
        return false;
    }

    /**
     * Always false, whatever the inherited lendingState holds.
     */
    @Override
    public boolean isLent() {
        return false;
    }

    @Override
    public boolean isBorrowed() {
        return false;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the file only if the path is set and exists on disk at call time. Otherwise it
     * returns null, which makes isFileAvailable false.
     */
    @Override
    public File getEpubFile() {
        if (filePath != null) {
            File sideloadFile = new File(filePath);
            if (sideloadFile.exists()) {
                return sideloadFile;
            }
        }
        return null;
    }

    public void setLocalCoverImagePath(String _localCoverImagePath) {
        localCoverImagePath = _localCoverImagePath;
    }

    public String getLocalCoverImagePath() {
        return localCoverImagePath;
    }

    public void setIsPDF(boolean pdf) {
        isPDF = pdf;
    }

    public boolean isPDF() {
        return isPDF;
    }

    /**
     * An ACSM file is the ticket from which the DRM engine fulfils the book.
     */
    public void setIsACSM(boolean acsm) {
        isACSM = acsm;
    }

    public boolean isACSM() {
        return isACSM;
    }

    public void setFixedLayout(boolean fixed) {
        fixedLayout = fixed;
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    /**
     * The version that the book's package declares, or null.
     */
    public void setVersion(String _version) {
        version = _version;
    }

    public String getVersion() {
        return version;
    }
}

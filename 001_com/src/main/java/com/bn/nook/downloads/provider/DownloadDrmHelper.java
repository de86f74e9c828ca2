package com.bn.nook.downloads.provider;

/** Which downloads come as OMA DRM messages that are converted while they are written. */
class DownloadDrmHelper {
    static final String MIMETYPE_DRM_MESSAGE = "application/vnd.oma.drm.message";

    private DownloadDrmHelper() {
    }

    static boolean isDrmConvertNeeded(String mimetype) {
        return MIMETYPE_DRM_MESSAGE.equals(mimetype);
    }
}

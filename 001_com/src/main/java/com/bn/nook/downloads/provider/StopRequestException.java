package com.bn.nook.downloads.provider;

/**
 * Ends a download with a final status (an HTTP status or one of the download statuses of
 * {@link Constants}); destPath names the file or folder that the failure concerns, when known.
 */
class StopRequestException extends Exception {
    final int mFinalStatus;
    final String mDestPath;

    StopRequestException(int finalStatus, String message) {
        this(finalStatus, message, (String) null);
    }

    StopRequestException(int finalStatus, String message, Throwable cause) {
        super(message, cause);
        mFinalStatus = finalStatus;
        mDestPath = null;
    }

    StopRequestException(int finalStatus, String message, String destPath) {
        super(message);
        mFinalStatus = finalStatus;
        mDestPath = destPath;
    }
}

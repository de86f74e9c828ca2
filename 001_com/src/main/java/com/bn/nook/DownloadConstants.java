package com.bn.nook;

/**
 * A constants class for common use across different download activities.
 */
public class DownloadConstants {
    private static final String TAG = "DownloadConstants";
    /**
     * Resolves to "DownloadConstantsRetryPreferences", so renaming TAG also renames the
     * preferences file.
     */
    public static final String DOWNLOAD_RETRY_PREFERENCES_NAME = TAG + "RetryPreferences";
}

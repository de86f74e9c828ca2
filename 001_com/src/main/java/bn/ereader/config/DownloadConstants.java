/*
 * Download-related string keys, all under the com.bn.nook.download prefix and case-sensitive
 * (FAILED_EAN is uppercase, the rest lowercase), plus 498 as the file-system error code.
 */
package bn.ereader.config;

public class DownloadConstants {
    public static final String EXTRA_EAN = "com.bn.nook.download.ean";
    public static final String EXTRA_DOWNLOADED_EAN = "com.bn.nook.download.downloaded_ean";
    public static final String EXTRA_FAILED_EAN = "com.bn.nook.download.FAILED_EAN";
    public static final String EXTRA_FAILED_STATUS = "com.bn.nook.download.FAILED_STATUS";
    public static final String EXTRA_REQ_BASE_URL = "com.bn.nook.download.req_base_url";
    public static final int ERROR_FILE_SYSTEM_ERROR = 498;
}

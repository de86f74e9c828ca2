package bn.ereader.config;

/**
 * Constants shared across all cloud services.
 *
 */
public class CloudRequestSvcConstants {

    /**
     * Example: BNCLOUD_REQUEST_TIMEOUT_SECONDS of 30 times 1000 gives 30000 ms.
     */
    public static final int MSEC_IN_SEC = 1000;

    public interface Permissions
    {
        // Permission to receive cloud notifications
        public static final String RECEIVE_NOTIFICATION = "com.bn.cloud.RECEIVE_NOTIFICATION";
    }
}

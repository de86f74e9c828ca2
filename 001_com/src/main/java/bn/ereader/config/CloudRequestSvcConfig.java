package bn.ereader.config;

import bn.ereader.util.DebugLog;

/**
 * Contains system wide configuration constants for the BnCloudRequestService
 *
 */
public class CloudRequestSvcConfig {

    public static final String SVC_LOG_TAG = "BnCloudRequestSvc";
    public static final String MGR_LOG_TAG = "BnCloudReqMgr";

    public static final String TEST_LOG_TAG = "BnCloudReqSvcTest";

    // set to turn on all debugging at once
    public static final boolean DEBUG = DebugLog.DEBUG;

    // debug constants
    public static final boolean VRB = DEBUG;
    public static final boolean DBG = DEBUG;
    public static final boolean INF = DEBUG;
    /**
     * ERR follows DEBUG here, unlike AuthConfig.ERR, which is always true.
     */
    public static final boolean ERR = DEBUG;
    public static final boolean MGR = DEBUG;
    public static final boolean SVC = DEBUG;
    public static final boolean GPB = DEBUG;
    public static final boolean HTTP = DEBUG;
    
    public static final boolean NOTIF = DEBUG;

    /**
     * Kept off regardless of DEBUG, so turning on all debugging does not enable tracing.
     */
    public static final boolean TRACE = false;

    /**
     * On in every build, independent of DEBUG.
     */
    public static final boolean PRF = true;    // performance logging

    /**
     * APP_LOG_PATH is joined with no separator, so it must end in one for the file to sit inside
     * that folder.
     */
    public static final String TRACE_FILE_NAME = Constants.APP_LOG_PATH + "com.bn.cloud.svc";

    public static final String SVC_USER_AGENT_ID = "BnCloudReqSvc/0.1";

    // timeout used for cloud requests
    public static final int BNCLOUD_REQUEST_TIMEOUT_SECONDS = 30;

    // max number of times to attempt to re-establish a connection to the BN cloud server.
    public static final int MAX_REQUEST_EXE_ATTEMPTS = 3;

    // database schema versions
    public static final int ANNOTATIONS_DB_VERSION = 19;
    /**
     * Each database has its own version number; equal values here are not linked to each other.
     */
    public static final int BOOKMARKS_DB_VERSION = 19;
    public static final int CONFIGS_DB_VERSION = 8;
    public static final int DEVICE_CONTENT_DB_VERSION = 4;
    public static final int LAST_READING_POINT_DB_VERSION = 19;
    public static final int LIST_DB_VERSION = 19;
    public static final int PRODUCTS_DB_VERSION = 24;
    public static final int PROFILE_DB_VERSION = 19;
    public static final int SYNC_DATABASE_VERSION = 21;

    /**
     * Returns the callback socket name for the given id
     */
    public static final String streamCbSocketNameFor(long id)
    {
        // Example: id 42 gives "BnCloudReqSvcCb42"; a negative id keeps its minus sign, as in
        // "BnCloudReqSvcCb-5".
        return "BnCloudReqSvcCb" + id;
    }

    /**
     * Values that dictate how the system process and responds to HTTP requests
     *
     */
    public interface IHighPriorityRequests
    {
        // max number of concurrent connections we'll support for creating new requests.
        int MAX_CONCURRENT_REQUESTS = 3;

        // component "HttpClient" manage classes constants
        int MAX_HTTP_CONNECTIONS_PER_ROUTE = 3;
        /**
         * With the total equal to the per-route limit, a single route can hold the whole pool of
         * 3.
         */
        int MAX_HTTP_CONNECTIONS_TOT = 3;

        // http connection / socket timeouts
        int HTTP_CONNECTION_TIMEOUT_MSEC = 15000;

        /**
         * Fewer retries than the default (1 vs 3), paired with half its connect timeout (15000 vs
         * 30000 ms).
         */
        int MAX_HTTP_RETRIES = 1;
    }

    /**
     * Values for requests of default priority
     */
    public interface IDefaultPriorityRequests
    {
        // max number of concurrent connections we'll support for creating new requests
        int MAX_CONCURRENT_REQUESTS = 3;

        // component "HttpClient" manage classes constants
        int MAX_HTTP_CONNECTIONS_PER_ROUTE = 3;
        int MAX_HTTP_CONNECTIONS_TOT = 3;

        // http connection / socket timeouts
        int HTTP_CONNECTION_TIMEOUT_MSEC = 30000;

        int MAX_HTTP_RETRIES = 3;
    }

    /**
     * Constants to configure some network diagnostic options
     * 
     */
    public interface INetworkingDiagnostics
    {
        // Whether or not to perform a diagnostics of failed requests.
        boolean ENABLED = true;
    
        // Whether or not to perform an HTTP Ping test on failure of request
        boolean HTTP_PING = false;
    
        /** URL to use to run a sanity check that we are actually connected to the internet */
        public static final String HTTP_PING_URL = "http://www.ebookstore.example";
    
        /** Tag to use to filter output (show only these messages) */
        public static final String TAG = SVC_LOG_TAG + "-NetDiag";
    }
}

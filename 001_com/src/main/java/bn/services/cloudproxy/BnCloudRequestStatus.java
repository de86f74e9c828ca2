/*
 * Abstract result of a cloud request. Subclasses supply the command, error code, identifier and
 * request id, and this base turns them into an ok check and a log string. The integer constants
 * are the codes a status may carry: 0 means success, and negative bands group the causes.
 */
package bn.services.cloudproxy;

/**
 * Base class for all cloud request status types.
 */
public abstract class BnCloudRequestStatus {

    /**
     * The bands are: -1 to -3 for request outcomes, -100 to -132 for cloud, transport and
     * exception causes, -2xx for network, -3xx for service, -401 for registration, and -1000 for
     * unknown.
     */
    public static final int E_CLOUD = -100;
    public static final int E_TRANSPORT = -101;
    public static final int E_INVALID_RESPONSE_FORMAT = -3;
    public static final int E_REQUEST_CANCELLED = -2;
    public static final int E_REQUEST_TIMED_OUT = -1;
    public static final int E_UNKNOWN_SERVICE_EXCEPTION = -110;
    public static final int E_HTTP_RETRY_EXCEPTION = -111;
    public static final int E_MALFORMED_URL_EXCEPTION = -112;
    public static final int E_SOCKET_EXCEPTION = -113;
    public static final int E_UNKNOWN_HOST_EXCEPTION = -114;
    public static final int E_CLIENT_PROTOCOL_EXCEPTION = -115;
    public static final int E_CLOSED_CHANNEL_EXCEPTION = -116;
    public static final int E_NO_HTTP_RESPONSE_EXCEPTION = -117;
    public static final int E_PROTOCOL_EXCEPTION = -118;
    public static final int E_CONNECTION_CLOSED_EXCEPTION = -119;
    public static final int E_MALFORMED_CHUNK_EXCEPTION = -120;
    public static final int E_GENERIC_IO_EXCEPTION = -121;
    public static final int E_INTERRUPTED_EXCEPTION = -130;
    public static final int E_CONNECT_TIMEOUT_EXCEPTION = -131;
    public static final int E_SOCKET_TIMEOUT_EXCEPTION = -132;

    /**
     * BnCloudRequestSvc.executeImpl also returns -1000 when it rejects a request for lack of
     * resources.
     */
    public static final int E_UNKNOWN_ERROR = -1000;

    /**
     * Cloud Request Success - error code.
     */
    public static final int E_OK = 0;

    /**
     * Cloud Request Cloud Authentication - error codes.
     */
    public static final int E_REGISTRATION = -401;

    /**
     * Cloud Request Service Operational - error codes.
     */
    public static final int E_SERVICE = -301;
    public static final int E_OBTAINING_RESPONSE = -302;
    public static final int E_CLIENT_PROCESS_EXITED = -303;

    /**
     * Cloud Request Communication Channel - network failures error codes.
     */
    public static final int E_NETWORK = -201;
    public static final int E_AIRPLANE_MODE = -202;
    public static final int E_CONNECTIVITY_DISABLED = -203;
    public static final int E_CONNECTIVITY_UNAVAILABLE = -204;

    public abstract String command();

    public abstract int errorCode();

    public abstract String identifier();

    /**
     * This compares only against E_OK, so any nonzero code, positive or negative, counts as not
     * ok.
     */
    public boolean isOk() {
        return errorCode() == E_OK;
    }

    public abstract long requestId();

    @Override
    public String toString() {

        String identifier = identifier();

        // A missing identifier is printed as the word null rather than failing.
        if (identifier == null)
            identifier = "null";

        // For example, request id 42 with error -1 and a null identifier gives
        // "BnCloudRequestStatus[42]{err= -1} {iden= null}".
        return "BnCloudRequestStatus[" + requestId() + "]" + "{err= "
                + errorCode() + "} " + "{iden= " + identifier + "}";
    }
}

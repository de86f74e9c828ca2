package com.bn.cloud;

/**
 * The outcome of one cloud request. Zero is success; negative codes are local or transport
 * failures, and -100 a cloud error whose details travel in the error payload.
 */
public abstract class BnCloudRequestStatus {
    public static final int E_OK = 0;
    public static final int E_REQUEST_TIMED_OUT = -1;
    public static final int E_REQUEST_CANCELLED = -2;
    public static final int E_INVALID_RESPONSE_FORMAT = -3;
    public static final int E_CLOUD = -100;
    public static final int E_TRANSPORT = -101;
    public static final int E_NETWORK = -201;
    public static final int E_SERVICE = -301;
    public static final int E_REGISTRATION = -401;
    public static final int E_UNKNOWN_ERROR = -1000;

    public abstract String command();

    public abstract int errorCode();

    public abstract String identifier();

    public abstract long requestId();

    public boolean isOk() {
        return errorCode() == E_OK;
    }

    @Override
    public String toString() {
        return "BnCloudRequestStatus[id= " + requestId() + " command= " + command() + " errorCode= " + errorCode()
                + " identifier= " + identifier() + "]";
    }
}

package com.bn.cloud;

/**
 * A status made on this side, with no reply from the service, such as for a disconnection.
 */
class LocalRequestStatus extends RequestStatus {
    private final int m_errorCode;

    LocalRequestStatus(RequestArgs args, int errorCode) {
        super(args);
        m_errorCode = errorCode;
    }

    LocalRequestStatus(String command, int errorCode) {
        this(commandOnly(command), errorCode);
    }

    @Override
    public int errorCode() {
        return m_errorCode;
    }

    @Override
    public long requestId() {
        return BnCloudRequestSvcManager.INVALID_REQUEST_ID;
    }
}

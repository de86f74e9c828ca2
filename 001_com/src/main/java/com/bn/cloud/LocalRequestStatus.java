package com.bn.cloud;

/**
 * A status made on this side, with no reply from the service, such as for a disconnection.
 */
class LocalRequestStatus extends BnCloudRequestStatus {
    private final String m_command;
    private final int m_errorCode;

    LocalRequestStatus(String command, int errorCode) {
        m_command = command;
        m_errorCode = errorCode;
    }

    @Override
    public String command() {
        return m_command;
    }

    @Override
    public int errorCode() {
        return m_errorCode;
    }

    @Override
    public String identifier() {
        return null;
    }

    @Override
    public long requestId() {
        return BnCloudRequestSvcManager.INVALID_REQUEST_ID;
    }
}

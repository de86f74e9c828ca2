package com.bn.cloud;

/**
 * Receives the outcome of one cloud request: its status, the response payload and the error
 * payload, either of which may be null.
 */
public interface IBnCloudCallbackHandler {
    void handle(BnCloudRequestStatus status, byte[] payload, byte[] error);
}

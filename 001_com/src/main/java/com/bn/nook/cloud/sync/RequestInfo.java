package com.bn.nook.cloud.sync;

/**
 * What the sync manager knows of a request it sent, kept under the request's id string until the
 * response is handled: its type ("syncRequest", "getRPRequest", ...), the data the response needs,
 * and the modification time of the item that the request is about.
 */
public class RequestInfo {
    public final String requestType;
    public final Object data;
    public long modTime;

    public RequestInfo(String requestType, Object data) {
        this.requestType = requestType;
        this.data = data;
    }
}

/*
 * Wraps the service's status parcel, answering the error code, request id and identifier from it,
 * while the command still comes from the request's arguments.
 */
package com.bn.cloud;

/**
 * The status that the request service sent for a request.
 */
class ServiceRequestStatus extends RequestStatus {
    private final RequestStatusParcel m_parcel;

    ServiceRequestStatus(RequestArgs args, RequestStatusParcel parcel) {
        super(args);
        m_parcel = parcel;
    }

    @Override
    public int errorCode() {
        return m_parcel.errorCode;
    }

    @Override
    public String identifier() {
        return m_parcel.identifier;
    }

    @Override
    public long requestId() {
        return m_parcel.id;
    }
}

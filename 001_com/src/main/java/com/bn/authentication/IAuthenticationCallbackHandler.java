package com.bn.authentication;

/**
 * Receives the outcome of an asynchronous AuthenticationManager request.
 */
public interface IAuthenticationCallbackHandler {
    void handle(AuthenticationRequestStatus status);
}

/*
 * Receives the outcome of an OAuth-style login: a provider tag with a bearer token, or an error
 * with a message.
 */
package com.lorvoro.app.oauth;

public interface OAuthCallback {
    void onSuccess(String provider, String bearerToken);
    void onError(String provider, String error, Exception e);
}

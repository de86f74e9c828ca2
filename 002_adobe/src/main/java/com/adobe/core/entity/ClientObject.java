package com.adobe.core.entity;

/**
 * The answer to app/setClient: the token that the server gave this client.
 */
public class ClientObject {
    private String clientToken;

    public String getClientToken() {
        return clientToken;
    }
}

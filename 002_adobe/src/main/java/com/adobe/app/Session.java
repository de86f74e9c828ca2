package com.adobe.app;

/**
 * A signed-in user's session: the user's id, the access token and how the user signed in.
 */
public class Session {
    private final String id;
    private final String accessToken;
    private final LoginType type;

    public Session(String id, String accessToken, LoginType type) {
        this.id = id;
        this.accessToken = accessToken;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public LoginType getType() {
        return type;
    }
}

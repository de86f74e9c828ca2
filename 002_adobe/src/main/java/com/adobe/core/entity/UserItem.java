package com.adobe.core.entity;

import com.adobe.core.webapis.Utils;

/**
 * A user as the web API describes one: in the live feed, on comments and as the signed-in user.
 */
public class UserItem {
    private String id;
    private String name;
    private String email;
    private String avatarURL;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    @Override
    public String toString() {
        return Utils.toJsonString(this);
    }
}

/*
 * Holds a single client user id string, set and read through one setter and getter.
 */
package com.adobe.core.entity;

public class ClientUserItem {
    private String clientUserID;

    public String getClientUserID() {
        return clientUserID;
    }

    public void setClientUserID(String clientUserID) {
        this.clientUserID = clientUserID;
    }


}

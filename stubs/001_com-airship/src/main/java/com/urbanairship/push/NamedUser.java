// Stand-in for the Airship SDK's named user (com.urbanairship.push.NamedUser). No Airship service is
// reachable here: it keeps the id that the app associates with the channel.
package com.urbanairship.push;

public class NamedUser {
    private String mId;

    /** Associates the channel with the id; null disassociates it. */
    public synchronized void setId(String id) {
        mId = id;
    }
}

// Stand-in for the Airship SDK's legacy in-app message (com.urbanairship.iam.LegacyInAppMessage):
// an in-app message that arrived inside a push.
package com.urbanairship.iam;

public class LegacyInAppMessage {
    private final String mId;
    private final String mAlert;

    public LegacyInAppMessage(String id, String alert) {
        mId = id;
        mAlert = alert;
    }
}

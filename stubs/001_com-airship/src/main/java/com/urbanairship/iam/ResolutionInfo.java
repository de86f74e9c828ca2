// Stand-in for the Airship SDK's resolution info (com.urbanairship.iam.ResolutionInfo): how a shown
// in-app message ended.
package com.urbanairship.iam;

public class ResolutionInfo {
    public static final String TYPE_USER_DISMISSED = "user_dismissed";

    private final String mType;

    private ResolutionInfo(String type) {
        mType = type;
    }

    public static ResolutionInfo dismissed() {
        return new ResolutionInfo(TYPE_USER_DISMISSED);
    }
}

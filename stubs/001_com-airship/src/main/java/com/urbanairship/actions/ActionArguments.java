// Stand-in for the Airship SDK's action arguments (com.urbanairship.actions.ActionArguments): the
// value an action runs with and where it came from (metadata, such as the push that carried it).
package com.urbanairship.actions;

import android.os.Bundle;

public class ActionArguments {
    private final ActionValue mValue;
    private final Bundle mMetadata;

    public ActionArguments(ActionValue value, Bundle metadata) {
        mValue = value;
        mMetadata = metadata != null ? metadata : new Bundle();
    }

    public ActionValue getValue() {
        return mValue;
    }

    public Bundle getMetadata() {
        return mMetadata;
    }
}

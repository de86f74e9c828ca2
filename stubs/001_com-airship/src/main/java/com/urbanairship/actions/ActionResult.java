// Stand-in for the Airship SDK's action result (com.urbanairship.actions.ActionResult).
package com.urbanairship.actions;

public class ActionResult {
    private final ActionValue mValue;

    private ActionResult(ActionValue value) {
        mValue = value;
    }

    /** The result of an action that gives back no value. */
    public static ActionResult newEmptyResult() {
        return new ActionResult(null);
    }

    public ActionValue getValue() {
        return mValue;
    }
}

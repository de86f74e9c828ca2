// Stand-in for the Airship SDK's action result (com.urbanairship.actions.ActionResult).
package com.urbanairship.actions;

public class ActionResult {
    private ActionResult() {
    }

    /** The result of an action that gives back no value. */
    public static ActionResult newEmptyResult() {
        return new ActionResult();
    }
}

// Stand-in for the Airship SDK's action type (com.urbanairship.actions.Action): something a push or
// a message runs by name, with a value.
package com.urbanairship.actions;

public abstract class Action {
    public abstract ActionResult perform(ActionArguments arguments);
}

// Stand-in for the Airship SDK's action registry (com.urbanairship.actions.ActionRegistry): the
// actions that pushes and messages name, with the deep link action under its long and its short name.
package com.urbanairship.actions;

import java.util.HashMap;
import java.util.Map;

public class ActionRegistry {
    private final Map<String, Entry> mEntries = new HashMap<>();

    public ActionRegistry() {
        mEntries.put("deep_link_action", new Entry(new DeepLinkAction()));
        mEntries.put("^d", new Entry(new DeepLinkAction()));
    }

    /** The entry registered under name, or null when there is none. */
    public Entry getEntry(String name) {
        return mEntries.get(name);
    }

    /**
     * Runs the action registered under name; an unknown name runs nothing and gives null.
     */
    public ActionResult run(String name, ActionArguments arguments) {
        Entry entry = mEntries.get(name);
        return entry != null ? entry.getDefaultAction().perform(arguments) : null;
    }

    public static class Entry {
        private Action mDefaultAction;

        Entry(Action action) {
            mDefaultAction = action;
        }

        public Action getDefaultAction() {
            return mDefaultAction;
        }

        public void setDefaultAction(Action action) {
            mDefaultAction = action;
        }
    }
}

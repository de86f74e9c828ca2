// Stand-in for the Airship SDK's tag editor (com.urbanairship.push.TagEditor): collects the tags to
// remove and removes them from the channel's tags together.
package com.urbanairship.push;

import java.util.LinkedHashSet;
import java.util.Set;

public class TagEditor {
    private final PushManager mPushManager;
    private final Set<String> mRemove = new LinkedHashSet<>();

    TagEditor(PushManager pushManager) {
        mPushManager = pushManager;
    }

    public TagEditor removeTag(String tag) {
        mRemove.add(tag);
        return this;
    }

    public void apply() {
        mPushManager.removeTags(mRemove);
    }
}

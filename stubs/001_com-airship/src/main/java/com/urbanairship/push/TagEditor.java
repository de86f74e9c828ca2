// Stand-in for the Airship SDK's tag editor (com.urbanairship.push.TagEditor): collects tag changes
// and applies them to the channel's tags together.
package com.urbanairship.push;

import java.util.LinkedHashSet;
import java.util.Set;

public class TagEditor {
    private final PushManager mPushManager;
    private final Set<String> mAdd = new LinkedHashSet<>();
    private final Set<String> mRemove = new LinkedHashSet<>();

    TagEditor(PushManager pushManager) {
        mPushManager = pushManager;
    }

    public TagEditor addTag(String tag) {
        mRemove.remove(tag);
        mAdd.add(tag);
        return this;
    }

    public TagEditor removeTag(String tag) {
        mAdd.remove(tag);
        mRemove.add(tag);
        return this;
    }

    public void apply() {
        mPushManager.applyTagChanges(mAdd, mRemove);
    }
}

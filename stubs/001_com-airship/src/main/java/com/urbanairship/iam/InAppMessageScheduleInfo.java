// Stand-in for the Airship SDK's in-app message schedule (com.urbanairship.iam.InAppMessageScheduleInfo):
// a message and the triggers that show it.
package com.urbanairship.iam;

import com.urbanairship.automation.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InAppMessageScheduleInfo {
    private final InAppMessage mMessage;
    private final List<Trigger> mTriggers;

    private InAppMessageScheduleInfo(Builder builder) {
        mMessage = builder.mMessage;
        mTriggers = Collections.unmodifiableList(new ArrayList<>(builder.mTriggers));
    }

    public InAppMessage getInAppMessage() {
        return mMessage;
    }

    public List<Trigger> getTriggers() {
        return mTriggers;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private InAppMessage mMessage;
        private final List<Trigger> mTriggers = new ArrayList<>();

        public Builder setMessage(InAppMessage message) {
            mMessage = message;
            return this;
        }

        /** Replaces the triggers. */
        public Builder setTriggers(List<Trigger> triggers) {
            mTriggers.clear();
            mTriggers.addAll(triggers);
            return this;
        }

        /**
         * Builds without any checks, unlike Airship, which throws on a missing message or no
         * triggers; here a schedule without triggers is never shown.
         */
        public InAppMessageScheduleInfo build() {
            return new InAppMessageScheduleInfo(this);
        }
    }
}

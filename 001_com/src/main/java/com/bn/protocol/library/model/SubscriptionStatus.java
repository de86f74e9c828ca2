package com.bn.protocol.library.model;

/** The state of a library item's subscription; the library shows the subtitle of an active one. */
public enum SubscriptionStatus {
    ACTIVE_STATUS
}

package com.bn.protocol.sync;

import com.bn.gpb.sync.SyncGPB;

/**
 * What started a sync, as the older cloud service names it. The values are those of the
 * protocol's SyncType, which the sync receivers compare; a sync that a server notification
 * starts has the next free value.
 */
public enum SyncType {
    USER_INITIATED(SyncGPB.SyncType.USER_INITIATED_VALUE),
    READER_INITIATED(SyncGPB.SyncType.READER_INITIATED_VALUE),
    SCHEDULED(SyncGPB.SyncType.SCHEDULED_VALUE),
    APP_INITIATED(SyncGPB.SyncType.APP_INITIATED_VALUE),
    SERVER_INITIATED(SyncGPB.SyncType.INITIAL_VALUE + 1);

    private final int value;

    SyncType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

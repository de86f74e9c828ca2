package com.bn.protocol.sync;

import com.bn.gpb.sync.SyncGPB.SyncCategoryType;

/**
 * The sync categories as the older cloud service names them. A value is the number of the
 * protocol's SyncCategoryType, which indexes the sync engine's category arrays.
 */
public enum SyncCategory {
    BOOKMARK(SyncCategoryType.BOOKMARK_VALUE),
    LIBRARYOBJECT(SyncCategoryType.LIBRARYOBJECT_VALUE),
    ANNOTATION(SyncCategoryType.ANNOTATION_VALUE),
    READPOSITION(SyncCategoryType.READPOSITION_VALUE),
    USERPROFILES(SyncCategoryType.USERPROFILES_VALUE),
    ENTITLEMENT(SyncCategoryType.ENTITLEMENT_VALUE),
    DEVICECONTENT(SyncCategoryType.DEVICECONTENT_VALUE),
    LENDREQUEST(SyncCategoryType.LENDREQUEST_VALUE);

    private final int value;

    SyncCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The category of this value, or null when no category has it. */
    public static SyncCategory fromValue(int value) {
        for (SyncCategory category : values()) {
            if (category.value == value) {
                return category;
            }
        }
        return null;
    }
}

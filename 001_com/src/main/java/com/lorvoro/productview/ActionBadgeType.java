/*
 * Maps each badge tag from BadgeInfo to the drawable resource drawn for that action badge on the
 * cover. The from method looks a tag up in a static table that is filled once, when the enum class
 * loads.
 */
package com.lorvoro.productview;

import com.lorvoro.app.lib.R;

import java.util.HashMap;
import java.util.Map;

enum ActionBadgeType { // Action badges shown on the cover
    DOWNLOAD(R.drawable.ic_download),
    RECOMMENDED(R.drawable.bn_badge_resize_ic_recommend),
    SDCARD(R.drawable.ic_sdcard),
    STACK_COUNT(R.drawable.bn_badge_circle),
    ARCHIVED(R.drawable.ic_archived),
    CLEAR_DOWNLOAD(R.drawable.ic_clear_download);

    private int drawableResourceId;
    ActionBadgeType(int drawableResourceId) {
        this.drawableResourceId = drawableResourceId;
    }

    public int getDrawableResourceId() {
        return drawableResourceId;
    }

    /**
     * Each of the six constants is mapped from exactly one tag. A tag that was not put here, or a
     * null tag, makes from return null, so callers must handle null.
     */
    private static Map<BadgeInfo.Tag, ActionBadgeType> sTypeLookup = new HashMap<>();

    static {
        sTypeLookup.put(BadgeInfo.Tag.RECOMMENDED, RECOMMENDED);
        sTypeLookup.put(BadgeInfo.Tag.DOWNLOAD, DOWNLOAD);
        sTypeLookup.put(BadgeInfo.Tag.SDCARD, SDCARD);
        sTypeLookup.put(BadgeInfo.Tag.STACK_COUNT, STACK_COUNT);
        sTypeLookup.put(BadgeInfo.Tag.ARCHIVED, ARCHIVED);
        sTypeLookup.put(BadgeInfo.Tag.CLEAR_DOWNLOAD, CLEAR_DOWNLOAD);
    }

    /**
     * This is a plain map lookup with no fallback type, so there is no default badge.
     */
    public static ActionBadgeType from(BadgeInfo.Tag tag) {
        return sTypeLookup.get(tag);
    }
}

/*
 * Maps a BadgeInfo's ribbon tag to the ribbon's background colour, label string and text colour
 * resources. fromBadgeInfo takes the ribbon tag to show from BadgeInfo and resolves it through a
 * static table built when the enum loads. Callers then read the three resource ids. For a type
 * without a string resource, they can ask getDescription for text computed from the badge's
 * product.
 */
package com.lorvoro.productview;

import android.content.Context;

import com.lorvoro.app.lib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The types for the ribbon badge shown on the cover
 */
enum BadgeType {
    NEW(R.color.bbx_badge_new, R.string.badge_new, R.color.bbx_badge_text_color),
    SAMPLE(R.color.bbx_badge_sample, R.string.badge_sample, R.color.bbx_badge_text_color),
    TRY_IT(R.color.bbx_badge_default_color, R.string.badge_try_it, R.color.bbx_badge_text_color),
    READ_AND_PLAY(R.color.bbx_badge_default_color, R.string.badge_read_and_play, R.color.bbx_badge_text_color),
    READ_TO_ME(R.color.bbx_badge_default_color, R.string.badge_read_to_me, R.color.bbx_badge_text_color),
    LENT_TO_YOU(R.color.bbx_badge_default_color, R.string.badge_lent_to_you, R.color.bbx_badge_text_color),
    LENT(R.color.bbx_badge_default_color, R.string.badge_lent, R.color.bbx_badge_text_color),
    /**
     * A string id of -1 means no string resource, as with the two RENTED types below. Of these
     * three, only BORROWED gets text from getDescription.
     */
    BORROWED(R.color.bbx_badge_default_color, -1, R.color.bbx_badge_text_color),
    RETURNED(R.color.bbx_badge_default_color, R.string.badge_returned, R.color.bbx_badge_text_color),
    PREORDER(R.color.bbx_badge_preorder, R.string.badge_preorder, R.color.bbx_badge_text_color),
    EXPIRED(R.color.bbx_badge_default_color, R.string.badge_expired, R.color.bbx_badge_text_color),
    /**
     * This constant is reached from the IN_STORE tag, not from a tag of the same name.
     */
    READ_IN_STORE(R.color.bbx_badge_instore, R.string.badge_in_store, R.color.bbx_badge_text_color),
    RENTED_NOT_WATCHED(R.color.bbx_badge_default_color, -1, R.color.bbx_badge_text_color),
    RENTED_AND_STARTED(R.color.bbx_badge_default_color, -1, R.color.bbx_badge_text_color),
    UNSUPPORTED(R.color.bbx_badge_unsupported, R.string.badge_unsupported, R.color.bbx_badge_text_color),
    /**
     * PURCHASED is the only type that uses the secondary text colour.
     */
    PURCHASED(R.color.bbx_badge_purchased, R.string.badge_purchased, R.color.bbx_badge_text_color_secondary),
    ARCHIVED(R.color.bbx_badge_unsupported, R.string.badge_archived, R.color.bbx_badge_text_color);

    private int backgroundResourceId;
    private int stringResourceId;
    private int textColorResourceId;

    BadgeType(int backgroundResourceId, int stringResourceId, int textColorResourceId) {
        this.backgroundResourceId = backgroundResourceId;
        this.stringResourceId = stringResourceId;
        this.textColorResourceId = textColorResourceId;
    }

    public int getBackgroundResourceId() {
        return backgroundResourceId;
    }

    public int getStringResourceId() {
        return stringResourceId;
    }

    public int getTextColorResourceId() {
        return textColorResourceId;
    }

    /**
     * Eleven of the seventeen types are mapped here. TRY_IT, READ_AND_PLAY, READ_TO_ME, EXPIRED
     * and the two RENTED types are never returned by from.
     */
    private static Map<BadgeInfo.Tag, BadgeType> sTypeLookup = new HashMap<>();

    static {
        sTypeLookup.put(BadgeInfo.Tag.LENT_TO_YOU, LENT_TO_YOU);
        sTypeLookup.put(BadgeInfo.Tag.RETURNED, RETURNED);
        sTypeLookup.put(BadgeInfo.Tag.BORROWED, BORROWED);
        sTypeLookup.put(BadgeInfo.Tag.LENT, LENT);
        sTypeLookup.put(BadgeInfo.Tag.PREORDER, PREORDER);
        sTypeLookup.put(BadgeInfo.Tag.NEW, NEW);
        sTypeLookup.put(BadgeInfo.Tag.SAMPLE, SAMPLE);
        sTypeLookup.put(BadgeInfo.Tag.IN_STORE, READ_IN_STORE);
        sTypeLookup.put(BadgeInfo.Tag.PURCHASED, PURCHASED);
        sTypeLookup.put(BadgeInfo.Tag.UNSUPPORTED, UNSUPPORTED);
        sTypeLookup.put(BadgeInfo.Tag.ARCHIVED, ARCHIVED);

    }

    /**
     * Returns null for a null tag or a tag that is not in the table.
     */
    public static BadgeType from(BadgeInfo.Tag tag) {
        return sTypeLookup.get(tag);
    }

    /**
     * The ribbon badge of the badge info's ribbon tag.
     */
    public static BadgeType fromBadgeInfo(BadgeInfo badgeInfo) {
        // The result is null when the ribbon tag to show is null or unmapped. A null badgeInfo
        // throws NullPointerException.
        return from(badgeInfo.getRibbonTagToShow());
    }

    /**
     * The label of a type with no string: for BORROWED the days left on the loan, clamped at 0.
     * Null for any other type.
     */
    public String getDescription(Context context, BadgeInfo badgeInfo) {
        // The product check keeps BORROWED from throwing when no product is attached; in that case
        // it falls through to null.
        if (this == BORROWED && badgeInfo.getProduct() != null) {
            // Worked example: 5 remaining lend days gives "5", and -2 gives "0".
            return String.valueOf(Math.max(0, badgeInfo.getProduct().getRemainingLendDays()));
        }
        return null;
    }
}

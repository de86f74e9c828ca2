/*
 * One sync builds a SyncResult, calls addItem for each received item and then send once. The
 * counts are indexed by each category's protobuf enum number, and send turns them into one
 * broadcast with a true or false extra per group of categories.
 */
package com.bn.nook.cloud.sync;

import android.content.Context;
import android.content.Intent;

import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.nook.util.ActivityHelper;

/**
 * Counts the items that one sync brought for each category and, when the sync ends, tells the
 * library screens which kinds of data changed ("com.bn.nook.intent.action.synced.data").
 */
public class SyncResult {
    private final Context m_context;
    private final int[] m_itemCounts;
    private final boolean m_notify;

    public SyncResult(Context context, int categoryCount, boolean notify) {
        m_context = context;
        // categoryCount must exceed the largest category number passed to addItem, or addItem
        // throws ArrayIndexOutOfBoundsException.
        m_itemCounts = new int[categoryCount];
        m_notify = notify;
    }

    public void addItem(SyncCategoryType category) {
        m_itemCounts[category.getNumber()]++;
    }

    private int getItemCount(SyncCategoryType category) {
        return m_itemCounts[category.getNumber()];
    }

    private boolean changed(SyncCategoryType category) {
        return getItemCount(category) > 0;
    }

    /** Sends the synced-data broadcast when this result notifies and some data changed. */
    public void send() {
        // This counts every category, including ones that map to no extra, so a sync that brought
        // only such items still broadcasts with all extras false.
        boolean any = false;
        for (int count : m_itemCounts) {
            any |= count > 0;
        }
        // No broadcast goes out when this result was built not to notify, or when every count is
        // zero.
        if (!m_notify || !any) {
            return;
        }
        Intent intent = new Intent("com.bn.nook.intent.action.synced.data");
        // Two categories feed the products extra. For example, one VIDEOLIBRARY item and nothing
        // else gives products true and entitlements, annotations, bookmarks and profiles false.
        intent.putExtra("com.bn.nook.intent.extra.synced.products",
                changed(SyncCategoryType.LIBRARYOBJECT) || changed(SyncCategoryType.VIDEOLIBRARY));
        intent.putExtra("com.bn.nook.intent.extra.synced.entitlements",
                changed(SyncCategoryType.ENTITLEMENT) || changed(SyncCategoryType.VIDEOENTITLEMENT));
        intent.putExtra("com.bn.nook.intent.extra.synced.annotations", changed(SyncCategoryType.ANNOTATION));
        intent.putExtra("com.bn.nook.intent.extra.synced.bookmarks", changed(SyncCategoryType.BOOKMARK));
        intent.putExtra("com.bn.nook.intent.extra.synced.profiles", changed(SyncCategoryType.USERPROFILES));
        ActivityHelper.sendBroadcast(m_context, intent);
    }
}

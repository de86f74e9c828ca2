/*
 * Manages which of the current profile's items are hidden on the home shelf. It subclasses
 * BulkManageActivity and keeps one ActiveShelfByCategoryAdapter per profile id. The base class
 * calls onCreateBlocking and then createItemsByCategoryAdapter on its background thread, and the
 * count and clear hooks sum or sweep over every adapter in the map. On save, each adapter's
 * deletes and adds are gathered on the UI thread. The background thread then writes isHideOnHome
 * to the entitlements provider per profile, creating a shortcut for each added product, and
 * finally posts a finish with result -1 (RESULT_OK) back to the UI thread.
 */
package com.lorvoro.lib.library.view;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.FormatUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.ShortcutActivity;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BulkManageActiveShelfActivity extends BulkManageActivity {
    private static final String TAG = "Lib_" + BulkManageActiveShelfActivity.class.getSimpleName();
    /**
     * Keyed by profile id; each adapter holds the pending deletes and adds that onSave writes for
     * that profile.
     */
    private final HashMap<Long, ActiveShelfByCategoryAdapter> mProfileIdToAdapterMap = new HashMap<>();
    /**
     * Set on the background thread by onCreateBlocking, so it is null until that has run.
     */
    private Profile.ProfileInfo mSelectedProfile;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called from the base class's background load. If an adapter is already mapped to this
     * profile id it is reused, so a repeat call keeps its pending edits. Otherwise a new adapter
     * is built whose stack clicks flip the screen to that stack's item list. The put re-stores an
     * existing adapter unchanged.
     */
    protected ItemsByCategoryAdapter createItemsByCategoryAdapter(ItemsByCategoryAdapter.OnChangedCountListener onChangedCountListener, Profile.ProfileInfo profile) {
        ActiveShelfByCategoryAdapter adapter = this.mProfileIdToAdapterMap.get(profile.getId());
        if (adapter == null) {
            final ActiveShelfByCategoryAdapter newAdapter = new ActiveShelfByCategoryAdapter(this, onChangedCountListener);
            newAdapter.setManageItemStackClickListener(new ItemsByCategoryAdapter.StackClickListener() {
                public void onStackClicked(CursorBackedProduct product) {
                    ListAdapter listAdapter = newAdapter.getListAdapterForStack(product);
                    BulkManageActiveShelfActivity.this.flipToListView(listAdapter);
                }
            });
            adapter = newAdapter;
        }
        this.mProfileIdToAdapterMap.put(profile.getId(), adapter);
        return adapter;
    }

    protected CharSequence getActivityTitle() {
        CharSequence string = getString(R.string.bulk_hide_selected_items);
        return string;
    }

    /**
     * Runs on the background handler thread.
     */
    protected Profile.ProfileInfo onCreateBlocking() {
        if (D.D) {
            Log.d(TAG, "onCreateBlocking starting...");
        }
        ContentResolver cr = getContentResolver();
        // Reads the current profile through the content resolver, which is why this hook runs off
        // the UI thread; the base class passes the result straight to createItemsByCategoryAdapter
        // and initBlocking.
        this.mSelectedProfile = Profile.getCurrentProfileInfo(cr);
        return this.mSelectedProfile;
    }

    protected void onCreateFg() {
    }

    public Profile.ProfileInfo getSelectedProfile() {
        return this.mSelectedProfile;
    }

    public void onSave() {
        showSaving();
        // Each adapter's deletes and adds are collected here on the UI thread, and the filled maps
        // are handed to the background job.
        final HashMap<Long, Collection<Product>> profileDeletesMap = new HashMap<>();
        final HashMap<Long, Collection<Product>> profileAddsMap = new HashMap<>();
        for (Map.Entry<Long, ActiveShelfByCategoryAdapter> pair : this.mProfileIdToAdapterMap.entrySet()) {
            profileDeletesMap.put(pair.getKey(), pair.getValue().getDeletes());
            profileAddsMap.put(pair.getKey(), pair.getValue().getAdds());
        }
        final ContentResolver cr = getContentResolver();
        this.mBgHandler.post(new Runnable() {
            public void run() {
                // Products from getDeletes are shown again (isHideOnHome 0), matched by EAN;
                // repeated EANs collapse in the set, giving one update per profile.
                for (Map.Entry<Long, Collection<Product>> pair : profileDeletesMap.entrySet()) {
                    HashSet<String> deleteSet = new HashSet<>();
                    for (Product info : pair.getValue()) {
                        deleteSet.add(info.getEan());
                    }
                    if (D.D) {
                        Log.d(BulkManageActiveShelfActivity.TAG, "onSave: show " + deleteSet.size());
                    }
                    long profileId = pair.getKey();
                    BulkManageActiveShelfActivity.this.showItemOnHome(cr, profileId, deleteSet);
                }
                // Each product from getAdds gets a shortcut, and then the profile's whole set is
                // hidden (isHideOnHome 1) in one update.
                for (Map.Entry<Long, Collection<Product>> pair2 : profileAddsMap.entrySet()) {
                    HashSet<String> addSet = new HashSet<>();
                    for (Product info2 : pair2.getValue()) {
                        ShortcutActivity.createShortcut(BulkManageActiveShelfActivity.this, info2);
                        addSet.add(info2.getEan());
                    }
                    if (D.D) {
                        Log.d(BulkManageActiveShelfActivity.TAG, "onSave: hide " + addSet.size());
                    }
                    long profileId2 = pair2.getKey();
                    BulkManageActiveShelfActivity.this.hideItemOnHome(cr, profileId2, addSet);
                }
                // Finishing is posted back to the UI thread only after both passes have run; -1 is
                // Activity.RESULT_OK.
                BulkManageActiveShelfActivity.this.mUiHandler.post(new Runnable() {
                    public void run() {
                        BulkManageActiveShelfActivity.this.cleanUpAndFinish(-1);
                    }
                });
            }
        });
    }

    protected void clearAdapters() {
        for (ActiveShelfByCategoryAdapter adapter : this.mProfileIdToAdapterMap.values()) {
            adapter.clear();
        }
    }

    /**
     * Sums over every profile's adapter: 2 changes in one and 3 in another give 5, which the base
     * class uses to enable Save.
     */
    protected int getChangedCount() {
        int count = 0;
        for (ActiveShelfByCategoryAdapter adapter : this.mProfileIdToAdapterMap.values()) {
            count += adapter.getChangedCount();
        }
        return count;
    }

    protected int getCheckedCount() {
        int count = 0;
        for (ActiveShelfByCategoryAdapter adapter : this.mProfileIdToAdapterMap.values()) {
            count += adapter.getCheckedCount();
        }
        return count;
    }

    /**
     * Empty sets are skipped, so no update is sent with an empty IN list. For profile 7 the
     * selection reads profileId=7 AND ean IN (...), with the escaped EAN list built into the
     * string and null selection args. Only the affected row count is logged.
     */
    public void showItemOnHome(ContentResolver cr, long profileId, Set<String> eans) {
        if (eans.size() != 0) {
            Uri contentUri = PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("isHideOnHome", Integer.valueOf(0));
            int numRowsAffected = cr.update(contentUri, values, "profileId=" + profileId + " AND " + "ean" + " IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(eans) + ")", null);
            if (D.D) {
                Log.d(TAG, "show active shelf items, affected row=" + numRowsAffected + ", eans=" + eans + " contentUri " + contentUri);
            }
        }
    }

    /**
     * Same selection as showItemOnHome, but sets isHideOnHome to 1.
     */
    public void hideItemOnHome(ContentResolver cr, long profileId, Set<String> eans) {
        if (eans.size() != 0) {
            Uri contentUri = PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("isHideOnHome", Integer.valueOf(1));
            int numRowsAffected = cr.update(contentUri, values, "profileId=" + profileId + " AND " + "ean" + " IN (" + FormatUtils.toSqlEscapeCommaSeparatedString(eans) + ")", null);
            if (D.D) {
                Log.d(TAG, "Hide active shelf items, affected row=" + numRowsAffected + ", eans=" + eans + " contentUri " + contentUri);
            }
        }
    }
}

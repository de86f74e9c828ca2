/*
 * Shows the library so the user can pick one product as a shortcut target, and returns its EAN in
 * the activity result. Adapters are kept per profile id in a map, so the changed and checked
 * counts, clearAdapters and onSave cover every profile that has been shown. Tapping an item
 * returns at once through setResultEan. A product with a subscription EAN first opens a pop-over
 * that chooses between the latest issue and the item itself. onSave takes the first added product
 * of each profile, removes its shortcut intent in the background, and returns the last EAN
 * reached.
 */
package com.lorvoro.lib.library.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.widget.PopOver;
import com.bn.nook.widget.PopupViewContainer;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.ShortcutActivity;
import com.lorvoro.view.NookButtonBar;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BulkManageSelectProductActivity extends BulkManageActivity implements ItemsByCategoryAdapter.ItemClickListener {

    private static final String TAG = "Lib_" +
            BulkManageSelectProductActivity.class.getSimpleName();
    /**
     * Keyed by profile id; showing the same profile again reuses its adapter, so that adapter's
     * state is kept and included in the totals.
     */
    private final HashMap<Long, SelectShortcutByCategoryAdapter> mProfileIdToAdapterMap =
                                                                                new HashMap<Long, SelectShortcutByCategoryAdapter>();
    private Profile.ProfileInfo mSelectedProfile;
    private String mSelectedEan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Expansion is set before super.onCreate, so it already applies when the superclass builds
        // its views.
        setIsDefaultExpand(Boolean.TRUE);
        super.onCreate(savedInstanceState);
        // The save button is hidden because a tap on an item ends the activity through
        // setResultEan.
        setSaveButtonVisibility(View.GONE);
    }

    @Override
    protected ItemsByCategoryAdapter createItemsByCategoryAdapter(ItemsByCategoryAdapter.OnChangedCountListener onChangedCountListener,
                                                                            Profile.ProfileInfo currentProfile) {
        // Reuses the cached adapter for this profile when one exists; putting it back under the
        // same key leaves the map unchanged.
        SelectShortcutByCategoryAdapter adapter = mProfileIdToAdapterMap.get(currentProfile.getId());
        if (adapter == null) {

            final SelectShortcutByCategoryAdapter newAdapter =
                                                  new SelectShortcutByCategoryAdapter(this, onChangedCountListener, true);

            newAdapter.setManageItemStackClickListener(new ItemsByCategoryAdapter.StackClickListener() {
                @Override
                public void onStackClicked(CursorBackedProduct stackCurrentItem) {
                    // A stack tap switches to a flat list of that stack's items instead of
                    // returning a result.
                    ListAdapter stackItemsAdapter =
                                          newAdapter.getListAdapterForStack(stackCurrentItem);
                    flipToListView(stackItemsAdapter);
                }
            });
            // Plain item taps reach onItemClickListener in this activity.
            newAdapter.setManageItemClickListener(this);
            adapter = newAdapter;
        }
        mProfileIdToAdapterMap.put(currentProfile.getId(), adapter);
        return adapter;
    }

    @Override
    protected CharSequence getActivityTitle() {
        CharSequence title = getString(R.string.bulk_select_product_title);
        return title;
    }

    @Override
    protected Profile.ProfileInfo onCreateBlocking() {
        if (D.D) Log.d(TAG, "onCreateBlocking starting...");

        mSelectedProfile = Profile.getCurrentProfileInfo(getContentResolver());
        return mSelectedProfile;
    }

    @Override
    protected void onCreateFg() {
    }

    @Override
    public void onSave() {
        showSaving();

        final HashMap<Long, Collection<Product>> deletesMap =
                                                        new HashMap<Long, Collection<Product>>();
        final HashMap<Long, Collection<Product>> addsMap =
                                                        new HashMap<Long, Collection<Product>>();

        // Adds and deletes are copied out of each adapter on the UI thread, so the background
        // runnable does not touch the adapters.
        for (Map.Entry<Long, SelectShortcutByCategoryAdapter> entry : mProfileIdToAdapterMap.entrySet()) {
            deletesMap.put(entry.getKey(), entry.getValue().getDeletes());
            addsMap.put(entry.getKey(), entry.getValue().getAdds());
        }

        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Long, Collection<Product>> entry : addsMap.entrySet()) {
                    HashSet<String> hideEan = new HashSet<String>();
                    // Only the first added product of each profile is used.
                    for (Product pinfo : entry.getValue()) {
                        ShortcutActivity.removeIntent(BulkManageSelectProductActivity.this, pinfo);
                        hideEan.add(pinfo.getEan());
                        // mSelectedEan is overwritten for each profile that has an add, so with
                        // several such profiles the result is whichever one HashMap iteration
                        // reaches last. If no profile has an add, it keeps its earlier value,
                        // which is null if nothing was tapped.
                        mSelectedEan = pinfo.getEan();
                        break;
                    }
                    if (D.D) Log.d(TAG, "onSave: hide " + hideEan.size());
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Set result ean:" + mSelectedEan);
                        Intent i = new Intent();
                        // Unlike setResultEan, this result carries no shortcut_is_subscription
                        // extra.
                        i.putExtra("product_details_ean", mSelectedEan);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void clearAdapters() {
        for (SelectShortcutByCategoryAdapter adapter : mProfileIdToAdapterMap.values()) {
            adapter.clear();
        }
    }

    @Override
    protected int getChangedCount() {
        int changedCount = 0;
        for (SelectShortcutByCategoryAdapter adapter : mProfileIdToAdapterMap.values()) {
            changedCount += adapter.getChangedCount();
        }
        return changedCount;
    }

    @Override
    protected int getCheckedCount() {
        int checkedCount = 0;
        for (SelectShortcutByCategoryAdapter adapter : mProfileIdToAdapterMap.values()) {
            checkedCount += adapter.getCheckedCount();
        }
        return checkedCount;
    }

    /**
     * A new pop-over is inflated on each tap; touching outside it or pressing cancel just
     * dismisses it.
     */
    private PopOver prepareIssueChoicePopOver(final Product product) {
        //inflate the layout
        View v = (View)getLayoutInflater().inflate(R.layout.shortcut_choice_layout, null);
        final NookButtonBar nookButtonBar = (NookButtonBar)v.findViewById(R.id.nook_button_bar);
        final RadioButton latestBtn = (RadioButton) v.findViewById(R.id.latest_issue);
        //create popover
        final PopOver choicePopup = PopOver.createVerticalPopOver(this, PopOver.Type.MAIN);

        //create popover container
        PopupViewContainer popupContentView = new PopupViewContainer(this, new PopupViewContainer.TouchOutsideCallback() {
            @Override
            public void onTouchOutside() {
                choicePopup.dismiss();
            }
        });
        popupContentView.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The latest-issue label gets the subscription title appended to its layout text.
        latestBtn.setText(latestBtn.getText() + " " + product.getSubscriptionTitle());
        // setup click listener
        nookButtonBar.setButtonPositiveOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Picking the latest issue returns the subscription EAN with the subscription flag
                // true; otherwise the product's own EAN is returned with the flag false.
                if(latestBtn.isChecked()){
                  setResultEan(product.getSubscriptionEan(), true);
                }
                else{
                    setResultEan(product.getEan(),false);
                }
                choicePopup.dismiss();
            }
        });
        // setup text
        nookButtonBar.setButtonPositive(android.R.string.ok);
        nookButtonBar.setButtonNegative(android.R.string.cancel);
        // cancel
        nookButtonBar.setButtonNegativeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choicePopup.dismiss();
            }
        });
        choicePopup.setShowArrow(true);
        choicePopup.setContentView(popupContentView);
        choicePopup.setOutsideTouchable(true);

        return choicePopup;
    }

    @Override
    public void onItemClickListener(View clickedView, CursorBackedProduct product) {
        // A null product is ignored; the pop-over is shown only when a subscription EAN exists,
        // and it is anchored to the tapped view.
        if (product != null) {
            if(product.getSubscriptionEan() != null){
                PopOver choicePopup = prepareIssueChoicePopOver(product);
                choicePopup.show(clickedView);
            }
            else{
                String ean = product.getEan();
                setResultEan(ean,false);
            }
        }
    }

    /**
     * Sets the result and finishes at once, so the first confirmed choice ends the activity.
     */
    private void setResultEan(String ean, boolean isSubscription){
        Log.d(TAG, "Set result ean:" + ean);
        Intent i = new Intent();
        i.putExtra("product_details_ean", ean);
        i.putExtra("shortcut_is_subscription",isSubscription);
        setResult(RESULT_OK, i);
        finish();
    }
}

/*
 * Shows a profile's permission and preference settings as a column of toggle rows and saves the
 * user's choices. loadProfilePermission reads the profile on a background handler and then builds
 * the rows on the UI thread. From then on, mChoiceMapOutgoing follows every toggle. When Next/Done
 * is pressed, the fragment writes the values per content URI, recomputes entitlements and
 * registers mEntitlementsAddedReceiver. handleEntitlementsSet runs when the done broadcast
 * arrives, or directly if the insert returns false, and reports completion to ProfileActivity.
 * onCreateView must run before onActivityCreated, because loading touches the views it binds.
 */
package com.lorvoro.app.profiles;

import static com.bn.nook.model.profile.Profile.getProfileFromProfileId;

import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profile.PermissionsAndPreferences;
import com.bn.nook.model.profile.Profile.ProfileInfo;
import com.bn.nook.model.profile.Profiles;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.library.common.EntitlementsHelper;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.DaoExtraFilter;
import com.lorvoro.library.common.dao.LibraryDao.DaoMediaType;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.view.SubActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfilePermissionsFragment extends Fragment {
    private static final String TAG = ProfilePermissionsFragment.class.getSimpleName();

    /**
     * Each constant wraps a single PermPref instance, and that instance is the identity used as a
     * map key throughout. The declaration order is the row order and must put a parent before its
     * children.
     */
    private enum PermPrefInternational {
        SHOP(new PermPref(true, Profiles.CONTENT_URI_PERMISSIONS, R.drawable.bn_ic_profile_kids_shop, R.string.perm_shop_browse, "shop")),
        /**
         * Child of SHOP: its row is visible only while SHOP is checked. Unchecking it first asks
         * for confirmation in a dialog.
         */
        PASSWORD_PROTECT_PURCHASES(new PermPref(true, Profiles.CONTENT_URI_PREFS,
                R.drawable.bn_ic_profile_kids_shop_protect, R.string.perm_shop_protect, "passwordProtectPurchase") {
            @Override
            public Pair<Integer, Integer> getPopOverTitleMsgOnUnchecked() {
                return new Pair<>(R.string.kids_protect_shop_popover_title, R.string.kids_protect_shop_popover_msg);
            }

            @Override
            public PermPref getParentPermPref() {
                return SHOP.info;
            }
        }),
        VIEW_SIDELOADED(new PermPref(false, Profiles.CONTENT_URI_PERMISSIONS, R.drawable.bn_ic_profile_kids_apps, R.string.perm_library_my_files, "viewSideloaded")),
        /**
         * Read from the first column only, but both columns are written with the same value on
         * save.
         */
        ENTITLE_READS(new PermPref(true, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_reads, R.string.perm_entitle_kf_reads, "entitleBooks", "entitleMagazines") {
            @Override
            public DaoMediaType[] getEntitlementMediaTypes() {
                return new DaoMediaType[] {
                        DaoMediaType.BOOKS,
                        DaoMediaType.MAGAZINES,
                        DaoMediaType.COMICS,
                        DaoMediaType.NEWSPAPERS,
                        DaoMediaType.CATALOGS,
                        DaoMediaType.KIDS
                };
            }
        }),
        ENTITLE_APPS(new PermPref(true, Profiles.CONTENT_URI_PREFS, R.drawable.bn_ic_profile_kids_apps, R.string.perm_entitle_kf_apps,  "entitleExtras") {
            @Override
            public DaoMediaType[] getEntitlementMediaTypes() {
                return new DaoMediaType[] { DaoMediaType.APPS };
            }
        });

        final PermPref info;

        PermPrefInternational(PermPref info) {
            this.info = info;
        }
    }

    /**
     * Describes one toggle row: where its value is stored (content URI plus one or more columns),
     * its default for a newly created child, and its icon and label. Subclasses add entitlement
     * media types, a parent row or confirmation texts.
     */
    public static class PermPref {
        private boolean defaultValue;
        private Uri contentUri;
        private final int drawableId;
        private int stringId;
        private String[] columnNames;
        /**
         * Never assigned in the shown code, so it stays null unless set elsewhere. While null,
         * hasEan and isOnlyEanEntitlement are false.
         */
        private String ean;

        PermPref(boolean defaultValue, Uri contentUri, int drawableId, int stringId, String... columnNames) {
            this.defaultValue = defaultValue;
            this.contentUri = contentUri;
            this.drawableId = drawableId;
            this.stringId = stringId;
            this.columnNames = columnNames;
        }

        /**
         * True when the row maps only to an entitlement EAN and has no stored column; such rows
         * are skipped when building the stored values and when reading them at load.
         */
        public boolean isOnlyEanEntitlement() {
            return ean != null && contentUri == null;
        }

        public boolean hasEan() {
            return ean != null;
        }

        /**
         * Rows that return media types drive adding or removing whole categories of library
         * entitlements when the profile is saved.
         */
        public boolean isEntitlementChoice() {
            return getEntitlementMediaTypes() != null;
        }

        public DaoMediaType[] getEntitlementMediaTypes() {
            return null;
        }

        public PermPref getParentPermPref() {
            return null;
        }

        public Pair<Integer, Integer> getPopOverTitleMsgOnChecked() {
            return null;
        }

        public Pair<Integer, Integer> getPopOverTitleMsgOnUnchecked() {
            return null;
        }

    }

    private TextView mTitle;
    private ViewGroup mPermissionItemsGroup;
    private View mButtonBar;
    private Button mNextButton;
    private View mProcessingView;
    private LibraryDao mDao;
    private EntitlementsHelper mEntitlementsHelper;
    private boolean mDualPane;
    /**
     * Values as loaded (or defaults for a new child), refreshed from the outgoing map after a
     * successful save.
     */
    private final Map<PermPref,Boolean> mChoiceMapIncoming = new HashMap<>();
    /**
     * Current choices keyed by PermPref; every entry here is written on save, whether or not it
     * differs from the loaded value.
     */
    private final Map<PermPref,Boolean> mChoiceMapOutgoing = new HashMap<>();
    private final ArrayList<PermPref> mPermPrefList = new ArrayList<>();
    /**
     * Maps a parent PermPref to the row views whose visibility follows the parent's checked state.
     */
    private Map<PermPref, Set<View>> mParentToChildViewsMap;
    private long mProfileId;
    private ProfileBehavior mProfileBehavior;
    private String mProfileName;
    private ProfileActivity mActivity;
    private int mProfileAgeInYears;
    private boolean mUserCompleted;

    public ProfilePermissionsFragment() {

        // Filling the list in enum order gives SHOP an outgoing entry before its child row needs
        // to read it.
        for (PermPrefInternational pcd : PermPrefInternational.values()) {
            mPermPrefList.add(pcd.info);
        }

        mParentToChildViewsMap = new HashMap<PermPref, Set<View>>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (ProfileActivity)getActivity();
        // The action bar is configured only outside the out-of-box flow. Creating a new child
        // hides the up button, so the user cannot leave mid-creation.
        if (!mActivity.inOobe()) {
            ActionBar actionBar = mActivity.getActionBar();
            if(actionBar!=null) {
                if(mActivity.isNewCreationChild()){
                    actionBar.setTitle(R.string.add_child_profile);
                    actionBar.setHomeButtonEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(false);

                }else{
                    actionBar.setTitle(R.string.set_permissions);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        mProfileBehavior = new ProfileBehavior();
        mDao = new LibraryDao(mActivity, false);
        mEntitlementsHelper = new EntitlementsHelper(mActivity, mDao);

        Bundle args = getArguments();
        // Long.MIN_VALUE is what remains when the caller passed no profile id.
        mProfileId = args.getLong("profileId", Long.MIN_VALUE);
        loadProfilePermission();
        // Single pane uses the app title and hides the sub action bar. Dual pane puts the title in
        // the sub action bar and routes its back button to the activity's back handling.
        mDualPane = ProfileV5Utils.isDualPane(getView());
        SubActionBar subActionBar = (SubActionBar)getView().findViewById(R.id.sub_actionbar);
        if(!mDualPane) {
            NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.set_permissions));
            subActionBar.setVisibility(View.GONE);
        }
        else {
            subActionBar.setSubActionBarTitle(getString(R.string.set_permissions));
            subActionBar.setBackButtonAction((v)-> getActivity().onBackPressed());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = getActivity().getLayoutInflater().inflate(
                R.layout.profile_permissions_layout, container, false);

        // The button bar divider is hidden in appliance mode.
        if (EpdUtils.isApplianceMode()) {
            root.findViewById(R.id.button_bar_divider).setVisibility(View.GONE);
        }

        mPermissionItemsGroup = (ViewGroup) root.findViewById(R.id.permission_items_group);
        mProcessingView = root.findViewById(R.id.working_content);
        mButtonBar = root.findViewById(R.id.button_bar);
        mNextButton = (Button) root.findViewById(R.id.middle_button);
        mTitle = (TextView) root.findViewById(R.id.screen_title);
        // The spinner shows until loadProfilePermission has built the rows.
        switchProcessingView(true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a completed save, coming back keeps the spinner up instead of showing rows that
        // are already committed.
        if (mUserCompleted) {
            switchProcessingView(true);
        }
        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.PROFILE_PARENTAL_CONTROLS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDao != null) {
            mDao.release();
        }
        // The receiver is registered only during a save and may already be unregistered by
        // handleEntitlementsSet. unregisterReceiver throws for an unregistered receiver, so the
        // exception is swallowed.
        try {
            mActivity.unregisterReceiver(mEntitlementsAddedReceiver);
        } catch (Exception e) {}
        NookApplication.watchMemoryLeaks(this);
    }


    private void loadProfilePermission() {
        // Profile lookups and the blocking load run off the UI thread. For a new child nothing has
        // been stored yet, so permsAndPrefs stays null and defaults are used instead.
        mProfileBehavior.postOnBgHandler(() -> {
            final ProfileInfo profile = getProfileFromProfileId(mActivity, mProfileId);
            final String profileName = profile.getFirstName();
            final int profileAgeInYears = profile.getAge();
            final Profile.PermissionsAndPreferences permsAndPrefs =  mActivity.isNewCreationChild() ? null : Profile.loadPermsAndPrefsBlocking(mActivity, mProfileId);

            mActivity.runOnUiThread(() -> {
                // The fragment may have been detached while the background load ran; touching
                // views or resources then would fail.
                if (!isAdded()) return;

                mProfileAgeInYears = profileAgeInYears;
                mProfileName = profileName;

                mNextButton.setText(mActivity.inOobe()?R.string.next:R.string.done_msg);
                mNextButton.setVisibility(View.VISIBLE);
                mNextButton.setOnClickListener(v->finishPermsAndPrefsChosen());
                mTitle.setText(getString(R.string.perm_subtitle, profileName.toUpperCase()));

                /* Now that we have the profile name, we can construct the group of permissions */
                switchProcessingView(false);
                handlePermsAndPrefsLoaded(permsAndPrefs);

                // The LayoutTransition is installed only after the rows are added, so the initial
                // population is not animated; later child show/hide changes are.
                if (!EpdUtils.isApplianceMode()) {
                    mPermissionItemsGroup.setLayoutTransition(new LayoutTransition());
                }
            });
        });
    }

    private void switchProcessingView(boolean processing) {
        // INVISIBLE rather than GONE keeps the rows' space reserved while the spinner is shown.
        mPermissionItemsGroup.setVisibility(processing ? View.INVISIBLE : View.VISIBLE);
        mButtonBar.setVisibility(processing ? View.GONE : View.VISIBLE);
        mProcessingView.setVisibility(processing ? View.VISIBLE : View.GONE);
    }

    private void handlePermsAndPrefsLoaded(PermissionsAndPreferences permsAndPrefs) {
        Log.d(TAG, "handlePermsAndPrefsLoaded");
        // Every PermPref gets an incoming value even when its row is not shown, so hidden settings
        // are still written back on save unchanged.
        for (PermPref pch : mPermPrefList) {
            final boolean initiallyChecked = isInitiallySet(permsAndPrefs, mProfileAgeInYears, pch);
            mChoiceMapIncoming.put(pch, initiallyChecked);
            // No sideloaded row without feature 8. No apps row without feature 2 or without an app
            // in the library.
            if (pch == PermPrefInternational.VIEW_SIDELOADED.info && !NookApplication.hasFeature(8)) {
                continue;
            } else if (pch == PermPrefInternational.ENTITLE_APPS.info && (!NookApplication.hasFeature(2) || !mDao.hasLibraryItem(DaoMediaType.APPS, true, false))) {
                continue;
            } else {
                View permPref = inflateAndAddStandardPermPref(pch);
                setupCheckableView(permPref, pch, initiallyChecked);
            }
        }
        // Displayed rows already put their values into the outgoing map via updateCheckableView;
        // this adds the skipped ones with their loaded values.
        mChoiceMapOutgoing.putAll(mChoiceMapIncoming);
    }

    private View inflateAndAddStandardPermPref(final PermPref permPchInfo) {
        Log.d(TAG, "inflateAndAddStandardPermPref");
        View permPchView = inflateAndAdd(R.layout.profile_permission_item_layout, mPermissionItemsGroup);
        ImageView permIconView = (ImageView) permPchView.findViewById(R.id.permission_icon);
        TextView permText = (TextView) permPchView.findViewById(R.id.permission_text);
        permIconView.setImageResource(permPchInfo.drawableId);
        permText.setText(Html.fromHtml(getString(permPchInfo.stringId)));

        // A row with a parent is registered as that parent's child and gets its starting
        // visibility here.
        addChildViewToMap(permPchInfo.getParentPermPref(), permPchView);

        return permPchView;
    }

    private void addChildViewToMap(PermPref parentPch, View permPchView) {
        Log.d(TAG, "addChildViewToMap");
        // Top-level rows (null parent) are not tracked.
        if (parentPch != null) {
            Set<View> children = mParentToChildViewsMap.get(parentPch);
            if (children == null) {
                children = new HashSet<View>();
                mParentToChildViewsMap.put(parentPch, children);
            }
            children.add(permPchView);
            setInitialChildVisibility(permPchView, parentPch);
        }
    }


    /**
     * The row's activated state is the source of truth for checked; a click inverts it, subject to
     * an optional confirmation.
     */
    private void setupCheckableView(final View permPchView, final PermPref permPchInfo, final boolean initiallyChecked) {

        Log.d(TAG, "setupCheckableView");
        // The checkbox only mirrors the row state; clicks are handled by the row
        final CompoundButton permPchViewCheck = (CompoundButton) permPchView.findViewById(R.id.permission_checkbox);
        if (permPchViewCheck != null) {
            permPchViewCheck.setClickable(false);
        }

        // initial state setup
        updateCheckableView(permPchView, permPchViewCheck, permPchInfo, initiallyChecked);

        permPchView.setOnClickListener(v -> {
            final boolean newChecked = !permPchView.isActivated();

            // Example: PASSWORD_PROTECT_PURCHASES is checked and tapped, so newChecked is false
            // and the unchecked title/message pair is used. The row changes only if the user picks
            // the "allow" button; "don't allow" just closes the dialog.
            final Pair<Integer, Integer> confirmMsgIds = (newChecked) ? permPchInfo.getPopOverTitleMsgOnChecked() : permPchInfo.getPopOverTitleMsgOnUnchecked();
            if (confirmMsgIds != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // The title string takes the profile's first name as its format argument.
                builder.setTitle(getString(confirmMsgIds.first, mProfileName));
                builder.setMessage(confirmMsgIds.second);
                builder.setNegativeButton(R.string.allow, (dialog, which) -> {
                    updateCheckableView(permPchView, permPchViewCheck, permPchInfo, newChecked);
                    dialog.dismiss();
                });
                builder.setPositiveButton(R.string.dont_allow, (dialog, which) -> dialog.dismiss());
                builder.show();
            } else {
                updateCheckableView(permPchView, permPchViewCheck, permPchInfo, newChecked);
            }
        });
    }

    /**
     * Updates child visibility, the row's activated state, the mirror checkbox, the accessibility
     * text and the outgoing map together, so they never disagree after a toggle.
     */
    private void updateCheckableView(View permPchView, CompoundButton permPchViewCheck, PermPref permPchInfo, boolean newChecked) {
        Log.d(TAG, "updateCheckableView");
        Set<View> children = mParentToChildViewsMap.get(permPchInfo);

        if (children != null) {
            for (View child : children) {
                // Unchecking a parent hides its children but does not change their stored values.
                int nextVis = newChecked ? View.VISIBLE : View.GONE;
                child.setVisibility(nextVis);
            }
        }
        permPchView.setActivated(newChecked);
        if (permPchViewCheck != null) {
            permPchViewCheck.setChecked(newChecked);
        }
        // The accessibility description is rebuilt only when the row view carries a String tag to
        // use as its label.
        String label = (String) permPchView.getTag();
        if (label != null) {
            String description = getString((newChecked) ? R.string.rating_accessibility_checked : R.string.rating_accessibility_not_checked, label);
            permPchView.setContentDescription(description);
        }
        mChoiceMapOutgoing.put(permPchInfo, newChecked); // store for update later
    }


    /**
     * The parameter holds the parent, not the child's own PermPref.
     */
    private void setInitialChildVisibility(final View permPchView, final PermPref permPchInfo) {
        Log.d(TAG, "setInitialChildVisibility");
        PermPref parentPermPref = permPchInfo;

        if (parentPermPref != null) {
            // The parent's outgoing value is unboxed here, so the parent must already have been
            // set up; SHOP precedes its child in the list, so it has.
            int visible = (mChoiceMapOutgoing.get(parentPermPref)) ? View.VISIBLE : View.GONE;
            permPchView.setVisibility(visible);
        }
    }

    private boolean isInitiallySet(PermissionsAndPreferences permsAndPrefs, int ageInYears, final PermPref pch) {
        Log.d(TAG, "isInitiallySet");
        boolean initiallyChecked = false;
        // For a new child, permsAndPrefs is null, so only defaults may be used in that branch.
        if (mActivity.isNewCreationChild()) {
            initiallyChecked = pch.defaultValue;
        } else if (!pch.isOnlyEanEntitlement()) {
            // Only the first column is consulted; for ENTITLE_READS that is "entitleBooks".
            initiallyChecked = permsAndPrefs.isSet(pch.columnNames[0]);
        }
        return initiallyChecked;
    }

    private View inflateAndAdd(int layoutId, ViewGroup parent) {
        // Inflating with attachToRoot false and then adding explicitly returns the item view
        // itself rather than the parent.
        View v = LayoutInflater.from(mActivity).inflate(layoutId, parent, false);
        parent.addView(v);
        return v;
    }

    private void finishPermsAndPrefsChosen() {
        Log.d(TAG, "finishPermsAndPrefsChosen");
        switchProcessingView(true);
        // The values are captured on the UI thread before the background work starts, so later
        // toggles do not affect this save.
        final HashMap<Uri, ContentValues> changedValuesByUri = buildValuesToUpdate();
        mProfileBehavior.postOnBgHandler(()-> {
            Log.d(TAG, "Updating perms and prefs for profile " + mProfileId + ", changed values: " + changedValuesByUri);
            // Order matters: stored values first, then entitlements derived from the same map,
            // then the sideloaded entitlement task.
            storePermsAndPrefsBlocking(changedValuesByUri);
            updateEntitlementsBlocking(changedValuesByUri);
            updateSideloadedEntitlements();
            if (getProfileFromProfileId(mActivity, mProfileId).isChild() && !NookApplication.hasFeature(8)) {
                Toast.makeText(mActivity, R.string.kids_permissions_change_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Completion step of a save: push profile and entitlement changes to the cloud, make the saved
     * choices the new baseline, stop listening, and tell the activity this state is done.
     */
    private void handleEntitlementsSet() {
        Log.d(TAG, "Handle entitlements set");
        /* push the changed profile content for entitlements settings */
        CloudUtils.syncUserProfilesCategory(mActivity);
        /* push the changed entitlements */
        CloudUtils.syncEntitlementsCategory(mActivity);

        mUserCompleted = true;
        // Replacing incoming with outgoing marks the current choices as committed.
        mChoiceMapIncoming.clear();
        mChoiceMapIncoming.putAll(mChoiceMapOutgoing);
        try {
            mActivity.unregisterReceiver(mEntitlementsAddedReceiver);
        } catch (Exception e) {}
        mActivity.stateComplete(null);
    }

    /**
     * Groups every non-EAN-only choice by content URI, one column per name. Example: SHOP and
     * VIEW_SIDELOADED land in the permissions URI. PASSWORD_PROTECT_PURCHASES, ENTITLE_READS and
     * ENTITLE_APPS land in the prefs URI, where ENTITLE_READS adds both entitleBooks and
     * entitleMagazines.
     */
    private HashMap<Uri, ContentValues> buildValuesToUpdate() {
        Log.d(TAG, "buildValuesToUpdate");
        HashMap<Uri, ContentValues> changedValuesByUri = new HashMap<Uri, ContentValues>();

        for (final PermPref pch : mChoiceMapOutgoing.keySet()) {
            if (pch.isOnlyEanEntitlement()) { //skip items that don't have permissions or preferences
                continue;
            }

            // Comparing with Boolean.TRUE treats a missing entry as unchecked. Autoboxed values
            // are the canonical Boolean instances, so the reference test matches stored trues.
            boolean isChecked = Boolean.TRUE == mChoiceMapOutgoing.get(pch);
            ContentValues changedValues = changedValuesByUri.get(pch.contentUri);
            if (changedValues == null) {
                changedValues = new ContentValues();
                changedValuesByUri.put(pch.contentUri, changedValues);
            }

            for (String columnName : pch.columnNames) {
                changedValues.put(columnName, isChecked);
            }

        }
        return changedValuesByUri;
    }

    private void storePermsAndPrefsBlocking(HashMap<Uri, ContentValues> changedValuesByUri) {
        Log.d(TAG, "storePermsAndPrefsBlocking");
        for (Uri uri : changedValuesByUri.keySet()) {
            // One upsert per URI writes all of that URI's columns at once.
            Profile.upsertForProfileBlocking(mActivity, mProfileId, uri, changedValuesByUri.get(uri));
        }
    }

    private void updateEntitlementsBlocking(HashMap<Uri, ContentValues> changedValuesByUri) {
        Log.d(TAG, "updateEntitlementsBlocking");
        ArrayList<DaoExtraFilter> extraFilters = new ArrayList<>();
        extraFilters.add(DaoExtraFilter.WITH_SUBSCRIPTION_PARENTS);

        /* First populate the media types to add and to remove */
        ArrayList<DaoMediaType> entitlementAddMediaTypes = new ArrayList<>();
        ArrayList<DaoMediaType> entitlementRemoveMediaTypes = new ArrayList<>();

        // Checked entitlement rows add their media types to the add list; unchecked ones add them
        // to the remove list. A row whose URI/column is absent from the map contributes nothing.
        for (PermPref permPch : mPermPrefList) {

            if (permPch.isEntitlementChoice()) {
                populateMediaTypes(permPch, changedValuesByUri, entitlementAddMediaTypes, entitlementRemoveMediaTypes);
            }
        }

        final ProfileInfo profile = getProfileFromProfileId(mActivity, mProfileId);

        // Registered before any entitlement is deleted or inserted, so the done broadcast cannot
        // arrive before the fragment is listening.
        mActivity.registerReceiver(mEntitlementsAddedReceiver, mEntitlementsAddedFilter);

        Set<String> eanInsertSet = new HashSet<String>();
        Set<String> eanDeleteSet = new HashSet<String>();

        for (PermPref permPch : mPermPrefList) {

            if (permPch.hasEan()) {
                // The value is unboxed, so every row with an EAN needs an outgoing entry.
                if (mChoiceMapOutgoing.get(permPch)) {
                    Log.d(TAG,"Insert " + permPch.ean);
                    eanInsertSet.add(permPch.ean);
                } else {
                    Log.d(TAG,"Delete " + permPch.ean);
                    eanDeleteSet.add(permPch.ean);
                }
            } else {
                Log.d(TAG,"permPref : NO EAN");
            }
        }

        // The loop stops at the first values set containing "shop" or "useBrowser", so only one of
        // these mapped entries is handled per save. Example: the permissions set has shop=false,
        // so the storefront entry goes to the delete set.
        if (null != changedValuesByUri && changedValuesByUri.size() > 0) {
            for (Map.Entry<Uri, ContentValues> cv: changedValuesByUri.entrySet()) {
                ContentValues contentValues = cv.getValue();
                if (contentValues.containsKey("shop")) {
                    boolean b = contentValues.getAsBoolean("shop");
                    if (b) {
                        eanInsertSet.add("com.lorvoro.lib.shop/com.lorvoro.lib.shop.WebStorefrontActivity");
                    }
                    else {
                        eanDeleteSet.add("com.lorvoro.lib.shop/com.lorvoro.lib.shop.WebStorefrontActivity");
                    }
                    break;
                }
                if (contentValues.containsKey("useBrowser")) {
                    String s = contentValues.getAsString("useBrowser");
                    if ("1".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s)) {
                        Log.d(TAG, "adding entitlement for useBrowser");
                        eanInsertSet.add("com.android.chrome/com.google.android.apps.chrome.Main");
                    }
                    else {
                        Log.d(TAG, "Deleting entitlement for useBrowser");
                        eanDeleteSet.add("com.android.chrome/com.google.android.apps.chrome.Main");
                    }
                    break;
                }
            }
        }

        // The EANs for removed media types are gathered with the insert set passed along, then
        // joined to the delete set.
        eanDeleteSet.addAll(mEntitlementsHelper.buildEanSetBlocking(entitlementRemoveMediaTypes, eanInsertSet));

        /* Remove first, then add new ones */
        Entitlements.deleteEntitlements(mActivity, mProfileId, eanDeleteSet);
        Set<SyncManagerIface.EntitlementInfo> addList = mEntitlementsHelper.buildEntitlementsByEanBlocking(profile, eanInsertSet);
        addList.addAll(mEntitlementsHelper.buildEntitlementsBlocking(profile, entitlementAddMediaTypes, extraFilters, eanDeleteSet));
        // On a false return, completion runs immediately on the UI thread rather than waiting for
        // the broadcast.
        if (!Entitlements.insertEntitlements(mActivity, addList)) {
            mActivity.runOnUiThread(() -> handleEntitlementsSet());
        }
    }

    private void updateSideloadedEntitlements() {
        final PermPref sideloadedItemPch = PermPrefInternational.VIEW_SIDELOADED.info;
        // Present whenever loading ran, because every PermPref gets an entry even when its row was
        // hidden.
        if (mChoiceMapOutgoing.containsKey(sideloadedItemPch)) {
            new UpdateSideloadedEntitlementAsyncTask(mChoiceMapOutgoing.get(sideloadedItemPch)).execute(mProfileId);
        }
    }

    /**
     * Completes the save when the entitlement insertion reports completion.
     */
    private final BroadcastReceiver mEntitlementsAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleEntitlementsSet();
        }
    };

    private final IntentFilter mEntitlementsAddedFilter = new IntentFilter("com.bn.nook.intent.action.add.entitlements.done");

    private static void populateMediaTypes(PermPref permPch,
                                           HashMap<Uri, ContentValues> changedValuesByUri,
                                           ArrayList<DaoMediaType> add,
                                           ArrayList<DaoMediaType> remove) {
        Log.d(TAG, "populateMediaTypes");
        // Example: ENTITLE_APPS unchecked gives entitleExtras=false in the prefs values, so APPS
        // goes to the remove list.
        if (valueSet(permPch, changedValuesByUri)) {
            Collections.addAll((isTrue(permPch, changedValuesByUri)) ? add : remove, permPch.getEntitlementMediaTypes());
        }
    }

    private static boolean isTrue(PermPref permPch, HashMap<Uri, ContentValues> changedValuesByUri) {
        ContentValues cv = changedValuesByUri.get(permPch.contentUri);
        // getAsBoolean returns a Boolean that is unboxed here, so callers must check valueSet
        // first, as populateMediaTypes does.
        return cv.getAsBoolean(permPch.columnNames[0]);
    }

    private static boolean valueSet(PermPref permPch, HashMap<Uri, ContentValues> changedValuesByUri) {
        ContentValues cv = changedValuesByUri.get(permPch.contentUri);
        return cv != null && cv.containsKey(permPch.columnNames[0]);
    }

}

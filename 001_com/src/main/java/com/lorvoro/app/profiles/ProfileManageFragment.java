/*
 * Lists the device's profiles and lets the user switch between them, rename them, pick their
 * avatars, delete them and turn the child passcode on or off. Setup happens in onActivityCreated,
 * in order: a background count of the current profile's library content, the optional
 * device-profile hint text, the list and its adapter, a cursor loader over the profile provider,
 * the prebuilt delete dialog and the passcode controls. Each loader result is swapped into the
 * adapter and then resizes the list, refreshes the security panel and rebuilds the options menu.
 * Writes to the provider (delete, rename, avatar) run on the ProfileBehavior background handler,
 * and the loader then picks up the changed rows. Passcode dialogs share the single mPassCodeDialog
 * field, which is non-null only while a dialog is open and keeps a second one from stacking.
 */
package com.lorvoro.app.profiles;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.profile.ProfileProvider;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.model.profile.SmartProfileCursor;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.ContextualMenuDialog;
import com.bn.nook.widget.PasscodeDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.settings.EpdProfileQuickSettingsActivity;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.viewutils.HideKeyboardHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own loader callback for the profile cursor, so onLoadFinished is the single place
 * where fresh profile rows reach the adapter.
 */
public class ProfileManageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = ProfileManageFragment.class.getSimpleName();
    /**
     * Row that opens the change-passcode dialog; it is visible only while the child passcode is
     * on.
     */
    private View mPasscodeChange;
    private Switch mPasscodeSwitch;
    private CheckBox mPasscodeCheckBox;

    /**
     * Profile that is active on the device. It is replaced on a profile switch and re-read after a
     * rename, and the adapter's ProfileManageInfo callbacks read it each time they are asked.
     */
    protected Profile.ProfileInfo mCurrentInfo;
    protected ProfileManageAdapter mProfileAdapter;
    private ListView mProfileGallery;

    private AlertDialog mDeleteDialog;
    private PasscodeDialog mPassCodeDialog;

    private Context mContext;
    private TextView totalCount;
    /**
     * Item total shown in the count label. It is written by the content-status task in the
     * background and read in onPostExecute; it stays 0 if the current profile id is 0.
     */
    private int count;

    private ProfileBehavior mProfileBehavior;
    /**
     * Read once from the launching intent. When true, a profile switch also sends the finish
     * broadcast and sets mGoToHome.
     */
    private boolean launchedFromHub;

    // Used to check internet reachability before deleting a profile
    private ConnectivityWatcher mConnectivityClient;
    /**
     * Set to true by updateAndSwitchProfile and never cleared in this class; callers read it
     * through getGoToHome.
     */
    private boolean mGoToHome;

    /**
     * Inflates with a null parent, so the layout params on the XML root are ignored; the list
     * height is later set by hand in setHeightFromProfileItem.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getActivity().getLayoutInflater().inflate(R.layout.profile_manage_layout, null);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtils.startOobeIfNotSignedIn(getActivity(), getActivity(), true);
        // Needed so that the framework calls onCreateOptionsMenu and onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Every view lookup below goes through getView(), so this setup has to run after onCreateView.
     * The steps are ordered so that the adapter exists before the loader starts and the passcode
     * views exist before onResume calls updatePasscodeView.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        mProfileBehavior = new ProfileBehavior();

        // Create the connectivity checker for future use
        mConnectivityClient = new ConnectivityWatcher(getActivity());

        // Get current profile info
        mCurrentInfo = Profile.getCurrentProfileInfo(getActivity().getContentResolver());

        // Starts the content count early. Its onPostExecute uses mProfileAdapter and totalCount,
        // which are assigned further down. It still works because onPostExecute is posted to the
        // main thread and runs only after this method returns.
        updateContentStatus(mCurrentInfo);

        setupDeviceProfileView();

        // At this point mProfileAdapter is still null, so the panel is hidden. It is shown, if at
        // all, by the call in onLoadFinished.
        updateSecurityView();

        mProfileGallery = (ListView) getView().findViewById(R.id.gallery);
        // With the divider removed, the divider term in setHeightFromProfileItem adds no height.
        mProfileGallery.setDivider(null);

        totalCount = (TextView) getView().findViewById(R.id.count);

        // The placeholder text stays until the content task replaces it with the item total.
        totalCount.setText(R.string.loading);
        mProfileAdapter = getProfileAdapter();

        mProfileGallery.setAdapter(mProfileAdapter);

        // On the e-paper list, the list's own scroll handling and row clicks are turned off;
        // profile actions go through the adapter's callbacks instead.
        if (mProfileGallery instanceof EpdListView) {
            ((EpdListView)mProfileGallery).setNoScroll(false);
            ((EpdListView)mProfileGallery).disableEpdScroll();
            mProfileGallery.setClickable(false);
        }

        // Sync Profile categories on open
        CloudUtils.syncUserProfilesCategory(getActivity());

        LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 with no arguments; onCreateLoader ignores both. On a later call with the
        // same id, initLoader reuses the existing loader and redelivers its last cursor.
        loaderManager.initLoader(0, null, this);

        // Built once and reused. showDeleteProfileDialog sets the title for each profile before
        // showing it.
        mDeleteDialog = buildDeleteDialog();

        launchedFromHub = getActivity().getIntent().getBooleanExtra("launched_from_hub_menu", false);

        // Setup passcode module
        setupPasscode();

        // When the intent asks for the avatar dialog, the current profile is loaded synchronously
        // and the picker opens right away, before the profile list has loaded.
        boolean showProfileAvatarPicker = getActivity().getIntent().getBooleanExtra("show_avatar_dialog", false);

        if(showProfileAvatarPicker){
            showAvatarPickerDialogImpl(Profile.loadProfileBlocking(getActivity(), mCurrentInfo.getId()));
        }

        // Only one of the two passcode controls is visible at a time: the checkbox in appliance
        // mode and the switch otherwise. Both are kept in sync by updatePasscodeView.
        if(EpdUtils.isApplianceMode()){
            mPasscodeSwitch.setVisibility(View.GONE);
            mPasscodeCheckBox.setVisibility(View.VISIBLE);
        }else{
            mPasscodeSwitch.setVisibility(View.VISIBLE);
            mPasscodeCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on each return to the screen, so the passcode state, title and menu are re-read in case
     * another screen changed them.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.SETTINGS_PROFILES);

        // Update the status of the passcode checkbox
        updatePasscodeView();

        // Update the Action Bar with the correct menu
        updateActionBar();

        // force a refresh of the view
        mProfileAdapter.notifyDataSetChanged();
    }

    /**
     * Detaching the cursor here keeps the adapter from holding a cursor after the fragment is
     * gone.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Release the adapter's cursor
        mProfileAdapter.changeCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the activity's inflater rather than the one passed in, then trims the
        // items before calling the superclass.
        getActivity().getMenuInflater().inflate(R.menu.profile_actions_menu, menu);

        // Set menu item visibility
        setMenuItemVisible(menu);

        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The home item is consumed with no action, which returns true; only unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_add_new_profile) {
            // The argument 1 is not read by startProfileAddActivity; the started activity gets
            // only the quick-settings flag.
            startProfileAddActivity(1);
        } else if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Hides the add-profile item when the current profile is a child, when the list already holds
     * 6 or more profiles, or when the device cannot switch profiles. With 5 profiles loaded the
     * item shows; once a sixth row loads, onLoadFinished invalidates the menu and it is hidden.
     */
    protected void setMenuItemVisible(Menu menu){
        if (mCurrentInfo.isChild()
                || mProfileAdapter.getCount() >= 6
                || !SystemUtils.isProfileSwitchable(getActivity())) {
            MenuItem profileAddItem = menu.findItem(R.id.action_add_new_profile);
            profileAddItem.setVisible(false);
        }
    }

    /**
     * Appliance mode shows an up affordance; otherwise the toolbar gets the profile icon.
     * Invalidating the menu makes setMenuItemVisible run again against the current profile and
     * count.
     */
    protected void updateActionBar(){
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(R.string.manage_profile_title);
        if(EpdUtils.isApplianceMode()){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }else{
            actionBar.setIcon(R.drawable.settings_ic_toolbar_profile);
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Works out, off the main thread, whether the given profile has any library items, and reads
     * the product total for the label.
     */
    private void updateContentStatus (Profile.ProfileInfo profile) {
        AsyncTask task = new AsyncTask<Profile.ProfileInfo, Integer, Boolean> () {

            protected Boolean doInBackground(Profile.ProfileInfo... params) {
                Profile.ProfileInfo profile = params[0];
                // Profile id 0 skips the query entirely and reports no content, leaving count at
                // its previous value.
                if (profile.getId()!= 0) {
                    LibraryDao dao = new LibraryDao(mContext, false);
                    boolean isSideloadContainingProfile = ProfileUtils.hasSideloadedPermission(mContext, profile.getId(), profile.getType());
                    // Scopes the DAO to the profile, including its sideload permission, so the
                    // query below returns only what that profile can see.
                    dao.setCurrentProfile(profile.getId(), profile.getType(), isSideloadContainingProfile);

                    LibraryDao.DaoMediaType[] type = {
                            LibraryDao.DaoMediaType.BOOKS,
                            LibraryDao.DaoMediaType.MAGAZINES,
                            LibraryDao.DaoMediaType.NEWSPAPERS,
                            LibraryDao.DaoMediaType.CATALOGS,
                            LibraryDao.DaoMediaType.VIDEOS,
                            LibraryDao.DaoMediaType.NOOK_APPS,
                            LibraryDao.DaoMediaType.KIDS
                    };
                    // The query returns one cursor per media type, and any of them may be null.
                    List<LibraryItemCursor> result = dao.queryMediaTypes(type, LibraryDao.DaoSortType.TITLE, LibraryDao.DaoQueryType.WITH_STACKS,
                            LibraryDao.DaoExtraFilter.IN_CLOUD, LibraryDao.DaoExtraFilter.OUTER_PROFILE, LibraryDao.DaoExtraFilter.WITH_SUBSCRIPTION_PARENTS);
                    dao.release();

                    // Stops at the first non-empty cursor; for example, if BOOKS is empty and
                    // MAGAZINES has 3 rows, hasContent becomes true on the second cursor.
                    boolean hasContent = false;
                    for (LibraryItemCursor cursor : result) {
                        if (cursor != null && cursor.getCount() > 0) {
                            hasContent = true;
                            break;
                        }
                    }

                    // A separate pass so that every returned cursor gets closed, including those
                    // after the one that ended the search.
                    for (LibraryItemCursor cursor : result) {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // The label total comes from the product count, not from the cursor sizes
                    // above.
                    count = Products.getProductsCountwithSideload(NookApplication.getContext());
                    return new Boolean(hasContent);
                } else {
                    return new Boolean(false);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread, so updating the adapter and the label here is allowed.
                mProfileAdapter.setHasContent(result);

                totalCount.setText(mContext.getString(R.string.profile_total_items_count, count));
            }
        };
        task.execute(profile);
    }

    /**
     * Shows, when the feature check passes, a hint whose two target phrases become links: one
     * opens the system settings and the other explains device profiles in a dialog.
     */
    private void setupDeviceProfileView() {
        if (NookApplication.hasFeature(11)) {
            TextView layout = ((TextView) getView().findViewById(R.id.add_new_profile));
            layout.setVisibility(View.VISIBLE);
            String textstrings = getString(SystemUtils.isShowGeneralTabInSettings(getActivity()) ? R.string.manage_add_profile_to_device_general_tab : R.string.manage_add_profile_to_device);
            SpannableStringBuilder style = new SpannableStringBuilder(textstrings);
            String target = getString(R.string.manage_add_profile_to_device_settings_target);
            // Both target strings must occur inside the chosen text, because the span bounds come
            // straight from indexOf.
            int start = textstrings.indexOf(target);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.string_highlight)), start, start + target.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Sets the link color to the same highlight as the foreground span and drops
                    // the underline, so the link looks like the colored phrase.
                    ds.linkColor = getResources().getColor(R.color.string_highlight);
                    ds.setUnderlineText(false);
                }
            }, start, start + target.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            target = getString(R.string.manage_add_profile_to_device_profile_target);
            start = textstrings.indexOf(target);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.string_highlight)), start, start + target.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AlertDialog alertDialog = new com.lorvoro.app.AlertDialog.Builder(getActivity())
                            .setTitle(R.string.manage_dialog_device_profile_title)
                            .setMessage(R.string.manage_dialog_device_profile_msg)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                    alertDialog.show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Only the underline is removed here; the color comes from the
                    // ForegroundColorSpan over the same range.
                    ds.setUnderlineText(false);
                }
            }, start, start + target.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links
            // would not respond.
            layout.setMovementMethod(LinkMovementMethod.getInstance());
            layout.setText(style);
        }
    }

    protected void setupPasscode() {
        // The switch listener also fires when updatePasscodeView or a cancel calls setChecked in
        // code. The comparison with the stored preference keeps those calls from opening a dialog.
        mPasscodeSwitch = (Switch) getView().findViewById(R.id.enable_passcode);
        mPasscodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // On success, the change-passcode row follows the new state and the dialog slot is
                // freed for the next dialog.
                Runnable onSuccessListener = new Runnable() {
                    public void run() {
                        mPasscodeChange.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        mPassCodeDialog = null;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Puts the switch back after a cancel. The listener fires again with the
                        // opposite value, which now matches the preference, so no second dialog
                        // opens.
                        mPasscodeSwitch.setChecked(!isChecked);
                        mPassCodeDialog = null;
                    }
                };

                boolean passcodeOn = Preferences.getBoolean(mContext, "childPasscodeOn", false);
                // A dialog opens only when the new state differs from the stored one. Example:
                // with the preference off, turning the switch on gives true == true and opens mode
                // 1; a setChecked(false) in code gives false == true, so nothing happens. Turning
                // it off passes mode 2.
                if (isChecked == !passcodeOn) {
                    // Ignores the change while another passcode dialog is still open.
                    if (mPassCodeDialog == null) {
                            mPassCodeDialog = new PasscodeDialog(ProfileManageFragment.this.getActivity(), (isChecked ? 1 : 2), onSuccessListener, onCancelListener);
                            mPassCodeDialog.show();
                    }
                }
            }
        });

        mPasscodeCheckBox = (CheckBox) getView().findViewById(R.id.enable_passcode_checkbox);
        // The checkbox uses a click listener, which fires only on user taps, so the setChecked
        // calls in updatePasscodeView do not reach it.
        mPasscodeCheckBox.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                final boolean isChecked = ((CheckBox) v).isChecked();
                Runnable onSuccessListener = new Runnable() {
                    public void run() {
                        mPasscodeChange.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        mPassCodeDialog = null;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Undoes the tap on cancel so the box again matches the stored preference.
                        mPasscodeCheckBox.setChecked(!isChecked);
                        mPassCodeDialog = null;
                    }
                };

                boolean passcodeOn = Preferences.getBoolean(mContext, "childPasscodeOn", false);
                // Same rule as the switch: mode 1 when the tap turns the passcode on and mode 2
                // when it turns it off, and only if the new state differs from the preference.
                if (((CheckBox) v).isChecked() == !passcodeOn) {
                    if (mPassCodeDialog == null) {
                        mPassCodeDialog = new PasscodeDialog(ProfileManageFragment.this.getActivity(), (isChecked ? 1 : 2), onSuccessListener, onCancelListener);
                        mPassCodeDialog.show();
                    }
                }
            }
        });

        mPasscodeChange = getView().findViewById(R.id.change_passcode);
        mPasscodeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change passcode always opens mode 1. Both callbacks only free the dialog slot,
                // because the visibility of the row does not change.
                if (mPassCodeDialog == null) {
                    mPassCodeDialog = new PasscodeDialog(ProfileManageFragment.this.getActivity(), 1,
                            new Runnable() {
                                @Override
                                public void run() {
                                    mPassCodeDialog = null;
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mPassCodeDialog = null;
                                }
                            });
                    mPassCodeDialog.show();
                }
            }
        });
    }

    /**
     * Copies the stored preference into both controls and into the change row. The switch listener
     * runs here but opens nothing, because the states already match.
     */
    protected void updatePasscodeView() {
        boolean passcodeOn = Preferences.getBoolean(mContext, "childPasscodeOn", false);
        mPasscodeSwitch.setChecked(passcodeOn);
        mPasscodeCheckBox.setChecked(passcodeOn);
        mPasscodeChange.setVisibility(passcodeOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Also called after each load and after each switch, since both the profile list and the
     * current profile affect the result.
     */
    protected void updateSecurityView() {
        View securityPanel = getView().findViewById(R.id.profile_security_settings);
        // Only visible for a non-child profile on a switchable device that has a child profile
        securityPanel.setVisibility((!mCurrentInfo.isChild() && SystemUtils.isProfileSwitchable(getActivity()) && mProfileAdapter != null && mProfileAdapter.containsChild()) ? View.VISIBLE : View.GONE);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are sorted by type and then by id, so adapter positions follow that order; the
        // delete, rename and avatar paths rely on these positions.
        CursorLoader cl = new CursorLoader(getActivity(), Profiles.CONTENT_URI_CLIENT,
                Profiles.DEFAULT_PROFILE_PROJECTION, null, null,
                "type ASC, _id ASC") {
            public SmartProfileCursor loadInBackground() {
                Log.d(TAG, "Loading profiles from provider...");

                // Wraps the provider's raw cursor in SmartProfileCursor, which is the cursor type
                // the rest of this class casts to.
                return new SmartProfileCursor(super.loadInBackground(), Profiles.DEFAULT_PROFILE_PROJECTION);
            };
        };
        // Limits reloads to one every 500 ms when the provider reports several changes in a row,
        // such as a write followed by a sync.
        cl.setUpdateThrottle(500);
        return cl;
    }

    /**
     * Each new profile cursor goes to the adapter, then the list height, the security panel and
     * the add-profile menu item are recomputed from it.
     */
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mProfileAdapter.swapCursor(cursor);

        // Must come after swapCursor, because the height is measured from the adapter's rows.
        setHeightFromProfileItem();

        // Refresh the security panel for the loaded profiles
        updateSecurityView();

        // Refresh the menu so the add-profile item matches the profile count
        getActivity().invalidateOptionsMenu();
    }

    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference so it stops reading a cursor the loader is about to
        // release.
        mProfileAdapter.swapCursor(null);
    }

    /**
     * The ProfileManageInfo callbacks read mCurrentInfo when called, not when the adapter is
     * built, so they follow later profile switches.
     */
    protected ProfileManageAdapter getProfileAdapter() {
        return new ProfileManageAdapter(getActivity(), null, new ProfileManageAdapter.ProfileManageInfo() {
            public boolean isPrimary() {
                return mCurrentInfo.isPrimary();
            }
            public boolean isChild() {
                return mCurrentInfo.isChild();
            }
            public boolean isNonPrimaryAdult() {
                return mCurrentInfo.isNonPrimaryAdult();
            }
            public void switchProfile(final long id) {
                // there is no need to switch if it already is the current profile
                if (mCurrentInfo.getId() != id) {
                    // Looked up only to learn whether the tapped profile is a child.
                    Profile.ProfileInfo clickedProfile = Profile.getProfileFromProfileId(mContext, id);

                    // Check for passcode match if currently in a child profile and not switching to another child profile
                    boolean passcodeOn = Preferences.getBoolean(mContext, "childPasscodeOn", false);
                    // A passcode is needed only when leaving a child profile for a non-child one
                    // while the passcode is on. Example: child to adult with the passcode on goes
                    // to the dialog; child to child, or any switch from an adult, switches at
                    // once.
                    if (!mCurrentInfo.isChild() || !passcodeOn || clickedProfile.isChild()) {
                        updateAndSwitchProfile(id);
                    } else {
                        Runnable onSuccessListener = new Runnable() {
                            @Override
                            public void run() {
                                updateAndSwitchProfile(id);
                                mPassCodeDialog = null;
                            }
                        };
                        if (mPassCodeDialog == null) {
                            // Mode 0 is the check before switching. The switch happens only in
                            // onSuccessListener.
                            mPassCodeDialog = new PasscodeDialog(mContext, 0, onSuccessListener, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // After a cancel the list is redrawn and the profile stays as
                                    // it was.
                                    mProfileAdapter.notifyDataSetChanged();
                                    mPassCodeDialog = null;
                                }
                            });
                            mPassCodeDialog.show();
                        }
                    }
                }
            }

            @Override
            public void showPopupActions(final boolean showManageContent, final boolean showParentalControls, final boolean showDeleteProfile, final boolean showChangeProfileName, final boolean showChangeProfileAvatar, final long id, final int position, final String name, View profileView) {
                showPopupActionsImpl(showManageContent, showParentalControls, showDeleteProfile, showChangeProfileName, showChangeProfileAvatar, id, position, name, profileView);
            }

            @Override
            public void showAvatarPickerDialog(Profile profile) {
                showAvatarPickerDialogImpl(profile);
            }
        });
    }

    /**
     * Switches the device profile, adopts the new info, then refreshes the security panel and the
     * list so that both reflect the new current profile.
     */
    private void updateAndSwitchProfile(long id) {
        Toast.makeText(getActivity(), "Switching Profile", Toast.LENGTH_LONG).show();
        Profile.ProfileInfo newInfo = Profile.getProfileFromProfileId(mContext, id);
        // Receives the old id and the new info before mCurrentInfo is overwritten on the next
        // line.
        ProfileUtils.switchProfile(mContext, mCurrentInfo.getId(), newInfo);
        mCurrentInfo = newInfo;
        updateSecurityView();

        mProfileAdapter.notifyDataSetChanged();

        if (NookApplication.hasFeature(30)) {
            // When the status-bar feature check passes, it shows the new profile's first name.
            EpdUtils.updateStatusBar(0, mCurrentInfo.getFirstName());
        }
        // From the hub menu or in appliance mode, the finish broadcast is sent and mGoToHome is
        // set for whoever reads getGoToHome.
        if(launchedFromHub || EpdUtils.isApplianceMode()){
            getActivity().sendBroadcast(new Intent("com.bn.intent.action.FINISH_READER"));
            mGoToHome = true;
        }
    }

    /* Whether a profile switch should be followed by going to Home. */
    public boolean getGoToHome() {
        return mGoToHome;
    }

    /**
     * The delete button reads the adapter's selected position, which showDeleteProfileDialog set
     * just before showing the dialog.
     */
    private AlertDialog buildDeleteDialog() {
        AlertDialog dlg = new com.lorvoro.app.AlertDialog.Builder(getActivity())
                .setIcon(0)
                .setMessage(R.string.manage_dialog_delete_profile_msg)
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                int position = mProfileAdapter.getSelection();
                                // The profile is read from the adapter's cursor on the main
                                // thread, before the cursor can be swapped; only its id and type
                                // go to the background task.
                                final Profile profile = new Profile((SmartProfileCursor) mProfileAdapter.getCursor(), position);
                                final long deleteProfileId = profile.getProfileId();
                                final int delProfileType = profile.getType();
                                mProfileBehavior.postOnBgHandler(new Runnable() {
                                    public void run() {
                                        // Deletes by profileId rather than by _id. The result
                                        // counts the rows removed, and 0 means nothing matched.
                                        int count = getActivity().getContentResolver().delete(
                                                Profiles.CONTENT_URI_CLIENT, "profileId=?",
                                                new String[] { String.valueOf(deleteProfileId) });
                                        Log.d(TAG, "Deleting profile with id=" + deleteProfileId
                                                + " count=" + count);
                                        // The sync and the analytics event run only if a row was
                                        // actually removed.
                                        if (count > 0) {
                                            CloudUtils.syncUserProfilesCategory(getActivity());
                                            //Register deleted profile event in Localytics
                                            Profile.ProfileInfo info = Profile.getCurrentProfileInfo(mContext.getContentResolver());
                                            // The relation label is the current profile's type
                                            // name, then "2", then the deleted profile's type
                                            // name. Both types index profileType2String directly.
                                            String relation = LocalyticsUtils.profileType2String[info.getType()] + "2" + LocalyticsUtils.profileType2String[delProfileType];
                                            LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.PDELETE, "NA", relation, "NA",0, 0, "NA");
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Cancels the reused dialog through its field, which is the same
                                // dialog this builder returns.
                                mDeleteDialog.cancel();
                            }
                        }).create();

        return dlg;
    }

    /**
     * With no internet, the dialog is not shown and Wi-Fi settings open instead, so no delete can
     * be started offline.
     */
    private void showDeleteProfileDialog(int position, String profileName) {
        if (mConnectivityClient.isInternetUnreachable()) {
            Log.d(TAG, "Internet is unreachable, showing wifi dialog");
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        } else {
            // Stores the position so that the delete button can find the profile later.
            mProfileAdapter.setItemSelection(position);
            mDeleteDialog.setTitle(getString(R.string.manage_dialog_delete_profile_title, profileName));
            mDeleteDialog.show();
        }
    }

    /**
     * Pre-fills the name, and writes a new name in the background only when it is non-empty and
     * differs from the pre-filled value.
     */
    private void showChangeNameDialog(final Profile profile) {
        View view = View.inflate(getActivity(), R.layout.profile_edit_name_dialog, null);

        final int profileNameMaxLength = getResources()
                .getInteger(R.integer.profile_name_max_length);
        final long editedProfileId = profile.getProfileId();
        final int editedProfileType = profile.getType();
        String initialName = profile.getFirstName();

        // Cuts an overlong name to the limit so the field starts within it. For example, with a
        // limit of 20 a 25-character name keeps its first 20 characters, and finalInitialName
        // holds that cut value.
        if (initialName.length() > profileNameMaxLength) {
            initialName = initialName.substring(0, profileNameMaxLength);
        }
        final String finalInitialName = initialName;

        EditText nameInputView = (EditText) view.findViewById(R.id.name_input);

        nameInputView.setText(initialName);
        // Selects the whole pre-filled name so that typing replaces it.
        nameInputView.setSelection(0, initialName.length());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_manage_change_name)
                .setView(view)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Returns null for an empty field and otherwise the trimmed text,
                                // so a name of only spaces becomes "" and fails the check below.
                                final String newName = getProfileNameInput(dialog, R.id.name_input);

                                if (TextUtils.isEmpty(newName)) {
                                    Toast.makeText(getActivity(),
                                            R.string.input_error_no_name,
                                            Toast.LENGTH_LONG).show();
                                    // Returning here skips the dismiss at the end of this handler.
                                    return;
                                }

                                // Compares with the truncated initial name. Confirming an
                                // untouched overlong name with OK does nothing, and a name that
                                // differs only by leading or trailing spaces is treated as
                                // unchanged.
                                if (!newName.equals(finalInitialName)) {
                                    mProfileBehavior.postOnBgHandler(new Runnable() {
                                        public void run() {
                                            ProfileProvider.updateProfileNameBlocking(
                                                    getActivity(), editedProfileId,
                                                    profile.isCurrentProfile(), newName);

                                            //Localytics report Rename
                                            mCurrentInfo = Profile.getCurrentProfileInfo(getActivity().getContentResolver());
                                            String relation = LocalyticsUtils.profileType2String[mCurrentInfo.getType()] + "2" + LocalyticsUtils.profileType2String[editedProfileType];
                                            LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.PRENAME, "NA", relation, "NA",0, 0, "NA");

                                            if (NookApplication
                                                    .hasFeature(30)) {
                                                EpdUtils.updateStatusBar(0, mCurrentInfo.getFirstName());
                                            }
                                        }
                                    });
                                }

                                dialog.dismiss();

                                // Closes the soft keyboard that the name field opened.
                                new HideKeyboardHelper(getActivity()).hideKeyboard();
                            }
                        }).setCancelable(true).show();
    }

    /**
     * The Reset entry is shown only when the profile has a chosen avatar id or a social avatar
     * path. Otherwise, a stored id of 0 is replaced by the default for the profile's type.
     */
    private void showAvatarPickerDialogImpl(final Profile profile) {
        View view = View.inflate(getActivity(), R.layout.profile_avatar_picker_layout, null);
        final long editedProfileId = profile.getProfileId();
        final boolean isCurrentProfile = profile.isCurrentProfile();
        final int editedProfileType = profile.getType();

        TextView resetAvatar = (TextView) view.findViewById(R.id.reset_avatar);
        // Read from the provider on the main thread, before the dialog is built.
        final int avatarId = Profile.getAvatarId(editedProfileId, mContext.getContentResolver());
        if(avatarId > 0 || (profile.getAvatarLocalPath() != null && profile.getAvatarLocalPath().contains(Profile.SOCIAL_AVATAR_PATH))){
            resetAvatar.setVisibility(View.VISIBLE);
        } else {
            resetAvatar.setVisibility(View.GONE);
            mProfileBehavior.postOnBgHandler(new Runnable() {
                @Override
                public void run() {
                    // Only an id of exactly 0 is overwritten. Negative ids are left unchanged even
                    // though Reset is hidden for them too.
                    if(avatarId == 0) {
                        int id = Profile.getDefaultAvatarId(profile.getType());
                        ProfileProvider.updateProfileAvatarBlocking(getActivity(), editedProfileId, isCurrentProfile, id);
                    }
                }
            });

        }
        GridView gallery = (GridView) view.findViewById(R.id.avatar_grid);
        // The grid shows the built-in avatar resources. onItemClick maps the tapped position to an
        // avatar id.
        gallery.setAdapter(new ProfileAvatarAdapter(getActivity(), Profile
                .findBuiltinAvatarResIds(getActivity())));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.menu_manage_change_profile_avatar);
        builder.setView(view);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        // The dialog is shown before the listeners are attached; both are set on the main thread
        // before any tap can be handled.
        dialog.show();

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> an, View view, final int position, long id) {
                mProfileBehavior.postOnBgHandler(new Runnable() {
                    public void run() {
                        // Grid positions start at 0 and avatar ids at 1. Position 0 stores avatar
                        // 1 and reports AVATAR_IMAGE_NAMES[2].
                        int avatarId = position + 1;
                        ProfileProvider.updateProfileAvatarBlocking(getActivity(), editedProfileId, isCurrentProfile, avatarId);

                        //Localytics avatar change report
                        String relation = LocalyticsUtils.profileType2String[mCurrentInfo.getType()] + "2" + LocalyticsUtils.profileType2String[editedProfileType];
                        // Indexes the name table with the grid position plus 2, which is one more
                        // than the stored avatar id.
                        LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.PAVATAR, "NA", relation, "NA", 0, 0, AnalyticsTypes.AVATAR_IMAGE_NAMES[position+2]);
                    }
                });

                dialog.dismiss();
            }
        });
        resetAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses at once and does the write in the background; the loader then
                // refreshes the list.
                dialog.dismiss();
                mProfileBehavior.postOnBgHandler(new Runnable() {
                    public void run() {
                        // Reset stores the default avatar for the profile's type and reports
                        // AVATAR_IMAGE_NAMES at that id plus 2.
                        int avatarId = Profile.getDefaultAvatarId(profile.getType());
                        ProfileProvider.updateProfileAvatarBlocking(getActivity(), editedProfileId, isCurrentProfile, avatarId);

                        //Localytics avatar reset report
                        String relation = LocalyticsUtils.profileType2String[mCurrentInfo.getType()] + "2" + LocalyticsUtils.profileType2String[editedProfileType];
                        LocalyticsUtils.getInstance().reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.PAVATAR, "NA", relation, "NA",0, 0, AnalyticsTypes.AVATAR_IMAGE_NAMES[2+avatarId]);
                    }
                });
            }
        });
    }

    /**
     * Reads the EditText from the dialog's own view tree, so it works from any dialog button
     * callback.
     */
    private static String getProfileNameInput(DialogInterface dialog, int inputViewId) {
        final String nameInput = ((EditText) ((Dialog) dialog).findViewById(inputViewId)).getText()
                .toString();

        // Empty text gives null, which TextUtils.isEmpty in the caller treats the same as "".
        return TextUtils.isEmpty(nameInput) ? null : nameInput.trim();
    }

    private void showManageContent(long profile_id) {
        // Passes the quick-settings flag along with the profile id.
        ProfileUtils.onManageProfilesContent(getActivity(), profile_id, fromQuickSettings());
    }

    private void showParentalControlActivity(long profileId) {
        // Tells ProfileActivity which profile to open and whether it was reached from quick
        // settings.
        Intent intent = new Intent(getActivity(), ProfileActivity.class)
                .putExtra("profileId", profileId)
                .putExtra("inQuickSettings", fromQuickSettings());
        startActivity(intent);
    }

    /**
     * The profileType argument is not read; the intent carries only the quick-settings flag.
     */
    private void startProfileAddActivity(int profileType) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class)
                .putExtra("inQuickSettings", fromQuickSettings());

        startActivity(intent);
    }

    /**
     * Builds the action sheet from the flags in a fixed order: avatar, parental controls, manage
     * content, name, delete. Each item's id is its string resource id, which the click handler
     * below dispatches on.
     */
    private void showPopupActionsImpl(boolean showManageContent, boolean showParentalControls, boolean showDeleteProfile, boolean showChangeProfileName, boolean showChangeProfileAvatar, final long id, final int position, final String name, final View profileView) {
        List<ContextualMenuDialog.MenuItem> menuItems = new ArrayList<ContextualMenuDialog.MenuItem>();

        if (showChangeProfileAvatar) {
            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_change_profile_avatar));
        }
        if (showParentalControls) {
            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_parental_controls));
        }
        if (showManageContent) {
            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_manage_content));
        }
        if (showChangeProfileName) {
            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_change_name));
        }
        if (showDeleteProfile) {
            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_delete_profiles));
        }

        ContextualMenuDialog menu = new ContextualMenuDialog(getActivity(), menuItems, new ContextualMenuDialog.OnContextualMenuItemClick() {
            @Override
            public void onItemClick(View view, int itemId) {
                if (itemId == R.string.menu_manage_manage_content) {
                    showManageContent(id);
                } else if (itemId == R.string.menu_manage_parental_controls) {
                    showParentalControlActivity(id);
                } else if (itemId == R.string.menu_manage_delete_profiles) {
                    showDeleteProfileDialog(position, name);
                } else if (itemId == R.string.menu_manage_change_name) {
                    // Builds the profile from the adapter's current cursor at the stored position
                    // at the time of the tap, not from a copy taken when the sheet opened.
                    Profile profile = new Profile((SmartProfileCursor) mProfileAdapter.getCursor(),
                            position);
                    showChangeNameDialog(profile);
                } else if (itemId == R.string.menu_manage_change_profile_avatar) {
                    Profile profile = new Profile((SmartProfileCursor) mProfileAdapter.getCursor(),
                            position);

                    int avatarId = Profile.getAvatarId(profile.getProfileId(),
                            getActivity().getContentResolver());

                    // For a profile with no avatar yet, it hides the row's overlay text and
                    // restores full opacity before opening the picker.
                    if (avatarId == 0 && profileView != null) {
                        profileView.findViewById(R.id.profile_avatar_text).setVisibility(View.GONE);
                        profileView.findViewById(R.id.profile_avatar).setAlpha(1.0f);
                    }

                    showAvatarPickerDialogImpl(profile);
                } else {
                    // Reached only if a string id is added to the list without a branch here.
                    throw new RuntimeException("Unexpected context menu item");
                }
            }
        });

        menu.show();
    }

    /**
     * Sets the list height to fit all profile items.
     * Called from the onLoadFinished() callback.
     */
    private void setHeightFromProfileItem() {
        // Guarded because this is reached from onLoadFinished and needs the adapter.
        if (mProfileAdapter != null) {
            int totalheight = 0;
            for (int i = 0; i < mProfileAdapter.getCount(); i++) {
                // Builds a fresh view for each row, only to measure it; these views are not the
                // ones the list displays.
                View listItem = mProfileAdapter.getView(i, null, mProfileGallery);
                // Measure each item without size constraints
                listItem.measure(0, 0);
                totalheight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = mProfileGallery.getLayoutParams();
            // Height is the sum of the rows plus the dividers between them. For example, 3 rows of
            // 120 px with no divider give 360 px, so every row fits and the list needs no
            // scrolling.
            params.height = mProfileGallery.getDividerHeight() * (mProfileAdapter.getCount() - 1) + totalheight;
            mProfileGallery.setLayoutParams(params);
        }
    }

    /**
     * True when the host is EpdProfileQuickSettingsActivity. The flag is passed to every activity
     * started from the action sheet.
     */
    private boolean fromQuickSettings() {
        return getActivity() instanceof EpdProfileQuickSettingsActivity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

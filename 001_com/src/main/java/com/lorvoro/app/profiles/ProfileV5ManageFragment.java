/*
 * Shows the profiles of the device as a list and lets the user add, switch, rename, delete,
 * re-avatar and manage profiles, and turn a child passcode on or off. An activity-scoped
 * ProfileV5ViewModel supplies two LiveData streams: the current profile and a cursor of all
 * profiles. Each current-profile update stores mCurrentInfo, refreshes the security section and
 * the item count, and then re-subscribes to the cursor. Each cursor update is swapped into the
 * adapter, which resizes the list and sets whether the add action shows. Row callbacks read
 * mCurrentInfo when they run, and passcode and delete dialogs share single-instance fields.
 */
package com.lorvoro.app.profiles;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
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
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;
import android.app.AlertDialog;
import com.lorvoro.view.SubActionBar;
import com.lorvoro.viewutils.HideKeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileV5ManageFragment extends Fragment {

  private static final String TAG = ProfileV5ManageFragment.class.getSimpleName();

  private ListView mProfileGallery;
  private TextView totalCount;
  /**
   * Holds the latest value from the current-profile LiveData. Adapter callbacks, menu visibility
   * and the security section all read it when they run.
   */
  private Profile.ProfileInfo mCurrentInfo;
  private ProfileV5ManageAdapter mProfileAdapter;
  private CompoundButton mPasscodeSwitch;
  private View mPasscodeChange;
  /**
   * Guards against stacking passcode dialogs: a new one is created only while this is null, and
   * every success or cancel callback sets it back to null.
   */
  private PasscodeDialog mPassCodeDialog;
  /**
   * Set from the layout in onActivityCreated. It chooses the container and fragment manager for
   * the create screen, the activity opened for per-profile screens, and whether the add action
   * sits in the options menu or the sub action bar.
   */
  private boolean mDualPane = false;
  /**
   * Built once and reused for every delete request; its title is set again before each show.
   */
  private AlertDialog mDeleteDialog;
  private SubActionBar mSubActionBar;
  private Menu mMenu;
  private ConnectivityWatcher mConnectivityClient;
  private ProfileV5ViewModel mViewModel;
  /**
   * Read from the launching intent; after a profile switch it causes a finish-reader broadcast to
   * be sent.
   */
  private boolean launchedFromHub;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // getView() is used here, so this must run after onCreateView has returned the layout. In
    // single pane the title goes to the activity action bar and the sub action bar is hidden.
    mDualPane = ProfileV5Utils.isDualPane(getView());
    mSubActionBar = getView().findViewById(R.id.sub_actionbar);
    if (!mDualPane) {
      NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.manage_profiles_title));
      mSubActionBar.setVisibility(View.GONE);
    } else {
      mSubActionBar.setSubActionBarTitle(getString(R.string.manage_profiles_title));
    }

    mConnectivityClient = new ConnectivityWatcher(getActivity());
    mDeleteDialog = buildDeleteDialog();
    launchedFromHub = getActivity().getIntent().getBooleanExtra("launched_from_hub_menu", false);
    setupPasscode();

    // Scoped to the activity, so other fragments of the same activity share this ViewModel and its
    // LiveData.
    mViewModel = ViewModelProviders.of(getActivity()).get(ProfileV5ViewModel.class);
    // The current profile is subscribed before the profile cursor. The current-profile observer
    // subscribes to the cursor again once mCurrentInfo is known.
    observeCurrentProfile();
    observeProfiles();
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The third argument is true only on devices that are not low-RAM.
      ActivityManager activityManager =
          (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
      SystemUtils.startOobeIfNotSignedIn(
          getActivity(), getActivity(), !activityManager.isLowRamDevice());

      // Without this the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls, and
      // the add item is never created.
      setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.profile_v5_manage_fragment, container, false);
        mProfileGallery = view.findViewById(R.id.gallery);
        mProfileGallery.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.profile_title_divider_height));
        totalCount = (TextView)view.findViewById(R.id.count);
        // The loading text stays until the first current-profile update replaces it with the item
        // count.
        totalCount.setText(R.string.loading);

        // The adapter starts with no cursor. Rows appear only when observeProfiles swaps in a
        // cursor.
        mProfileAdapter = getProfileAdapter();
        mProfileGallery.setAdapter(mProfileAdapter);
        if(mProfileGallery instanceof EpdListView) {
          ((EpdListView) mProfileGallery).setNoScroll(false);
          ((EpdListView) mProfileGallery).disableEpdScroll();
          mProfileGallery.setClickable(false);
        }

      return view;
    }

  @Override
  public void onResume() {
      super.onResume();

    // Re-syncing and re-reading the passcode preference on every resume shows any changes made
    // while this screen was in the background.
    mViewModel.syncUserProfile();
    updatePasscodeView();
    mProfileAdapter.notifyDataSetChanged();
    LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.PROFILE_PROFILES);
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      // Detaches the adapter from its cursor when the fragment is destroyed. The null check covers
      // a fragment whose view was never created.
      if (mProfileAdapter != null) {
          mProfileAdapter.changeCursor(null);
      }
      NookApplication.watchMemoryLeaks(this);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // onPrepareOptionsMenu can run many times, so an existing add item is reused instead of a
    // second one being added.
    MenuItem item = menu.findItem(R.id.action_add_new_profile);
    if (item == null)
      item =
        menu.add(
            Menu.NONE,
            R.id.action_add_new_profile,
            Menu.NONE,
            R.string.add_new_profile);
    // Appliance mode shows a text "Add" title, and other modes show an icon.
    if (EpdUtils.isApplianceMode()){
      item.setTitle(R.string.add);
    } else {
      item.setIcon(R.drawable.dark_add);
    }
    item.setShowAsAction(
        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    // Kept so setAddProfileVisible can show or hide the item later, when the profile cursor
    // changes without a menu rebuild.
    mMenu = menu;
    setAddProfileVisible();
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_add_new_profile) {
      switchToNewProfileFragment();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Adding is allowed only when the current profile is not a child, fewer than 6 profiles are
   * listed and the device allows profile switching. For example, 5 profiles gives visible and 6
   * gives hidden. The menu item is always hidden in dual pane, where the sub action bar carries
   * the add button instead.
   */
  protected void setAddProfileVisible() {
    final boolean visible =
        !mCurrentInfo.isChild()
            && mProfileAdapter.getCount() < 6
            && SystemUtils.isProfileSwitchable(getActivity());

    // mMenu stays null until the first onPrepareOptionsMenu, so an early cursor update updates
    // only the sub action bar.
    if (mMenu != null) {
      MenuItem item = mMenu.findItem(R.id.action_add_new_profile);
      if (item != null) {
        item.setVisible(visible && !mDualPane);
      }
    }

    if (mSubActionBar != null) {
      if (visible) {
        mSubActionBar.setRightAction(ContextCompat.getDrawable(getActivity(), R.drawable.dark_add),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                switchToNewProfileFragment();
              }
            });
      } else {
        // Clearing both drawable and listener removes the add button when adding is not allowed.
        mSubActionBar.setRightAction(null, null);
      }
    }
  }

  /**
   * Shows ProfileV5CreateFragment; for DualPane it populates the R.id.details_container, otherwise it populates the R.id.fragment_container
   */
  private void switchToNewProfileFragment() {
    // In dual pane the create screen replaces the details container through the parent fragment's
    // child manager, so a parent fragment must exist. Adding to the back stack lets Back return to
    // this list, and the host activity must be a ProfileV5CreateBaseActivity for the state cast.
    int containerId = mDualPane ? R.id.details_container : R.id.fragment_container;
    ProfileV5CreateFragment profileCreateFragment = new ProfileV5CreateFragment(1);
    FragmentManager fragmentManager = mDualPane ? getParentFragment().getChildFragmentManager() : getFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    ft.replace(containerId, profileCreateFragment);
    ft.addToBackStack(null);
    ft.commit();
    ((ProfileV5CreateBaseActivity)getActivity()).setState(ProfileV5CreateBaseActivity.ProfileState.CREATE);
  }

  private void observeCurrentProfile() {
    // Removing earlier observers first keeps repeated calls from stacking several observers that
    // would each handle the same update.
    mViewModel.getCurrentProfileInfoObservable().removeObservers(this);
    mViewModel.getCurrentProfileInfoObservable().observe(this, new Observer<Profile.ProfileInfo>() {
      @Override
      public void onChanged(Profile.ProfileInfo profileInfo) {
          mCurrentInfo = profileInfo;
          // The adapter gets a fresh callback object, though it still reads mCurrentInfo lazily.
          mProfileAdapter.setProfileManageInfo(getProfileManageInfo());
          updateSecurityView();

          int total = Products.getProductsCountwithSideload(NookApplication.getContext());
          // Replaces the loading text with the item count from
          // Products.getProductsCountwithSideload, formatted through a string resource.
          totalCount.setText(getActivity().getString(R.string.profile_total_items_count, total));
          // A new LiveData observer receives the latest stored cursor once it is active, so rows
          // are processed again now that mCurrentInfo is set.
          observeProfiles();
      }
    });
  }

  private void observeProfiles() {
    mViewModel.getProfilesCursor().removeObservers(this);
    mViewModel.getProfilesCursor().observe(this, new Observer<Cursor>() {
      @Override
      public void onChanged(Cursor cursor) {
        // A missing or closed cursor cannot be read, so it is skipped and the adapter keeps its previous
        // rows.
        if (cursor == null || cursor.isClosed()) {
            // a closed cursor is not processed
            return;
        }

        // The raw cursor is wrapped with the default profile projection. Later code casts the
        // adapter cursor to SmartProfileCursor to build Profile objects by row position.
        mProfileAdapter.swapCursor(new SmartProfileCursor(cursor, Profiles.DEFAULT_PROFILE_PROJECTION));
        // These run after the swap because containsChild, getCount and row measuring all depend on
        // the new rows.
        updateSecurityView();
        setHeightFromProfileItem();
        setAddProfileVisible();
      }
    });
  }

    /**
     * Created with a null cursor; observeProfiles supplies the data.
     */
    protected ProfileV5ManageAdapter getProfileAdapter() {
        return new ProfileV5ManageAdapter(getActivity(),
            null, getProfileManageInfo());
    }

    /**
     * Each answer comes from mCurrentInfo at call time, so the adapter always sees the latest
     * current profile without being rebuilt.
     */
    private ProfileV5ManageAdapter.ProfileManageInfo getProfileManageInfo()
    {
        return new ProfileV5ManageAdapter.ProfileManageInfo() {
            @Override
            public boolean isPrimary()
            {
                return mCurrentInfo.isPrimary();
            }

            @Override
            public boolean isChild()
            {
                return mCurrentInfo.isChild();
            }

            @Override
            public boolean isNonPrimaryAdult()
            {
                return mCurrentInfo.isNonPrimaryAdult();
            }

            @Override
            public void switchProfile(final long id)
            {
                // Tapping the profile that is already current does nothing.
                if (mCurrentInfo.getId() == id) {
                    return;
                }

                final Profile.ProfileInfo newInfo = Profile.getProfileFromProfileId(getContext(), id);
                // The passcode is asked only when leaving a child profile for a non-child one
                // while the child passcode preference is on. A switch from child to adult with the
                // passcode on prompts first, while adult to child, or any switch with the passcode
                // off, switches at once.
                if (mCurrentInfo.isChild()
                    && Preferences.getBoolean(getContext(), "childPasscodeOn", false)
                    && !newInfo.isChild()) {
                    Runnable onPass = new Runnable() {
                        @Override
                        public void run() {
                            updateAndSwitchProfile(id);
                            mPassCodeDialog = null;
                        }
                    };
                    // While a passcode dialog is already up, further switch taps are ignored.
                    if (mPassCodeDialog == null) {
                        mPassCodeDialog = new PasscodeDialog(getContext(),
                            0, onPass, dialog ->  {
                                // On cancel the rows are redrawn and the guard is cleared so a
                                // later tap can prompt again.
                                mProfileAdapter.notifyDataSetChanged();
                                mPassCodeDialog = null;
                            });
                        // show() throws BadTokenException when the window token is no longer
                        // valid. It is swallowed so the tap simply has no effect.
                        try {
                            mPassCodeDialog.show();
                        }
                        catch (WindowManager.BadTokenException e) {
                            ; // Do nothing
                        }
                    }
                } else {
                    updateAndSwitchProfile(id);
                }
            }

            @Override
            public void showPopupActions(boolean canManageContent, boolean canParentalControl, boolean canDelete, boolean canChangeName, boolean canChangeAvatar, final long profile_id, final int profile_position, final String profile_name, final View profileView) {
                showPopupActionsImpl(canManageContent, canParentalControl, canDelete, canChangeName, canChangeAvatar, profile_id, profile_position, profile_name, profileView);
            }

            @Override
            public void showAvatarPickerDialog(Profile profile) {
                showAvatarPickerDialogImpl(profile);
            }
        };
    }
    /**
     * Switches through ProfileUtils from the old id, then publishes the new info. setValue on the
     * main thread notifies the active current-profile observer at once, so mCurrentInfo already
     * holds the new profile when the status bar is updated below.
     */
    private void updateAndSwitchProfile(long id) {
        Toast.makeText(getActivity(), "Switching Profile", Toast.LENGTH_LONG).show();
        Profile.ProfileInfo newInfo = Profile.getProfileFromProfileId(getContext(), id);
        ProfileUtils.switchProfile(getContext(), mCurrentInfo.getId(), newInfo);
        mViewModel.getCurrentProfileInfoObservable().setValue(newInfo);
        updateSecurityView();

        // Only when feature 30 is present does the status bar get the new profile's first name.
        if (NookApplication.hasFeature(30)) {
          EpdUtils.updateStatusBar(0, mCurrentInfo.getFirstName());
        }
        // When opened from the hub menu or running in appliance mode, a finish-reader broadcast is
        // sent after the switch.
        if (launchedFromHub || EpdUtils.isApplianceMode()) {
          AndroidUtils.sendBroadcastForO(getActivity(), new Intent("com.bn.intent.action.FINISH_READER"));
        }
    }

  protected void setupPasscode() {
    mPasscodeSwitch = getView().findViewById(R.id.enable_passcode);
    // The listener also fires on programmatic setChecked calls. The checked == !pwOn test opens a
    // dialog only when the switch differs from the stored preference. With the preference off,
    // turning the switch on gives mode 1, and with it on, turning it off gives mode 2. Syncing the
    // switch in updatePasscodeView, or reverting it on cancel, matches the preference and opens
    // nothing.
    mPasscodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, final boolean checked) {
        Runnable onPass = new Runnable() {
          @Override
          public void run() {
            // After a passed dialog, the change-passcode row shows only when the passcode was just
            // enabled.
            mPasscodeChange.setVisibility(checked ? View.VISIBLE : View.GONE);
            mPassCodeDialog = null;
          }
        };
        DialogInterface.OnCancelListener onCancel = dialog ->  {
          // Cancelling flips the switch back. That re-fires this listener with a value equal to
          // the preference, so no second dialog appears.
          mPasscodeSwitch.setChecked(!checked);
          mPassCodeDialog = null;
        };
        boolean pwOn = Preferences.getBoolean(getActivity(), "childPasscodeOn", false);
        if ((checked == !pwOn) && mPassCodeDialog == null) {
          mPassCodeDialog =
              new PasscodeDialog(
                  getContext(),
                  !checked ? 2 : 1,
                  onPass,
                  onCancel);
          try {
            mPassCodeDialog.show();
          }
          catch (WindowManager.BadTokenException e) {
              ; // Do nothing
          }
        }
      }
    });
    mPasscodeChange = getView().findViewById(R.id.change_passcode);
    // The change-passcode row opens a mode 1 dialog. Both of its callbacks only clear the guard
    // field.
    mPasscodeChange.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (mPassCodeDialog == null) {
              mPassCodeDialog =
                  new PasscodeDialog(
                      getActivity(),
                      1,
                      new Runnable() {
                        @Override
                        public void run() {
                          mPassCodeDialog = null;
                        }
                      },
                      dialog ->  mPassCodeDialog = null);
              try {
                mPassCodeDialog.show();
              }
              catch (WindowManager.BadTokenException e) {
                ; // Do nothing
              }
            }
          }
        });
  }

  /**
   * Puts the switch and the change row in line with the stored preference. The switch listener
   * sees no mismatch, so no dialog opens.
   */
  protected void updatePasscodeView() {
    boolean pwOn = Preferences.getBoolean(getContext(), "childPasscodeOn", false);
    mPasscodeSwitch.setChecked(pwOn);
    mPasscodeChange.setVisibility(pwOn ? View.VISIBLE : View.GONE);
  }

  /**
   * The security section shows only for a non-child current profile on a switchable device whose
   * list contains at least one child profile. Otherwise it is hidden.
   */
  protected void updateSecurityView() {
    View securityView = getView().findViewById(R.id.profile_security_settings);

    int visibility = View.GONE;
    if (!mCurrentInfo.isChild() && SystemUtils.isProfileSwitchable(getActivity())) {
      if (mProfileAdapter != null && mProfileAdapter.containsChild()) {
        visibility = View.VISIBLE;
      }
    }
    securityView.setVisibility(visibility);
  }

  private void showPopupActionsImpl(
      boolean canManagedContent,
      boolean canParentalControl,
      boolean canDelete,
      boolean canChangeName,
      boolean canChangeAvatar,
      final long profile_id,
      final int profile_position,
      final String profile_name,
          final View profileView) {
    // Only permitted actions are added, in the order avatar, parental controls, manage content,
    // name, delete. Each item's string resource id is also the id passed back on click.
    List<ContextualMenuDialog.MenuItem> items = new ArrayList<ContextualMenuDialog.MenuItem>();
    if (canChangeAvatar) {
      items.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_change_profile_avatar));
    }
    if (canParentalControl) {
      items.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_parental_controls));
    }
    if (canManagedContent) {
      items.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_manage_content));
    }
    if (canChangeName) {
      items.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_change_name));
    }
    if (canDelete) {
      items.add(new ContextualMenuDialog.MenuItem(R.string.menu_manage_delete_profiles));
    }
    Dialog menu = new ContextualMenuDialog(getActivity(), items, new ContextualMenuDialog.OnContextualMenuItemClick() {
      @Override
      public void onItemClick(View v, int itemId) {
        if (itemId == R.string.menu_manage_manage_content) {
          LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.PROFILE_PROFILES_MANAGE);
          showManageContent(profile_id);
        } else if (itemId == R.string.menu_manage_parental_controls) {
          showParentalControlActivity(profile_id);
        } else if (itemId == R.string.menu_manage_delete_profiles) {
          showDeleteProfileDialog(profile_position, profile_name);
        } else if (itemId == R.string.menu_manage_change_name) {
          // Renaming and avatar changes rebuild the Profile from the adapter cursor at the row
          // position. They do nothing if the cursor is missing or closed.
          if (mProfileAdapter.getCursor() == null || mProfileAdapter.getCursor().isClosed()){
            return;
          }
          Profile p = new Profile((SmartProfileCursor)mProfileAdapter.getCursor(), profile_position);
          showChangeNameDialog(p);
        } else if (itemId == R.string.menu_manage_change_profile_avatar) {
          if (mProfileAdapter.getCursor() == null || mProfileAdapter.getCursor().isClosed()){
            return;
          }
          Profile p = new Profile((SmartProfileCursor)mProfileAdapter.getCursor(), profile_position);

          // fix the display if there is no avatar yet.
          int id = Profile.getAvatarId(p.getProfileId(), getActivity().getContentResolver());
          // An avatar id of 0 means no avatar yet. The row's text placeholder is hidden and the
          // avatar made fully opaque before the picker opens.
          if (id == 0) {
              if (profileView != null) {
                  View avatarTextView = profileView.findViewById(R.id.profile_avatar_text);
                  View avatarView = profileView.findViewById(R.id.profile_avatar);
                  avatarTextView.setVisibility(View.GONE);
                  avatarView.setAlpha(1f);
              }
          }

          showAvatarPickerDialogImpl(p);
        } else {
          // Only the five ids added above can arrive here, so any other id is treated as an error.
          throw new RuntimeException("Unexpected context menu item");
        }
      }
    });
    try {
      menu.show();
    }
    catch (WindowManager.BadTokenException e) {
      ; // Do nothing
    }
  }

  private AlertDialog buildDeleteDialog() {
    AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getActivity());

    deleteBuilder.setIcon(0);
    deleteBuilder.setMessage(R.string.manage_dialog_delete_profile_msg);
    deleteBuilder.setPositiveButton(
        R.string.delete,
        (dialog, whichButton) -> {
            // The selection read here was stored by showDeleteProfileDialog just before showing.
            // The Profile is rebuilt from that cursor row and handed to the ViewModel for
            // deletion.
            int index = mProfileAdapter.getSelection();
            Profile p = new Profile((SmartProfileCursor) mProfileAdapter.getCursor(), index);
            mViewModel.deleteProfile(p);
    });
    deleteBuilder.setNegativeButton(
        android.R.string.cancel,
        (dialog, whichButton) -> mDeleteDialog.cancel());

    return deleteBuilder.create();
  }

  private void showDeleteProfileDialog(int index, String title) {
    // With the internet unreachable, the Wi-Fi settings screen opens instead of the delete dialog.
    if (mConnectivityClient.isInternetUnreachable()) {
      Log.d(TAG, "Internet is unreachable, showing wifi dialog");
      final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
      startActivity(intent);
    } else {
      // The row index is stored in the adapter because the shared delete dialog's button reads it
      // back from there.
      mProfileAdapter.setItemSelection(index);
      mDeleteDialog.setTitle(getString(R.string.manage_dialog_delete_profile_title, title));
      try {
        mDeleteDialog.show();
      }
      catch (WindowManager.BadTokenException e) {
        ; // Do nothing
      }
    }
  }

  private void showChangeNameDialog(Profile p) {
    View newNameView = View.inflate(getActivity(), R.layout.profile_edit_name_dialog, null);
    final int max = getResources().getInteger(R.integer.profile_name_max_length);

    p.getProfileId();
    p.getType();
    String oldName = p.getFirstName();

    // Names longer than the input limit are clipped. With a limit of 10, an 11-character name
    // keeps its first 10 characters.
    if (oldName.length() > max) {
      oldName = oldName.substring(0, max);
    }

    final String oldNameFinal = oldName;

    EditText editText = (EditText) newNameView.findViewById(R.id.name_input);
    editText.setText(oldName);
    // The whole name is selected, so typing replaces it.
    editText.setSelection(0, oldNameFinal.length());

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.menu_manage_change_name);
    builder.setView(newNameView);
    builder.setNegativeButton(
        android.R.string.cancel,
        (dialog, id) -> dialog.dismiss());
    builder.setPositiveButton(
        android.R.string.ok,
        (dialog, id) -> {
            // Empty input comes back null, and other input is trimmed. A name of only spaces
            // becomes "" after trimming, so it also hits the empty check and shows the error
            // toast.
            String newName = getProfileNameInput(dialog, R.id.name_input);

            if (TextUtils.isEmpty(newName)) {
              Toast.makeText(getActivity(), R.string.input_error_no_name, Toast.LENGTH_LONG)
                      .show();
              return;
            }

            // The new name is compared with the clipped old name, so confirming an unchanged name
            // sends no update.
            if (!newName.equals(oldNameFinal)) { // change the name if it changed from before
              mViewModel.changeProfileName(p, newName);
            }
            dialog.dismiss();
            new HideKeyboardHelper(getActivity()).hideKeyboard();
    });
    builder.setCancelable(true);
    builder.show();
  }

  /**
   * The DialogInterface is cast to Dialog to look up the EditText in the dialog's own view tree.
   */
  private static String getProfileNameInput(final DialogInterface dialog, final int resId) {
    final Dialog dlg = (Dialog) dialog;
    final EditText text = (EditText) dlg.findViewById(resId);
    final String name = text.getText().toString();
    if (TextUtils.isEmpty(name)) {
      return null;
    }
    return name.trim();
  }

  private void showManageContent(long profileId) {
    ProfileUtils.onManageProfilesContent(getActivity(), profileId, fromQuickSettings());
  }

  private void showParentalControlActivity(long profileId) {
    // Parental controls open in the activity matching the pane mode, with the profile id and the
    // quick-settings flag as extras.
    startActivity(new Intent(getActivity(), mDualPane ? ProfileV5Activity.class : ProfileV5SinglePaneActivity.class)
            .putExtra("profileId", profileId)
            .putExtra("inQuickSettings", fromQuickSettings()));
  }

    private void showAvatarPickerDialogImpl(Profile p) {
        Profile.ProfileInfo pi = Profile.createInfoFromProfile(p);
        long id = pi.getId();
        // An id of 0 is treated as invalid and only logged, with no activity started.
        if (id != 0) {
            startActivity(new Intent(getActivity(), mDualPane ? ProfileV5Activity.class : ProfileV5SinglePaneActivity.class)
                    .putExtra("profile_info", pi));
        }
        else {
            Log.w(TAG, "showAvatarPickerDialogImpl: Invalid profile ID!");
        }
    }

    /**
     * Sizes the list to show every row at once. The height is the sum of each row's measured
     * height plus one divider between each pair. For example, 3 rows of 100px with a 2px divider
     * give 300 + 2 × 2 = 304.
     */
    private void setHeightFromProfileItem() {
        if (mProfileAdapter == null) {
            return;
        }

        int h = 0;
        for (int i = 0; i < mProfileAdapter.getCount(); i++) {
            // Passing a null convertView inflates a fresh row for each position. measure(0, 0)
            // uses UNSPECIFIED in both directions, so each row reports its natural height.
            View view = mProfileAdapter.getView(i, null, mProfileGallery);
            view.measure(0, 0);
            h += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = mProfileGallery.getLayoutParams();
        params.height = h + (mProfileGallery.getDividerHeight() * (mProfileAdapter.getCount() - 1));
        mProfileGallery.setLayoutParams(params);
    }

    // never opened from quick settings
    private boolean fromQuickSettings () {
      return false;
    }
}

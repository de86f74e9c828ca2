/*
 * Shows the shop wishlist inside a screen that either has its own sub action bar or uses the
 * activity title and options menu. onCreateView binds to CloudRequestService and takes the
 * activity-scoped ShopViewModel, and onViewCreated picks the bar mode and then loads profiles.
 * When the service connects, its credentials are passed to the view model. The profile result
 * decides the next step: a child profile without the shop feature sees only a message, and any
 * other result starts a wishlist catalog load and adds a ShopSearchFragment child.
 */
package com.lorvoro.lib.shop.V2;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.model.ProfileHelper.AccountState;
import app.model.ProfileHelper.FeatureFlags;
import model.ProfileRepository.ProfileLoader;
import model.ProfileRepository.ProfileState;

import com.lorvoro.app.lib.R;

import com.bn.cloud.CloudRequestService;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.profiles.ProfileLayoutUtils;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.view.SubActionBar;

import paging.PageKeyListener;

import com.bn.cloud.ServiceUnavailableException;

import com.bn.nook.constants.ShopConstants;

import com.bn.nook.model.ShopQuery;

import com.lorvoro.styleutils.NookStyle;


public class WishListFragment extends Fragment implements
    CloudRequestService.ServiceListener, PageKeyListener {
  private static final String LOG_TAG = "WishListFragment";

  private View.OnClickListener searchClickListener;
  /**
   * Set only when onCreateOptionsMenu runs, which needs setHasOptionsMenu(true) from the
   * no-sub-action-bar branch of onViewCreated.
   */
  private Menu menu;
  private CloudRequestService cloudRequestService;
  private ShopViewModel viewModel;
  /**
   * Stays null until showWishlistFragment runs, and each non-disabled profile update replaces it
   * with a new instance.
   */
  ShopSearchFragment listFragment;
  private LinearLayout loadingView;
  protected AccountState profile;
  private FeatureFlags profileSession;
  private TextView loadingText;
  private boolean showSubActionBar;
  private SubActionBar subActionBar;

  @Override
  public void onCreateOptionsMenu(
      @NonNull Menu menu, @NonNull MenuInflater inflater) {
    // The menu is inflated with the activity's inflater, and the inflater parameter is never used.
    MenuInflater menuInflater = requireActivity().getMenuInflater();
    menuInflater.inflate(R.layout.wishlist_searh_bar_menu, menu);
    this.menu = menu;
    super.onCreateOptionsMenu(menu, requireActivity().getMenuInflater());
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = getActivity().getLayoutInflater().inflate(
        R.layout.wishlist_fragment, container, false);
    // Binding is undone in release(), called from onDestroyView or on disconnect. A
    // ServiceUnavailableException is only logged, so the fragment carries on without credentials.
    try {
      CloudRequestService.bind(getActivity(), this);
      Log.d(LOG_TAG, "onViewCreated: Made Request to BnCloudRequestSvcManager for handler");
    } catch (ServiceUnavailableException e) {
      Log.e(LOG_TAG, Log.getStackTraceString(e));
    }
    loadingText = view.findViewById(R.id.loading_view_text);
    loadingView = view.findViewById(R.id.loading_view);
    // Because the model is scoped to the activity, it outlives this fragment's view and is the
    // same instance any other caller gets from this activity.
    viewModel = new ViewModelProvider(requireActivity()).get(ShopViewModel.class);
    getLifecycle().addObserver(viewModel);
    // Built once so every setRightAction call gets the same listener instance.
    searchClickListener = v -> onSearchClick(v);
    return view;
  }

  @Override
  public void onDestroyView() {
    release();
    super.onDestroyView();
  }

  @Override
  public void onNextPageKeyEvent(KeyEvent keyEvent) {
    // A next-page key is passed on as a key-down, and a previous-page key as a key-up.
    viewModel.setKeyDown(keyEvent);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    int itemId = item.getItemId();

    // This launches the same search as onSearchClick, with the same arguments.
    if (itemId == R.id.action_search) {
      LaunchUtils.startSearchActivity(requireActivity(), null, 5);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }


  @Override
  public void onPreviousPageKeyEvent(KeyEvent keyEvent) {
    viewModel.setKeyUp(keyEvent);
  }

  public void onRefresh() {
    // The child's progress indicator is shown before the view model is told a sync finished.
    listFragment.largeProgress.setVisibility(View.VISIBLE);
    viewModel.onSyncComplete();
  }

  @Override
  public void onServiceConnectedBnCloudRequestSvc(
      @NonNull CloudRequestService cloudRequestService) {
    this.cloudRequestService = cloudRequestService;
    // Credentials reach the view model whenever the service connects, which may be before or after
    // the catalog load starts.
    viewModel.setCredentials(cloudRequestService);

  }

  @Override
  public void onServiceDisconnectedBnCloudRequestSvc() {
    // A disconnect drops the service reference through the same path as onDestroyView.
    release();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // If the detail container is visible, the sub action bar shows the title and search action.
    // Otherwise the activity title and options menu do.
    showSubActionBar = ProfileLayoutUtils.isDetailContainerVisible(getView());
    subActionBar = getView().findViewById(R.id.sub_actionbar);
    if (!showSubActionBar) {
      NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.wishlist));
      subActionBar.setVisibility(View.GONE);
      setHasOptionsMenu(true);
    } else {
      subActionBar.setSubActionBarTitle(getString(R.string.wishlist));
      subActionBar.setVisibility(View.VISIBLE);
    }
    loadProfiles();
    // This is non-null only when this instance already ran showWishlistFragment before its view
    // was recreated.
    if (listFragment != null) {
      listFragment.setTopMargin();
    }
  }

  public void loadProfiles() {
    // A load error is handled as a null state, so the wishlist is still shown.
    ProfileLoader.LOAD(requireActivity()).onSuccess(v -> updateProfileState(v)).onError(e -> onProfileError(e));
  }

  private void onProfileError(Object e) {
    updateProfileState(null);
  }

  private void updateProfileState(ProfileState state) {
    // The profile callback can arrive after the fragment is detached, and getString or getActivity
    // would then fail.
    if (!isAdded()) {
      return;
    }
    // A null state leaves profile and flags null, and isWishlistDisabled then returns false.
    AccountState toastProfile = state != null ? state.getProfile() : null;
    //digest up featureFlags to do proper shop children check
    profileSession = state != null ? state.getFeatureFlags() : null;
    Log.d(LOG_TAG, toastProfile == null ? "profile null" :
        "profileId =" + toastProfile.getId() + ", name=" + toastProfile.getName() +
            ", isChild=" + toastProfile.isChild());
    profile = toastProfile;
    if (isWishlistDisabled(profileSession)) {
      // The message gets the profile name, or an empty string if there is no profile.
      loadingText.setText(getString(R.string.kids_disable_wishlist_message,
          profile != null ? profile.getName() : ""));
      subActionBar.setRightAction(null, null);
      if (!showSubActionBar) {
        // The menu exists only in options-menu mode.
        menu.findItem(R.id.action_search).setVisible(false);
      }
    } else {
      subActionBar.setRightAction(ContextCompat.getDrawable(getActivity(),
          R.drawable.bn_ic_ab_wishlist_search), searchClickListener);
      loadingView.setVisibility(View.GONE);
      launchWishlistList();
      showWishlistFragment();
    }
  }

  /**
   * For example, a child profile whose flags lack "shop" gives true. The same child with null
   * flags, or any adult profile, gives false.
   */
  private boolean isWishlistDisabled(FeatureFlags featureFlags) {
    // A child profile whose feature flags lack the shop feature has no wishlist.
    return profile != null &&
        profile.isChild() && featureFlags != null && !featureFlags.isEnabled("shop");
  }

  private void onSearchClick(View v) {
    LaunchUtils.startSearchActivity(requireActivity(), null, 5);
  }

  private void launchWishlistList() {
    ShopQuery thumbnailLoadTask = new ShopQuery(ShopQuery.QueryType.CustomList).
        setLabel(getActivity().getString(R.string.my_wishlist));
    // The list id is the ordinal of the WishList constant, not a fixed number.
    thumbnailLoadTask.setId(ShopConstants.CustomList.WishList.ordinal());

    Intent intent = new Intent();
    intent.putExtras(thumbnailLoadTask.getBundle());
    // The intent carries only the query bundle, which sets the custom list kind, title
    // and wishlist id.
    viewModel.initFromIntent(requireActivity(), intent);
    // The load must follow initFromIntent so that it uses the wishlist query.
    viewModel.startCatalogLoad();
  }

  private void showWishlistFragment() {
    listFragment = new ShopSearchFragment();
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    // The child uses the view model's catalog entry type once the catalog is ready or a wishlist
    // search is active, and LIST otherwise.
    if (viewModel.isCatalogReady() || viewModel.isWishlistSearch()) {
      listFragment.setViewTypeAndMode(viewModel.getCatalogEntry(), false,
          true, showSubActionBar);
    } else {
      listFragment.setViewTypeAndMode(LibraryViewType.LIST, false,
          true, showSubActionBar);

    }
    ft.replace(R.id.fragment_container, listFragment);
    // This can run from an asynchronous profile callback after the state is saved, where a plain
    // commit would throw IllegalStateException.
    ft.commitAllowingStateLoss();
  }

  private void release() {
    // The null check lets release run twice, once on disconnect and again on onDestroyView,
    // without a second unbind. The finally block clears the reference even when unbind throws.
    if (cloudRequestService != null) {
      try {
        cloudRequestService.unbind();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        cloudRequestService = null;
      }
    }
  }

}

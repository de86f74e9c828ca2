/*
 * Shows the library's all-titles list on top of the shared base fragment and adds four things to
 * it: a chain of one-time tutorial tips, a settings pop-over, a side-stack child fragment and
 * empty-state messages that depend on the media type. Tips run as a sequence. showFirstEligibleTip
 * picks the first pending tip, replaceTip shows it one second later, and dismissing it schedules
 * the next check one second after that. The side stack follows the view model's side-panel
 * LiveData, which is observed from onActivityCreated. Tip and pop-over work is posted to one
 * main-thread handler, so onDestroy can cancel all pending work before it dismisses the windows.
 */
package com.lorvoro.lib.library.alltitles;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.UiPreferences;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.MenuPopupWindow;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.view.LibrarySettingsPopOver;
import com.lorvoro.productview.LibraryGridProductView;
import com.lorvoro.productview.LibraryListProductView;

import app.library.base.LibraryBaseFragment;
import app.library.base.LibraryDataSource;
import app.library.base.LibraryListView;
import app.model.ProfileHelper;
import app.ui.LibraryUtils;

import java.util.Arrays;
import java.util.List;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;

public class LibraryAllTitlesFragment extends LibraryBaseFragment {
   private static final String TAG = "LibraryAllTitlesFragment";
   /**
    * Returned in this order by getSortTypeOptions. AUTHOR also switches on adjustGridWidth in
    * updateCursorView.
    */
   private static final LibrarySortType[] sortTypes = new LibrarySortType[]{
      LibrarySortType.MOST_RECENT, LibrarySortType.TITLE, LibrarySortType.AUTHOR};
   /**
    * All delayed tip and pop-over work goes through this handler. Because of that,
    * removeCallbacksAndMessages(null) in onDestroy cancels every pending show.
    */
   private final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Created lazily in showMorePopup and reused while non-null. It is set back to null by its
    * dismiss listeners, dismissMorePopup, onConfigurationChanged and onDestroy.
    */
   private LibrarySettingsPopOver morePopup;
   /**
    * One window per TipType. Each is created lazily in showFirstEligibleTip, reused across
    * showings and set to null only in onDestroy.
    */
   private MenuPopupWindow filterTip;
   private MenuPopupWindow moreTip;
   private MenuPopupWindow viewTypeTip;
   private MenuPopupWindow downloadTip;
   private View sideStackContainer;
   /**
    * Makes sure the progress-0 broadcast in updateCursorView goes out at most once per fragment
    * instance.
    */
   private boolean sideloadBroadcastSent = false;

   public LibraryAllTitlesFragment() {
   }

   private boolean isTipShowing(MenuPopupWindow toolTip) {
      return toolTip != null && toolTip.isShowing();
   }

   /**
    * Does not open the pop-over directly. It goes through the 500 ms delayed post.
    */
   private void onMoreButtonClicked(View view) {
      scheduleMorePopup();
   }

   /**
    * Kept as a field so each onResume passes the same instance. LiveData ignores a repeated
    * observe call with the same owner and observer, so no duplicate observer is added.
    */
   private final Observer<Boolean> checkedObserver = checked -> setCheckedFromLiveData(checked);

   private void setCheckedFromLiveData(Boolean checked) {
      // A null LiveData value counts as unchecked.
      boolean isChecked = checked != null && checked;
      if (downloadSwitch != null) {
         // Calls setChecked only when the state differs, so an unchanged value causes no redundant
         // toggle.
         if (isChecked != downloadSwitch.isChecked()) {
            downloadSwitch.setChecked(isChecked);
         }
      }
   }

   private void onShowSideStackChanged(Boolean show) {
      // The adapter is detached before either branch. A null value, or anything other than TRUE,
      // hides the side stack.
      recyclerView.setAdapter(null);
      if (Boolean.TRUE == show) showSideStack();
      else hideSideStack();
   }

   private void onSideloadEnableClicked(LibrarySection mediaType, View view) {
      // Progress code 2 is broadcast on every click, whichever branch below runs.
      AppSettingsUtils.broadcastSideloadProgress(getContext(), 2);
      // Three outcomes. If sideloading is possible and no folder URI is stored, the prompt is
      // shown. Otherwise, if the permission flag is off, a rescan is requested, the flag is set
      // and the plain empty message is shown. Otherwise nothing more happens.
      if (ActivityHelper.isSideloadPossible() && !AppSettingsUtils.hasNookFolderUri(getContext())) {
         ActivityHelper.showSideloadPrompt(getContext(), "launch_sideload");
      } else if (!AppSettingsUtils.isSideloadPermissionEnabled(getContext())) {
         Intent rescanIntent = new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT");
         ActivityHelper.sendBroadcast(getContext(), rescanIntent);
         AppSettingsUtils.setSideloadPermissionEnabled(getContext(), true);
         // Shows the plain empty message with no action button, so the enable button goes away
         // once it has been pressed.
         emptyView.show(-1, null, getString(mediaType.getEmptyDeviceMsg()), null, null);
         refreshSideloadPermission();
      }
   }

   /**
    * Used by showEmptyState as a fallback when the current media type has no case of its own. It
    * is posted rather than called directly.
    */
   private void selectAllMediaType() {
      if (viewModel != null) {
         viewModel.selectMediaType(LibrarySection.ALL, getTitlesType());
      }
   }

   /**
    * Any exception thrown while showing is logged and swallowed, so a tip that cannot be placed
    * never propagates an error.
    */
   private static void showTipAt(MenuPopupWindow toolTip, View anchor, Rect pos) {
      try {
         toolTip.showAtRect(anchor, pos);
      } catch (Exception e) {
         Log.d(TAG, "Show mToolTips error: " + e);
      }
   }

   /**
    * Returns silently unless there is a context, the fragment is visible to the user, the filter
    * bar is shown and an anchor exists. Only after these checks pass is the tutorial flag cleared,
    * before positioning, so the tip counts as seen even if showing it later fails.
    */
   private void showTip(Context packageContext, TipType tipType,MenuPopupWindow toolTips) {
      if (packageContext == null) return;
      if (!isVisible() || !getUserVisibleHint()) return;
      // Do not show tip if title is hidden
      if (filterBar == null || filterBar.getVisibility() == View.GONE) {
         return;
      }
      View anchor = findTipAnchor(tipType);
      if (anchor == null) {
         return;
      }
      UiPreferences.setTutorialFlag(tipType.mKey, false);
      int[] pos = new int[2];
      // Window coordinates of the anchor. The rect starts as the anchor's exact bounds and is then
      // adjusted per type. DOWNLOAD keeps the bounds unchanged.
      anchor.getLocationInWindow(pos);
      Rect rect = new Rect(pos[0], pos[1], pos[0] + anchor.getWidth(),
                           pos[1] + anchor.getHeight());

      if (tipType == TipType.FILTER) {
         // Example: screen width 1200, anchor at x=900 with width 100. left = 900 - (600 + 100) =
         // 200. On an EPD device 80 is added back, giving 280.
         rect.left -= activity.getScreenWidth() / 2 + anchor.getWidth();
         if (EpdUtils.isEpdDevice()) {
            rect.left += anchor.getWidth() * 4 / 5;
         }
         rect.top = 10;
         // The bottom is raised by the anchor height divided by the type's parameter. For FILTER
         // the divisor is 3, so a 90 px anchor raises the bottom by 30.
         rect.bottom -= anchor.getHeight() / tipType.mPositionHackParam;
         toolTips.setCompact(false);
      } else if (tipType != TipType.DOWNLOAD) {
         // MORE and VIEW_TYPE are pinned against the right edge. For example, 1200 - 100 = 1100,
         // and an EPD device subtracts a further 25 to give 1075. With VIEW_TYPE's divisor of 12,
         // a 96 px anchor raises the bottom by 8.
         rect.left = activity.getScreenWidth() - anchor.getWidth();
         if (EpdUtils.isEpdDevice()) {
            rect.left -= anchor.getWidth() / 4;
         }
         rect.top = 10;
         rect.bottom -= anchor.getHeight() / tipType.mPositionHackParam;
         // Compact mode with a four-anchor-width horizontal offset applies only to the MORE tip in
         // split-window mode. All other non-download tips reset compact to false, because the
         // window object is reused.
         if (tipType == TipType.MORE && DeviceUtils.isInSSplitWindow(activity)) {
            toolTips.setCompact(true);
            toolTips.setOffsetX(anchor.getWidth() * 4);
         } else {
            toolTips.setCompact(false);
         }
      }
      toolTips.setText(getString(tipType.mTipResId));
      if (tipType == TipType.DOWNLOAD) {
         // The download tip clears the popup's content views and inflates its own layout into the
         // content view.
         ViewGroup layout = (ViewGroup) toolTips.getContentView();
         layout.removeAllViews();
         View.inflate(getContext(), R.layout.popover_content_tips_library_download, layout);
      }
      // Dismissing the tip checks for the next tip one second later. dismissTip removes this
      // listener first, so programmatic dismissals do not continue the chain.
      toolTips.setOnDismissListener(() -> scheduleNextTip(tipType));
      // The show is posted, not run inline, so it goes through the handler that onDestroy clears.
      mainHandler.post(() -> {
         showTipAt(toolTips, anchor, rect);
      });
   }

   private void showNextTipIfNeeded(TipType tipType) {
      // All four TipType constants pass true, so every dismissal re-runs tip selection.
      if (tipType.mShowNextTip) {
         showFirstEligibleTip();
      }
   }

   private void scheduleNextTip(TipType tipType) {
      mainHandler.postDelayed(() -> showNextTipIfNeeded(tipType), 1000);
   }

   /**
    * Both dismiss callbacks only clear the reference, so the next showMorePopup builds a fresh
    * pop-over.
    */
   private void onMorePopupDismissedNoAnchor( ) {
      morePopup = null;
   }


   private void onMorePopupDismissed( ) {
      morePopup = null;
   }

   /**
    * Reuses the current pop-over if there is one. It is anchored on the toolbar's last action view
    * when one is found, and otherwise shown relative to the fragment's root view.
    */
   private void showMorePopup() {
      final FragmentActivity activity = getActivity();
      if (activity == null) return;
      if (morePopup == null) {
         morePopup = new LibrarySettingsPopOver(activity);
      }

      View anchor = findTipAnchor(TipType.MORE);
      if (anchor == null) {
         // no menu anchor: show relative to the fragment view
         morePopup.setCentered(false);
         morePopup.showAt(getView(), false);
         morePopup.show();
         morePopup.setOnDismissListener(this::onMorePopupDismissedNoAnchor);
      } else {
         int[] pos = new int[2];
         anchor.getLocationInWindow(pos);
         Rect rect = new Rect(pos[0], pos[1], pos[0] + anchor.getWidth(),
                              pos[1] + anchor.getHeight());
         if (EpdUtils.isEpdDevice()) {
            // On EPD devices the rect moves left by a quarter of the anchor width. A 100 px anchor
            // gives a shift of 25.
            rect.left -= anchor.getWidth() / 4;
         }
         morePopup.showAtRect(anchor, rect, false);
         morePopup.show();
         morePopup.setOnDismissListener(this::onMorePopupDismissed);
      }
   }

   /**
    * A window of this type that is already showing is dismissed without chaining, then shown again
    * after one second. This is how a visible tip gets re-placed after a configuration change.
    */
   private void replaceTip(Context packageContext,TipType tipType, MenuPopupWindow toolTips) {
      if (isTipShowing(toolTips)) {
         dismissTip(toolTips);
      }
      mainHandler.postDelayed(() -> showTip(packageContext, tipType, toolTips), 1000);
   }

   private void updateSubtitle(LibrarySection mediaType, LibrarySortType sortType)
   {
      // Both values must be non-null. Otherwise the title keeps its previous text and enabled
      // state. Result: media type text, " by ", sort type text.
      if (mediaType != null && sortType != null) {
         filterBar.setTitleEnabled(true);
         filterBar.setTitleText(mediaType.toString(), " by ", sortType.toString());
      }
   }

   private void resizeSideStackContainer() {
      // Resizes only when the container is visible. A hidden container keeps its width until
      // showSideStack sets it again.
      if (sideStackContainer != null && sideStackContainer.getVisibility() == View.VISIBLE) {
         sideStackContainer.getLayoutParams().width = LibraryUtils.getAvailableWidth(getActivity());
      }
   }
   private void refreshSideloadPermission() {
      Context context = getContext();
      if (context == null) {
         return;
      }
      // Acts only while DOCS is selected. The main folder permission is checked first, and the
      // SD-card volume only when that one is not needed.
      if (viewModel.getMediaTypesLive(getTitlesType()).getValue() != LibrarySection.DOCS) {
         return;
      }
      if (AppSettingsUtils.needsNookFolderPermission(context)) {
         ActivityHelper.updateSideloadState(context, false, "launch_sideload");
      } else if (AppSettingsUtils.needsSdCardNookFolderPermission(context, LaunchUtils.getMountedVolumeName())) {
         ActivityHelper.updateSideloadStorage(context, false, "launch_sideload");
      }
   }

   /**
    * The declaration order matches the order in which showFirstEligibleTip checks the types.
    * Arguments are the preference key, the tip text, the divisor applied to the anchor height in
    * showTip, and whether dismissing the tip chains to the next one.
    */
   private enum TipType{
      FILTER("pref_lib_filter_hint",
             R.string.library_filter_sort_tip_text,3,true),
      MORE("pref_lib_more_hint", R.string.library_more_tip_text,
           3,true),
      VIEW_TYPE("pref_lib_view_toggle_hint", R.string.library_view_toggle_tip_text,
                12,true),
      DOWNLOAD("pref_lib_download_hint", R.string.library_download_tip_text,
                13,true);
      public final boolean mShowNextTip;
      public final int mTipResId;
      public final String mKey;
      public final int mPositionHackParam;

      TipType(String key, int tipResId,int pos,boolean show) {
         mKey = key;
         mTipResId = tipResId;
         mPositionHackParam = pos;
         mShowNextTip = show;
      }
   }

   private void dismissTip(MenuPopupWindow toolTip) {
      // The listener is cleared before dismissing so that this dismissal does not schedule another
      // tip.
      toolTip.setOnDismissListener(null);
      toolTip.dismiss();
   }

   /**
    * Runs only when there is an activity, for a LibraryViewModel in all-titles mode, with no
    * filter, archive or unused view active. At most one tip type is chosen per call: the first
    * whose preference flag is still true (true when unset) or whose window is currently showing.
    */
   private void showFirstEligibleTip() {
      if (getActivity() == null) {
         return;
      }
      if (viewModel instanceof LibraryViewModel) {
         LibraryViewModel libraryViewModel = (LibraryViewModel) this.viewModel;
         boolean isAllTypes = libraryViewModel.getTitlesType() == LibraryBaseViewModel.TitlesType.ALL;
         // don't show tips if there is any filter active or archive view displayed
         boolean isAnyFilterActive = libraryViewModel.getFilterActive().getValue() == Boolean.TRUE ||
         libraryViewModel.getArchivedMode().getValue() == Boolean.TRUE || (libraryViewModel.getUnusedLive() != null &&
           libraryViewModel.getUnusedLive().getValue() == Boolean.TRUE);

         if (!isAllTypes || isAnyFilterActive) {
            return;
         }
         // a tip is (re)shown if it is still pending or currently showing
         if (UiPreferences.getTutorialFlag(TipType.FILTER.mKey,true) ||
             isTipShowing(filterTip)) {
            if (filterTip == null) {
               filterTip = MenuPopupWindow.create(getActivity(),MenuPopupWindow.PopupStyle.TIP_V5);
            }
            replaceTip(getActivity(), TipType.FILTER, filterTip);
         } else if (UiPreferences.getTutorialFlag(TipType.MORE.mKey,true) ||
           isTipShowing(moreTip)) {
            if (moreTip == null) {
               moreTip = MenuPopupWindow.create(getActivity(), MenuPopupWindow.PopupStyle.TIP_V5);
            }
            replaceTip(getActivity(), TipType.MORE, moreTip);
         } else if (UiPreferences.getTutorialFlag(TipType.VIEW_TYPE.mKey,true) ||
            isTipShowing(viewTypeTip)) {
            if (viewTypeTip == null) {
               viewTypeTip = MenuPopupWindow.create(getActivity(), MenuPopupWindow.PopupStyle.TIP_V5);
            }
            replaceTip(getActivity(), TipType.VIEW_TYPE, viewTypeTip);
         } else if (UiPreferences.getTutorialFlag(TipType.DOWNLOAD.mKey,true)
                    || isTipShowing(downloadTip)) {
            if (downloadTip == null) {
               downloadTip = MenuPopupWindow.create(getActivity(),MenuPopupWindow.PopupStyle.TIP_V5);
            }
            replaceTip(getActivity(), TipType.DOWNLOAD, downloadTip);
         }
      }
   }

   /**
    * Returns null when no anchor is found. Any exception raised while searching, such as a missing
    * activity, toolbar or filter bar, is logged and also produces null.
    */
   private View findTipAnchor(TipType tipType) {
      try {
         if (tipType == TipType.FILTER) {
            return filterBar.getFilterAnchor();
         }
         else if (tipType == TipType.VIEW_TYPE) {
            return filterBar.getViewToggleAnchor();
         }
         else if (tipType == TipType.MORE) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            // Scans the toolbar's children from the end. The first ActionMenuView found supplies
            // its last child as the anchor. A toolbar without one falls through to the final log.
            for(int i = toolbar.getChildCount() - 1; i >= 0; --i) {
               View currentChild = toolbar.getChildAt(i);
               if (currentChild instanceof ActionMenuView) {
                  ActionMenuView actionMenuView = (ActionMenuView) currentChild;
                  return actionMenuView.getChildAt(actionMenuView.getChildCount()-1);
               }
            }
         } else if (tipType == TipType.DOWNLOAD) {
            // Picks the first visible status icon whose top lies in the upper 80% of the list.
            // With a 1000 px list, the offset must be in 0 to 799 px, so icons near the bottom
            // edge are skipped.
            for(int i = 0; i < recyclerView.getChildCount(); ++i){
               View currentChild = recyclerView.getChildAt(i);
               View statusIcon = null;
               if (currentChild instanceof LibraryListProductView) {
                  statusIcon = ((LibraryListProductView) currentChild).getStatusIconView();
               } else if (currentChild instanceof LibraryGridProductView) {
                  statusIcon = ((LibraryGridProductView) currentChild).getStatusIconView();
               }
               if (statusIcon != null && statusIcon.getVisibility() == View.VISIBLE) {
                  int[] listPosition = new int[2];
                  int[] iconPosition = new int[2];
                  recyclerView.getLocationOnScreen(listPosition);
                  statusIcon.getLocationOnScreen(iconPosition);
                  int distanceY = iconPosition[1] - listPosition[1];
                  if (distanceY >= 0 &&
                      distanceY < (float)recyclerView.getHeight() * 0.8) {
                     return statusIcon;
                  }
               }
            }
            // DOWNLOAD returns here directly, so it never reaches the generic failure log below.
            return null;
         }
      } catch (Exception e) {
         Log.d(TAG, "getTipsAnchor failed " + tipType + ", " + e);
         return null;
      }
      Log.d(TAG, "getTipsAnchor with type: " + tipType + " failed.");
      return null;
   }

   /**
    * Only acts on a pop-over that is showing. It is rebuilt and shown again after 500 ms instead
    * of simply closing.
    */
   public void dismissMorePopup() {
      if (morePopup != null && morePopup.isShowing()) {
         morePopup.dismiss();
         morePopup = null;
         scheduleMorePopup();
      }
   }

   @Override
   protected void updateCursorView(@NonNull LibraryListView adapter, LibrarySection mediaType, LibrarySortType SortType) {
      Log.d(TAG, "LibraryAllTitlesFragment onAdapterCreate");
      // The pending-item state is captured before super runs, so the branch below depends on the
      // state on entry.
      adjustGridWidth = SortType == LibrarySortType.AUTHOR;
      boolean hasPendingItem = pendingItemId != null;
      super.updateCursorView(adapter, mediaType, SortType);
      // When a pending item exists, the restore of the side-panel selection and the scroll are
      // both skipped.
      if (viewModel instanceof LibraryViewModel && !hasPendingItem) {
         if (Boolean.TRUE == ((LibraryViewModel) viewModel).getSidePanel().getValue()) {
            Product p = ((LibraryViewModel)viewModel).getSelectedProduct();
            if (p != null) {
               onProductSelected(p);
            }
         }

         int lastPosToJump = getTitleCount();
         Log.d(TAG, "LibraryAllTitlesFragment onAdapterCreate: mediaType = " + mediaType + ", sortType = " + SortType
                + ", count = " + adapter.getViewType() + ", lastPosition = " + lastPosToJump
                + ", getLastItemIndex() = " + getLastItemIndex());

         // The target is clamped to the last adapter index. For example, a title count of 50 with
         // 21 adapter items scrolls to 20.
         if (lastPosToJump > getLastItemIndex())
            lastPosToJump = getLastItemIndex();
         scrollToPosition(lastPosToJump);
      }
      resizeSideStackContainer();
      Log.d(TAG, "LibraryAllTitlesFragment onAdapterCreate: mSideloadSuccessBroadcastSent = " + sideloadBroadcastSent);
      // A last index above 0 means at least two adapter items. The broadcast happens only for DOCS
      // and only once.
      if (sideloadBroadcastSent == false) {
         if (getLastItemIndex() > 0 && mediaType.equals(LibrarySection.DOCS)) {
            AppSettingsUtils.broadcastSideloadProgress(getContext(), 0);
            sideloadBroadcastSent = true;
         }
      }
   }

   // Inherit from LibraryBaseFragment
   @Override
   protected List<LibrarySection> getMediaTypeOptions() {
      // Raw cast of the view model's media-type list. This may be null before the LiveData has a
      // value.
      return (List) viewModel.getMediaTypeListLive().getValue();
   }

   @Override
   protected View.OnClickListener getHeaderClickListener() {
      return this::onMoreButtonClicked;
   }

   @Override
   protected boolean isMediaTypeVisible(LibrarySection mediaType) {
      if (viewModel == null) {
         return false;
      } else {
         // Returns whatever selectMediaType reports for the given type under the all-titles type.
         // A missing view model reports false.
         return viewModel.selectMediaType(mediaType, getTitlesType());
      }
   }

   @Override
   protected List<LibrarySortType> getSortTypeOptions() {
      return Arrays.asList(sortTypes);
   }

   @Override
   protected void setMediaType(LibrarySection mediaType) {
      // The media type comes from the argument and the sort type from the view model. The sideload
      // state is then refreshed for the new type.
      updateSubtitle(mediaType, viewModel.getSortTypeLive(getTitlesType()).getValue());
      refreshSideloadPermission();
   }

   @Override
   protected void setSortType(LibrarySortType sortType) {
      // Mirror of setMediaType. Here the media type is read from the view model and the new sort
      // type is taken from the argument.
      updateSubtitle(viewModel.getMediaTypesLive(getTitlesType()).getValue(),sortType);
   }

   @Override
   protected LibraryBaseViewModel.TitlesType getTitlesType() {
      return LibraryBaseViewModel.TitlesType.ALL;
   }

   @Override
   protected LibraryDataSource createViewModel() {
      // Scoped to the activity, so the same LibraryViewModel instance is shared by anything else
      // in that activity requesting it.
      return new ViewModelProvider(requireActivity()).get(LibraryViewModel.class);
   }

   @IdRes
   @Override
   protected int getBaseLayoutId() {
      return R.id.library_all_base_layout;
   }

   @Override
   protected void showEmptyState() {
      // Both views are required. Without them nothing is changed.
      if ((recyclerView == null) || (emptyView == null)) return;

      LibrarySection mediaType = viewModel.getMediaTypesLive(getTitlesType()).getValue();

      if (mediaType == null) {
         // not ready yet, keep waiting
         return;
      }

      switch (mediaType) {
         case DOCS:
            Log.d(TAG, "setupEmptyView --> " +
                    "Permission Enable: " + AppSettingsUtils.isPermissionMissing(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) +
                    " StorageUriRequested: " + AppSettingsUtils.hasNookFolderUri(getContext()) +
                    " isSideloadPermissionEnable: " + AppSettingsUtils.isSideloadPermissionEnabled(getContext()));
            // Checked in this order: a kids profile with the viewSideloaded feature off gets a
            // personalised message with no action. A missing storage read permission gets an
            // enable button. Everything else gets the type's plain empty message.
            ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(getContext().getContentResolver());
            ProfileHelper.FeatureFlags featureFlags = ProfileHelper.getFeatureFlags(getContext(),
                    accountState.profileId);
            if (ProfileHelper.isKidsProfile(getContext()) && !featureFlags.isEnabled("viewSideloaded")) {
               emptyView.show(-1, null, getString(R.string.empty_device_files_sideloading_disabled_kids, accountState.getDisplayName()), null,null);
            } else if (AppSettingsUtils.isPermissionMissing(getContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
              emptyView.show(-1, null, getString(R.string.empty_device_files_sideloading_disabled),
                 getString(R.string.action_enable_sideloading),
                 view -> {
                     onSideloadEnableClicked(mediaType, view);});
            } else {
               emptyView.show(-1, null, getString(mediaType.getEmptyDeviceMsg()), null, null);
            }
            // if list is already present, we can show super's data
            if (!super.isListEmpty()) {
               // White background over a visible list, so existing items remain shown alongside
               // the empty message.
               recyclerView.setBackgroundResource(R.color.solid_white);
               recyclerView.setVisibility(View.VISIBLE);
            }
            break;

         case ALL:
            // ALL sets only a category on the empty view, with no explicit message.
            emptyView.setCategory(EmptyStateView.EmptyCategory.ALL_ITEMS);
            break;

         case UNSUPPORTED:
            emptyView.show(-1, null, getString(mediaType.getEmptyDeviceMsg()), null, null);
            break;

            // Any other media type switches to ALL on a later main-thread message and returns
            // early, so the empty view is not made visible on this pass.
            default:
               mainHandler.post(() -> selectAllMediaType());
               return;
      }

         // Reached only for DOCS, ALL and UNSUPPORTED.
         emptyView.setVisibility(View.VISIBLE);
   }

   @Override
   protected View.OnTouchListener getTouchListener() {
      // Only a LibraryActivity host supplies a touch listener. Any other host gets null.
      if (getActivity() instanceof LibraryActivity) {
         return ((LibraryActivity) getActivity()).getTouchListener();
      } else {
         return null;
      }
   }

   @Override
   protected boolean isListEmpty() {
      // The base check wins first. After that, a single adapter item is treated as a header only,
      // either when getItemCount3 is also 1, or for DOCS when the header count is exactly 1.
      if (super.isListEmpty()) return true;
      LibrarySection mediaType = viewModel.getMediaTypesLive(getTitlesType()).getValue();
      RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
      LibraryListView libraryListAdapter = adapter instanceof LibraryListView ? ((LibraryListView)adapter) : null;
      boolean listEmpty = libraryListAdapter != null && libraryListAdapter.getItemCount3() == 1
                          && adapter != null && adapter.getItemCount() == 1; // header only -> no items in list
      listEmpty |= (mediaType == LibrarySection.DOCS)
                  && adapter != null && adapter.getItemCount() == 1 // header only -> no items in list
                  && libraryListAdapter != null &&
                  libraryListAdapter.getHeaderCount() == 1; // only header is shown -> no items in list

      return listEmpty;
   }

   @Override
   protected boolean hasDownloadSwitch() {
      // The download switch is always requested for this fragment, and checkedObserver keeps it in
      // sync.
      return true;
   }

   @Override
   protected boolean hasBottomDivider() {
      if (viewModel instanceof LibraryViewModel) {
         // True if any of the first three flags is TRUE or any of the last four is FALSE. Null
         // values match neither. For example, downloadedOnly null with preorderedOnly FALSE gives
         // true.
         if (Boolean.TRUE ==  ((LibraryViewModel)viewModel).getDownloadedOnly().getValue()
               || Boolean.TRUE ==  ((LibraryViewModel)viewModel).getAnnotatedOnly().getValue()
               || Boolean.TRUE ==  ((LibraryViewModel)viewModel).getUnreadOnly().getValue()
               || Boolean.FALSE ==  ((LibraryViewModel)viewModel).getPreorderedOnly().getValue()
               || Boolean.FALSE ==  ((LibraryViewModel)viewModel).getSamplesOnly().getValue()
               || Boolean.FALSE ==  ((LibraryViewModel)viewModel).getInShelves().getValue()
               || Boolean.FALSE ==  ((LibraryViewModel)viewModel).getUnsupportedOnly().getValue()) {
            return true;
         }
         else {
            return false;
         }
      }
      else {
         return super.hasBottomDivider();
      }
   }

   @Override
   protected boolean hasTopDivider() {
      if (viewModel instanceof LibraryViewModel) {
         // The divider is hidden only when the side panel is TRUE and the controller is not
         // retaining state. onCreate sets retain state to true.
         return Boolean.TRUE != ((LibraryViewModel) viewModel).getSidePanel().getValue() || controller.isRetainState();
      } else {
         return super.hasTopDivider();
      }
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      // Tips are offered only when the fragment becomes user-visible inside a LibraryActivity.
      if (isVisibleToUser && getActivity() instanceof LibraryActivity) {
         showFirstEligibleTip();
      }
   }

   @Override
   public void onActivityCreated(@Nullable Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Bound to the view lifecycle owner, so the side-stack observer ends with the view.
      if (viewModel instanceof LibraryViewModel) {
         ((LibraryViewModel) viewModel).getSidePanel().observe(getViewLifecycleOwner(), p -> onShowSideStackChanged(p));
      }
   }

   @Override
   public void onConfigurationChanged(@NonNull Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      resizeSideStackContainer();
      // A showing pop-over is closed and reopened after 500 ms so it is placed against the new
      // layout. A showing tip is re-placed by showFirstEligibleTip.
      if (morePopup != null && morePopup.isShowing()) {
         morePopup.dismiss();
         morePopup = null;
         scheduleMorePopup();
      }
      showFirstEligibleTip();
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
      // Retain state is set here, before any divider check, and hasTopDivider depends on it.
      controller.setRetainState(true);
   }

   @Override
   public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
      Log.d(TAG, "onCreateOptionsMenu");
      // Clearing first keeps repeated onCreateOptionsMenu calls from adding this menu's items
      // twice.
      menu.clear();
      inflater.inflate(R.layout.library_all_titles, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Log.d(TAG, "onDestroy");
      // Pending posts are cancelled first, so no delayed tip or pop-over can appear after the
      // dismissals below.
      mainHandler.removeCallbacksAndMessages(null);
      if (isTipShowing(filterTip)) dismissTip(filterTip);
      if (isTipShowing(moreTip)) dismissTip(moreTip);
      if (isTipShowing(viewTypeTip)) dismissTip(viewTypeTip);
      if (isTipShowing(downloadTip)) dismissTip(downloadTip);
      if (morePopup != null && morePopup.isShowing()) {
         morePopup.dismiss();
      }
      morePopup = null;
      filterTip = null;
      moreTip = null;
      viewTypeTip = null;
      downloadTip = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      ((LibraryActivity) getActivity()).getProductLauncher().clearPendingLaunch();
      // The pending product launch has been cleared above, whichever item was chosen. Unknown ids
      // go to the base class.
      int id = item.getItemId();
      if (id == R.id.action_manage_storage) {
         LaunchUtils.manageStorage(getActivity());
         return true;
      }
      else if (id == R.id.action_manage_progress) {
         Intent intent = new Intent("com.lorvoro.lib.library.MANAGE_PROGRESS");
         getActivity().startActivity(intent);
         return true;
      }
      else if (id == R.id.action_settings) {
         // The settings item opens the same delayed pop-over as the header click.
         scheduleMorePopup();
         return true;
      }
      else if (id == R.id.action_view_archive) {
         ((LibraryActivity) getActivity()).showArchive();
         return true;
      }
      else if (id == R.id.action_epd_account) {
         CommonLaunchUtils.openShopSettings(requireContext());
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      super.onPause();
      Log.d(TAG, "LibraryAllTitlesFragment onPause");
      saveScrollPosition();
   }

   @Override
   public void onPrepareOptionsMenu(@NonNull Menu menu) {
      super.onPrepareOptionsMenu(menu);

      if (viewModel instanceof LibraryViewModel) {

         // Kids accounts lose the manage-storage item. A null account state keeps it.
         ProfileHelper.AccountState accountState = ((LibraryViewModel)viewModel).getAccountState().getValue();

         if (accountState != null && accountState.isKidsAccount()) {
            menu.removeItem(R.id.action_manage_storage);
         }
      }

      // The account item stays only on EPD devices that are not color EPD.
      if (!EpdUtils.isEpdDevice() || EpdUtils.isEpdColor()) {
         menu.removeItem(R.id.action_epd_account);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      Log.d(TAG, "onResume");
      // Tips are offered on resume only when the fragment is both visible and user-visible.
      if (isVisible() && getUserVisibleHint()) {
         showFirstEligibleTip();
      }
      if (viewModel instanceof LibraryViewModel) {
         ((LibraryViewModel)viewModel).getDownloadedOnly().observe(getViewLifecycleOwner(), checkedObserver);
      }
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
      super.onViewCreated(view, bundle);
      // May be null if the layout lacks this id. The side-stack methods then return without doing
      // anything.
      sideStackContainer = view.findViewById(R.id.side_fragment_container);
   }

   ///////////////////////////////////side stack/////////////////////////////////////////////////////

   protected void hideSideStack() {
      // Hides the container and shows the progress view, then removes the tagged child only if it
      // is a ShelfSideStackFragment. The commit allows state loss, so it can run after state is
      // saved.
      if (sideStackContainer == null) return;

      sideStackContainer.setVisibility(View.GONE);
      progressView.setVisibility(View.VISIBLE);

      Fragment fragment = getChildFragmentManager().findFragmentByTag("LibrarySideStackTitlesFragment");
      if (fragment instanceof ShelfSideStackFragment) {
         FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
         transaction.remove(fragment);
         transaction.commitAllowingStateLoss();
      }
   }

   public void setSelectedProductId(String productId) {
      // Read in updateCursorView. While non-null, it suppresses the side-panel reselection and the
      // scroll restore there.
      pendingItemId = productId;
   }

   public void setSelectedProduct(Product product) {
      setSelectedProductId((product == null) ? null : product.getId());
   }

   /**
    * Sizes the container to the available width before showing it. The tagged child fragment is
    * reused when present and created otherwise.
    */
   protected void showSideStack() {
      if (sideStackContainer == null) return;

      // open the fragment container and set the width to the available screen width
      sideStackContainer.getLayoutParams().width = LibraryUtils.getAvailableWidth(getActivity());
      sideStackContainer.setVisibility(View.VISIBLE);
      progressView.setVisibility(View.VISIBLE);

      String tag = "LibrarySideStackTitlesFragment";
      Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
      ShelfSideStackFragment sideStack = (fragment instanceof ShelfSideStackFragment)
                                         ? (ShelfSideStackFragment)fragment
                                         : new ShelfSideStackFragment();

      // The adapter is cleared even on a reused fragment. Returning early when the fragment is
      // already added avoids adding it twice under the same tag.
      sideStack.clearAdapter();

      if (sideStack.isAdded()) return;

      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.add(R.id.side_fragment_container, sideStack, tag);
      transaction.commitAllowingStateLoss();
   }

   protected int getLastItemIndex() {
      RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
      // Counts the header. No adapter gives 0, and an adapter with zero items gives -1.
      return adapter == null ? 0 : adapter.getItemCount() - 1;
   }

   public String getFilterTitleText() {
      if (filterBar != null) {
         return filterBar.getTitletext();
      }
      // Null when the filter bar is not available.
      return null;
   }

   public void scheduleMorePopup() {
      // Each call posts its own delayed show. Because showMorePopup reuses the existing pop-over,
      // repeated calls do not build extra instances.
      mainHandler.postDelayed(this::showMorePopup, 500);
   }
}

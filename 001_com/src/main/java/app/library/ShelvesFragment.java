/*
 * Shows the library's shelves page. It fills the shared library fragment base with shelf-specific
 * sort options, layout, padding, empty state and menu, and reads view and sort state from the
 * activity-scoped view model. It also shows one-time hint popups, anchored on the new-shelf menu
 * item or, when custom sorting is selected, on the filter bar's edit button. Hints are requested
 * on resume, visibility and configuration changes, then shown after a 500 ms delay. Dismissing a
 * hint while the sort is custom requests the custom-sort hint next. The host activity, captured on
 * attach and cleared on detach, supplies the touch listener, strings and new-shelf dialog.
 */
package app.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.model.ProfileHelper;

import app.library.adapter.LibraryProductAdapter;
import app.library.base.LibraryBaseFragment;
import app.library.base.LibraryDataSource;
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType;
import com.lorvoro.app.lib.R;
import app.ui.LibraryUtils;

import com.bn.nook.util.UiPreferences;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.MenuPopupWindow;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.LibraryViewType;
import com.lorvoro.lib.library.alltitles.LibraryActivity;
import com.lorvoro.lib.library.alltitles.LibraryViewModel;
import com.lorvoro.lib.widget.GridItemDecoration;
import com.lorvoro.lib.widget.ListItemDecoration;

import java.util.Arrays;
import java.util.List;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;

/**
 * Fragment to show "Shelves" view in the Library tab.
 */
public class ShelvesFragment extends LibraryBaseFragment {

    /**
     * Sort choices offered on this page, in order. CUSTOM also enables reordering while the filter
     * bar is editing, as isCustomSortEnabled shows.
     */
    private static final LibrarySortType[] SORT_OPTIONS = {
            LibrarySortType.MOST_RECENT,
            LibrarySortType.SHELF_NAME,
            LibrarySortType.SHELF_NAME_Z_A,
            LibrarySortType.CUSTOM
    };
    /**
     * The current hint popup, or null when there is none. Clearing it lets the next hint be
     * created.
     */
    private MenuPopupWindow shelfHintPopup;
    private LibraryActivity libraryActivity;

    @Override
    protected void setMediaType(LibrarySection section) {
        // No action needed.
    }

    @Override
    protected void setSortType(LibrarySortType sort) {
        // Closes the filter bar popup before updating the subtitle. Choosing CUSTOM also requests
        // the custom-sort hint.
        dismissFilterBarPopup();
        updateSortSubtitle(sort);
    }

    @Override
    protected void applyViewType(LibraryViewType appliedViewType) {
        super.applyViewType(appliedViewType);
        dismissFilterBarPopup();
    }

    @Override
    protected @IdRes
    int getBaseLayoutId() {
        return R.id.library_shelves_base_layout;
    }

    @Override
    protected void updateItemDecoration(LibraryViewType viewType, boolean isTabletLandscapeLayout, boolean isTabletPortraitLayout, int padding) {
        // On EPD devices the current decorations are left unchanged.
        if (EpdUtils.isEpdEnabled()) {
            return;
        }
        // Every existing decoration is removed first, so switching layouts never stacks a list
        // decoration on a grid decoration.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
        if (LibraryUtils.isListLayout(viewType)) {
            recyclerView.setBackgroundResource(R.color.solid_white);
            // The tablet landscape and portrait flags are passed as 1 or 0.
            recyclerView.addItemDecoration(new ListItemDecoration(padding, isTabletLandscapeLayout ? 1 : 0, isTabletPortraitLayout ? 1 : 0));
        } else {
            recyclerView.setBackgroundResource(R.color.nook_v5_primary_color_5);
            recyclerView.addItemDecoration(new GridItemDecoration(padding, isTabletLandscapeLayout ? 1 : 0, isTabletPortraitLayout ? 1 : 0, false));
        }
    }

    @Override
    protected Point computeItemCounts(LibraryViewType viewType, LibrarySection section) {
        // Outside EPD the adapter computes the counts from the activity. On EPD the base
        // calculation is used.
        if (!EpdUtils.isEpdEnabled()) {
            return LibraryProductAdapter.Companion.computeSize(libraryActivity);
        }
        return super.computeItemCounts(viewType, section);
    }

    @Override
    protected void showEmptyState() {
        emptyView.setCategory(EmptyStateView.EmptyCategory.SHELVES);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setOnEmptyStateClickListener(this::onEmptyStateClicked);
    }

    @Override
    protected Rect computePadding(@NonNull Context context, LibraryViewType viewType, int width) {
        Rect padding = super.computePadding(context, viewType, width);
        if (EpdUtils.isEpdEnabled()) {
            return padding;
        }
        // Example: outside EPD the base padding grows by dimen_16dp on both the left and the
        // right, while top and bottom stay as computed.
        padding.left += getResources().getDimensionPixelSize(R.dimen.dimen_16dp);
        padding.right += getResources().getDimensionPixelSize(R.dimen.dimen_16dp);
        return padding;
    }

    @Override
    protected View.OnTouchListener getTouchListener() {
        // Null until the fragment is attached to its activity, and again after it is detached.
        return libraryActivity != null ? libraryActivity.getTouchListener() : null;
    }

    @Override
    protected List<LibrarySortType> getSortTypeOptions() {
        return Arrays.asList(SORT_OPTIONS);
    }

    @Override
    protected TitlesType getTitlesType() {
        return TitlesType.SHELVES;
    }

    @Override
    protected LibraryDataSource createViewModel() {
        // Scoped to the activity, so this page shares one LibraryViewModel instance with the
        // activity's other fragments.
        return new ViewModelProvider(requireActivity()).get(LibraryViewModel.class);
    }

    @Override
    protected LibraryViewType getViewType() {
        // The list layout is shown without covers on this page, and GRID is the fallback when
        // there is no view model or LiveData. A null LiveData value is returned as it is.
        if (viewModel != null && viewModel.getViewTypeLiveData(getTitlesType()) != null) {
            LibraryViewType value = (LibraryViewType) viewModel.getViewTypeLiveData(getTitlesType()).getValue();
            return (value == LibraryViewType.LIST) ? LibraryViewType.LIST_WITHOUT_COVER : value;
        } else {
            return LibraryViewType.GRID;
        }
    }

    @Override
    protected boolean isCustomSortEnabled() {
        // Custom ordering is active only with CUSTOM sort and the filter bar in edit mode.
        return viewModel.getSortLiveData(TitlesType.SHELVES).getValue() == LibrarySortType.CUSTOM && filterBar.isEditing();
    }

    private void showShelfHint(boolean showCustom) {
        // Hints are only requested while the fragment is resumed.
        if (!isResumed()) {
            return;
        }
        // The tutorial flag defaults to true, meaning not yet viewed, and showHintForAnchor sets
        // it to false once the hint is about to appear.
        boolean hintViewed = !UiPreferences.getTutorialFlag(showCustom ? "pref_lib_new_custom_sort_shelf_hint" : "pref_lib_new_shelf_hint", true);
        // An already viewed hint is only shown again when it is currently on screen
        if (hintViewed && (shelfHintPopup == null || !shelfHintPopup.isShowing())) {
            return;
        }
        // A hint that is still showing is dismissed and replaced, so it can be placed again
        // against the current anchor.
        if (shelfHintPopup != null && shelfHintPopup.isShowing()) {
            shelfHintPopup.dismiss();
            shelfHintPopup = null;
        }
        // After the delay, showHintForAnchor checks again that an activity is attached and the
        // fragment is visible, because either may have changed in the meantime.
        new Handler().postDelayed(() -> showHintForAnchor(showCustom), 500L);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // libraryActivity stays null for a context that is not an Activity. The hint and menu
        // paths check it before use.
        if (context instanceof Activity) {
            libraryActivity = (LibraryActivity) context;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showShelfHint(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu for this fragment.
        this.setHasOptionsMenu(true);
        setAdjustWidthForLargeCover(true);
        controller.setOptionsEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so only the shelves items remain.
        menu.clear();
        if (getActivity() != null) {
            getActivity().closeOptionsMenu();
        }
        inflater.inflate(R.menu.library_shelves, menu);
        ProfileHelper.AccountState state = ProfileHelper.getAccountState(getContext().getContentResolver());
        ProfileHelper.FeatureFlags flags = ProfileHelper.getFeatureFlags(getContext(), state.profileId);
        boolean isSignedIn = ProfileHelper.isSignedIn(getActivity());
        // For a signed-in user, the new-shelf item is shown with the viewSideloaded flag and
        // hidden when neither viewSideloaded nor entitleBooks is set. In every other case it keeps
        // its inflated visibility.
        if (isSignedIn) {
            if (flags.hasFlag("viewSideloaded")) {
                menu.findItem(R.id.action_new_shelf).setVisible(true);
            } else if (!flags.hasFlag("entitleBooks")) {
                menu.findItem(R.id.action_new_shelf).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shelfHintPopup = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that delayed hint callbacks see null and return early.
        libraryActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The dialog opens only while an activity is attached. Other items fall through to the
        // base class.
        if (libraryActivity != null && id == R.id.action_new_shelf) {
            libraryActivity.getProductLauncher().showNewShelfDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hint is requested only when no popup exists and the page is visible to the user.
        if (isVisible() && getUserVisibleHint() && shelfHintPopup == null) {
            showShelfHint(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Requests the new-shelf hint when the page becomes visible while an activity is attached.
        if (isVisibleToUser && libraryActivity != null) {
            showShelfHint(false);
        }
    }

    private void showHintAt(View anchor, Rect rect) {
        shelfHintPopup.showAt(anchor, rect);
    }

    private void showHintForAnchor(boolean showCustom) {
        if (libraryActivity == null || !isVisible()) {
            return;
        }
        View anchor;
        // The custom hint anchors on the filter bar's edit button and the other hint on the
        // new-shelf action view. Without an anchor view nothing is shown and the flag stays set.
        if (showCustom) {
            anchor = filterBar.getEditButtonAnchor();
        } else {
            anchor = requireActivity().findViewById(R.id.action_new_shelf);
        }
        if (anchor == null) {
            return;
        }
        // Marked as viewed before display, so later requests skip this hint unless a popup is
        // still showing.
        UiPreferences.setTutorialFlag(showCustom ? "pref_lib_new_custom_sort_shelf_hint" : "pref_lib_new_shelf_hint", false);

        int[] anchorLocationInWindow = new int[2];
        anchor.getLocationInWindow(anchorLocationInWindow);
        Rect rect = new Rect(
                anchorLocationInWindow[0],
                anchorLocationInWindow[1],
                anchorLocationInWindow[0] + anchor.getWidth(),
                anchorLocationInWindow[1] + anchor.getHeight());
        // Example: an anchor at window y 200 with height 90 gives top 0 and bottom 200 + 90 - 30 =
        // 260, so the rectangle runs from the top of the window to two thirds of the way down the
        // anchor.
        rect.top = 0;
        rect.bottom -= anchor.getHeight() / 3;
        // An existing popup is reused. The null check after create stops the setup if creation
        // returned nothing.
        if (shelfHintPopup == null) {
            shelfHintPopup = MenuPopupWindow.create(libraryActivity, MenuPopupWindow.TipStyle.TIP_V5);
        }
        if (shelfHintPopup != null) {
            shelfHintPopup.setMessage(libraryActivity.getString(showCustom ? R.string.library_new_custom_sort_shelf_tip_text : R.string.library_new_shelf_tip_text));
            shelfHintPopup.setOnDismissListener(this::onHintDismissed);
            // Posted through the anchor, so the popup is shown when the anchor's queue runs.
            anchor.post(() -> showHintAt(anchor, rect));
        }
    }

    private void onHintDismissed() {
        // Clearing the reference first lets showShelfHint build a new popup. With CUSTOM sort, the
        // custom-sort hint follows the dismissed one unless it has already been viewed.
        shelfHintPopup = null;
        if (LibrarySortType.CUSTOM == viewModel.getSortLiveData(TitlesType.SHELVES).getValue()) {
            showShelfHint(true);
        }
    }

    private void onEmptyStateClicked() {
        // Tapping the empty state starts a user-initiated sync, passing the current loading flag.
        LibraryUtils.onUserInitiatedSync(getActivity(), isLoading);
    }

    private void updateSortSubtitle(LibrarySortType sort) {
        // A null sort leaves the subtitle unchanged.
        if (sort == null) {
            return;
        }
        // The subtitle pairs the sort header string with the sort name and needs libraryActivity
        // to be attached.
        filterBar.setSubtitle("", libraryActivity.getString(R.string.sort_header), sort.toString());
        if (LibrarySortType.CUSTOM == sort) {
            showShelfHint(true);
        }
    }
}

/*
 * Shows the titles inside a library stack or shelf on top of the library base fragment, with the
 * activity-scoped LibraryViewModel deciding which sort options, menu, divider and click behaviour
 * apply. Sort changes go through setSortType to applySortSelection, which updates the filter bar
 * header and, for custom sort, schedules a one-time tip anchored to the filter bar's edit button.
 * The tip popup is created lazily, shown after a delay and dismissed when the fragment is
 * destroyed. Shelf menu actions and edit clicks go to the hosting LibraryActivity; with any other
 * host, edit clicks do nothing and menu items fall through to the base class.
 */
package com.lorvoro.lib.library.alltitles;

import android.app.Activity;
import android.content.Context;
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

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.UiPreferences;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.MenuPopupWindow;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.LibraryViewType;

import app.library.base.LibraryBaseFragment;
import app.library.base.LibraryBaseViewModel;
import app.library.base.LibraryListView;

import java.util.ArrayList;
import java.util.List;

import com.lorvoro.app.lib.R;

public class LibraryStackTitlesFragment extends LibraryBaseFragment{
    /**
     * Created on first use in showSortShelfHint; dismissed and cleared in onDestroy.
     */
    private MenuPopupWindow tipWindow;
    /**
     * Set in onAttach; the tip is only built and shown while this is non-null.
     */
    private LibraryActivity activity2;

    private void scheduleSortHint() {
        // Runs while the tutorial flag is still set (it defaults to true) or while a tip is
        // already on screen. An open tip is dismissed first so it can be shown again at the
        // anchor's current position. The new hint is posted to run 500 ms later.
        if (UiPreferences.getTutorialFlag("pref_lib_new_custom_sort_shelf_hint", true) || (tipWindow != null && tipWindow.isShowing())) {
            if (tipWindow != null && tipWindow.isShowing()) {
                tipWindow.dismiss();
            }
            new Handler().postDelayed(() -> showSortShelfHint(), 500);
        }
    }
    private void showTipAt(View anchor, Rect rect) {
        tipWindow.showAt(anchor, rect);
    }
    private void showSortShelfHint() {
        // Because the hint runs after a delay, the fragment may have become hidden by then, so
        // visibility is checked when the post fires.
        if (this.activity2 != null && isVisible()) {
            View anchor = this.filterBar.getEditButtonAnchor();
            if (anchor == null) {
                return;
            }
            // The flag is cleared before the tip is shown. After that, scheduleSortHint only runs
            // again while a tip is still showing.
            UiPreferences.setTutorialFlag("pref_lib_new_custom_sort_shelf_hint", false);
            int[] ps = new int[2];
            anchor.getLocationInWindow(ps);
            // Example: an anchor at window position (100, 40) that is 60 by 30 gives rect (100,
            // 40, 160, 70). Top is then set to 0, and bottom becomes 70 - 10 = 60, so the tip area
            // is (100, 0, 160, 60).
            Rect rect = new Rect(ps[0], ps[1], ps[0] + anchor.getWidth(), ps[1] + anchor.getHeight());
            rect.top = 0;
            rect.bottom -= anchor.getHeight() / 3;
            if (tipWindow == null) {
                this.tipWindow = MenuPopupWindow.create(this.activity2, MenuPopupWindow.Style.TIP_V5);
            }
            if (this.tipWindow != null) {
                this.tipWindow.setText(this.activity2.getString(R.string.library_new_custom_sort_shelf_list_tip_text));
                // Posting to the anchor defers the popup until the anchor's pending work has run.
                anchor.post(() -> showTipAt(anchor, rect));
            }
        }
    }

    private void onEditClicked(View v) {
        if (this.getActivity() instanceof LibraryActivity) {
            LibraryActivity activity = (LibraryActivity) this.getActivity();
             // Only a LibraryActivity host reacts. It tells its library fragment to turn the sync
             // state on.
             activity.getLibraryFragment().onSyncStateOn();
        }
    }

    @Override
    protected void updateCursorView(@NonNull LibraryListView listView, LibrarySection section, LibrarySortType sort) {
        if (viewModel == null) return;
        // The grid width adjustment follows periodical mode and must be set before the base class
        // rebuilds the view that uses it.
        adjustGridWidth = ((LibraryViewModel) viewModel).isPeriodicalMode();
        super.updateCursorView(listView, section, sort);
    }

    @Override
    protected void setMediaType(LibrarySection section) {
        // No-op.
    }

    @Override
    protected void setSortType(LibrarySortType sort) {
        // Any open filter bar popup is closed before the header is updated for the new sort.
        dismissFilterBarPopup();
        applySortSelection(sort);
    }

    @Override
    protected void applyViewType(LibraryViewType viewType) {
        super.applyViewType(viewType);
        dismissFilterBarPopup();
    }


    @Override
    protected LibraryListView wrapAdapter(LibraryListView adapter) {
        // Items become selectable and clickable only in stacks mode; otherwise the adapter is
        // returned unchanged.
        if(((LibraryViewModel)viewModel).isStacksMode()) {
            adapter.setSelectable(true);
            adapter.setClickable(true);
        }

        return adapter;
    }

    @Override
    protected @IdRes
    int getBaseLayoutId() {
        return R.id.library_stack_base_layout;
    }

    @Override
    protected View.OnClickListener getHeaderClickListener() {
        return v -> LibraryStackTitlesFragment.this.onEditClicked(v);
    }

    @Override
    protected void showEmptyState() {
        emptyView.setCategory(EmptyStateView.EmptyCategory.GENERAL_ERROR);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected View.OnTouchListener getTouchListener() {
        if (getActivity() instanceof LibraryActivity) {
            // Use the activity's touch listener.
            LibraryActivity activity = (LibraryActivity) getActivity();
            return activity.getTouchListener();
        }
        return null;
    }

    @Override
    protected List<LibrarySortType> getSortTypeOptions() {
        List<LibrarySortType> sortTypes = new ArrayList<>();

        sortTypes.add(LibrarySortType.MOST_RECENT);

        // A shelf means stacks mode where stacks are inactive or shelf stacks are turned off in
        // config. For example, stacks mode with stacks active and the flag on is not a shelf, so
        // it gets the A-Z and Z-A lists below. In that branch, periodical mode is checked before
        // stacks loaded, and stacks loaded before series mode, so only the first match adds
        // options.
        boolean isShelf = viewModel instanceof LibraryViewModel && ((LibraryViewModel)viewModel).isStacksMode() &&
                (!((LibraryViewModel)viewModel).isStacksActive() || !ConfigFlags.isShelfStacksEnabled(getActivity()));

        if(isShelf) {
            sortTypes.add(LibrarySortType.TITLE);
            sortTypes.add(LibrarySortType.AUTHOR);
            sortTypes.add(LibrarySortType.CUSTOM);
        } else {
            sortTypes.add(LibrarySortType.TITLE_A_Z);
            sortTypes.add(LibrarySortType.TITLE_Z_A);

            if (((LibraryViewModel) viewModel).isPeriodicalMode()) {
                sortTypes.add(LibrarySortType.NEWEST_OLDEST);
                sortTypes.add(LibrarySortType.OLDEST_NEWEST);
            } else if (((LibraryViewModel) viewModel).isStacksLoaded()) {
                sortTypes.add(LibrarySortType.AUTHOR_A_Z);
                sortTypes.add(LibrarySortType.AUTHOR_Z_A);
                sortTypes.add(LibrarySortType.SERIES_FIRST_LAST);
                sortTypes.add(LibrarySortType.SERIES_LAST_FIRST);
            } else if (((LibraryViewModel) viewModel).isSeriesMode()) {
                sortTypes.add(LibrarySortType.SERIES_FIRST_LAST);
                sortTypes.add(LibrarySortType.SERIES_LAST_FIRST);
            }
        }
        return sortTypes;
    }

    @Override
    protected LibraryBaseViewModel.TitlesType getTitlesType() {
        // Falls back to STACK when the view model is not a LibraryViewModel.
        return viewModel instanceof LibraryViewModel ? ((LibraryViewModel)viewModel).getStacksType() : LibraryBaseViewModel.TitlesType.STACK;
    }

    @Override
    protected LibraryBaseViewModel createViewModel() {
        // Scoped to the activity, so every fragment in the same activity gets the same view model
        // instance.
        return new ViewModelProvider(requireActivity()).get(LibraryViewModel.class);
    }

    @Override
    protected boolean isCustomSortEnabled() {
        // Reads the SHELVES_STACK sort whatever getTitlesType returns. It is true only while the
        // filter bar is in edit mode.
        return viewModel.getSortType(LibraryBaseViewModel.TitlesType.SHELVES_STACK).getValue() == LibrarySortType.CUSTOM && filterBar.isEditMode();
    }

    protected void applySortSelection(LibrarySortType sort) {
        if (sort == null) return;

        // The header gets an empty first value, the localized sort label, and the sort's toString
        // text.
        filterBar.setSortHeader("", this.getResources().getString(R.string.sort_header), sort.toString());
        if (LibrarySortType.CUSTOM == sort) {
            scheduleSortHint();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Kept so the tip popup and its text can be built from the host activity.
            this.activity2 = (LibraryActivity)context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class controller is marked active as soon as the fragment is created.
        controller.setActive(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // The menu is cleared first, so the shelf menu appears only in stacks mode, followed by
        // whatever the base class adds.
        menu.clear();
        if (viewModel instanceof LibraryViewModel) {
            if (((LibraryViewModel) viewModel).isStacksMode()) {
                inflater.inflate(R.menu.library_shelf_stack, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A showing tip is dismissed before its reference is dropped.
        if (tipWindow != null && tipWindow.isShowing()) {
            tipWindow.dismiss();
        }
        tipWindow = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (getActivity() instanceof LibraryActivity && viewModel instanceof LibraryViewModel) {
            LibraryActivity libraryActivity = (LibraryActivity) getActivity();
            LibraryProductHandler launcher = libraryActivity.getProductLauncher();
            LibraryViewModel vm = (LibraryViewModel) viewModel;
            // Each shelf action passes the current stacks product to the activity's launcher and
            // consumes the event. Any other item goes to the base class.
            if (vm != null) Log.d("LibraryStackTitlesFragment", "viewModel.getShelfProduct() = " +  vm.getStacksProduct());
            if (itemId == R.id.action_shelf_content) {
                Log.d("LibraryStackTitlesFragment", "onManageShelf");
                launcher.manageShelfContent(((LibraryViewModel) viewModel).getStacksProduct());
                return true;
            }
            if (itemId == R.id.action_rename_shelf) {
                Log.d("LibraryStackTitlesFragment", "onRenameShelf");
                launcher.renameShelf(((LibraryViewModel) viewModel).getStacksProduct());
                return true;
            }
            if (itemId == R.id.action_remove_shelf) {
                Log.d("LibraryStackTitlesFragment", "onRemoveShelf");
                launcher.confirmRemoveShelf(((LibraryViewModel) viewModel).getStacksProduct());
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean hasBottomDivider() {
        // Stacks mode or archived mode defers to the base class. Any of downloaded, annotated or
        // unread set to TRUE gives a divider. Otherwise, samples, in-shelves or unsupported
        // explicitly FALSE also gives one. A null value matches neither TRUE nor FALSE, so if all
        // six filters are null the result is false.
        if (viewModel instanceof LibraryViewModel) {
            if (((LibraryViewModel) viewModel).isStacksMode()) {
                return super.hasBottomDivider();
            }

            if (Boolean.TRUE == ((LibraryViewModel) viewModel).getArchivedMode().getValue())
                return super.hasBottomDivider();
            if (Boolean.TRUE == ((LibraryViewModel) viewModel).getDownloadedOnly().getValue() ||
                    Boolean.TRUE == ((LibraryViewModel) viewModel).getAnnotatedOnly().getValue() ||
                    Boolean.TRUE == ((LibraryViewModel) viewModel).getUnreadOnly().getValue())
                return true;
            if (Boolean.FALSE == ((LibraryViewModel) viewModel).getSamplesOnly().getValue()
                    || Boolean.FALSE == ((LibraryViewModel) viewModel).getInShelves().getValue()
                    || Boolean.FALSE == ((LibraryViewModel) viewModel).getUnsupportedOnly().getValue())
                return true;
            return false;
        }
        return super.hasBottomDivider();
    }

    @Override
    protected boolean hasSubHeader() {
        // A sub-header is always shown, whatever the mode.
        return true;
    }
}

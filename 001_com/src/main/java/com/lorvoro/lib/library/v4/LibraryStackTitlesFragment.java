/*
 * Supplies the list of titles shown inside a stack or shelf by filling in the hook methods of the
 * shared library base fragment. Most hooks read state from the activity-scoped LibraryViewModel,
 * such as shelf view, deep stack, periodical stacks and the filter LiveData, and fall back to base
 * behavior or defaults when the view model is some other type. Shelf actions in the options menu
 * and footer clicks are forwarded to the hosting LibraryActivity, so they only act under that
 * activity. Sort options, footer visibility, grid labels and adapter badges all change when a
 * shelf is being viewed.
 */
package com.lorvoro.lib.library.v4;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import com.bn.nook.util.SystemUtils;
import com.bn.nook.views.EmptyStateView;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.LibraryBaseFragment;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.library.widget.LibraryCursorAdapter;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.ArrayList;
import java.util.List;

public class LibraryStackTitlesFragment extends LibraryBaseFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left from earlier inflations, so the shelf items appear only
        // while the view model reports shelf view. The base class then adds its own items on top.
        menu.clear();
        if (mViewModel instanceof LibraryViewModel) {
            LibraryViewModel libVM = (LibraryViewModel) mViewModel;
            if (libVM.isInShelfView()) {
                // add menu item for shelf
                inflater.inflate(R.menu.library_shelf_stack, menu);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Both checks must pass; otherwise every item, the shelf ones included, falls through to
        // the base handler. Each shelf action works on the shelf product the view model currently
        // holds.
        if (getActivity() instanceof LibraryActivity && mViewModel instanceof LibraryViewModel) {
            LibraryViewModel libVM = (LibraryViewModel) mViewModel;

            LibraryProductHandler productHandler = ((LibraryActivity) getActivity()).getProductHandler();

            if (id == R.id.action_shelf_content) {
                // manage content of the selected shelf
                productHandler.onManageShelf(libVM.getShelfProduct());
                return true;
            } else if (id == R.id.action_rename_shelf) {
                // rename selected shelf
                productHandler.onRenameShelf(libVM.getShelfProduct());
                return true;
            } else if (id == R.id.action_remove_shelf) {
                // remove selected shelf
                productHandler.onRemoveShelf(libVM.getShelfProduct());
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LibraryBaseViewModel getViewModel() {
        // The model is scoped to the activity, so this fragment shares one LibraryViewModel with
        // the activity and with any fragment that asks for it the same way. Shelf and filter state
        // set elsewhere is therefore visible here.
        return ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);
    }

    @Override
    protected View.OnTouchListener getProductTouchListener() {
        // Outside LibraryActivity this returns null, and the base class gets no product touch
        // listener.
        if (getActivity() instanceof LibraryActivity) {
            return ((LibraryActivity) getActivity()).getProductTouchListener();
        }
        return null;
    }

    @Override
    protected LibraryBaseViewModel.TitlesType getTitlesType() {
        if (mViewModel instanceof LibraryViewModel) {
            return ((LibraryViewModel) mViewModel).getStackTitlesType();
        } else {
            // This default is used when the view model is not a LibraryViewModel.
            return LibraryBaseViewModel.TitlesType.STACK;
        }
    }

    @Override
    protected void setupEmptyView() {
        // An empty stack shows the general error state rather than a category-specific one.
        mEmptyView.setCategory(EmptyStateView.EmptyStateCategory.GENERAL_ERROR);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSortTypeChanged(LibraryConstants.SortType sortType) {
        updateFilterHeader(sortType);
    }

    @Override
    protected List<LibraryConstants.SortType> getSortTypeList()
    {
        List<LibraryConstants.SortType> sortTypes = new ArrayList<>();

        // all stack titles should support recent sort
        sortTypes.add(LibraryConstants.SortType.MOST_RECENT);

        // Shelf sorting applies in shelf view when the list is not a deep stack, or when
        // SystemUtils reports shelf stacks disabled. Example: a deep stack in shelf view with
        // shelf stacks enabled takes the else branch. It gets TITLE_A_Z and TITLE_Z_A instead of
        // TITLE and AUTHOR.
        if ((mViewModel instanceof LibraryViewModel)
                && ((LibraryViewModel) mViewModel).isInShelfView()
                && (!((LibraryViewModel) mViewModel).isInDeepStackView() || !SystemUtils.isShelfStackEnabled(getActivity()))) {

            // Sort options in shelves
            sortTypes.add(LibraryConstants.SortType.TITLE);
            sortTypes.add(LibraryConstants.SortType.AUTHOR);

        } else {

            // Every non-shelf list gets the two title sorts, and the checks below add at most one
            // more group. The checks run in order, so periodical stacks never get author or series
            // sorts. Example: an author stack ends with seven entries, MOST_RECENT, two title
            // sorts, two author sorts and two series sorts.
            sortTypes.add(LibraryConstants.SortType.TITLE_A_Z);
            sortTypes.add(LibraryConstants.SortType.TITLE_Z_A);

            if (((LibraryViewModel) mViewModel).isPeriodicalStacks()) {
                // for magazines
                sortTypes.add(LibraryConstants.SortType.NEWEST_OLDEST);
                sortTypes.add(LibraryConstants.SortType.OLDEST_NEWEST);
            } else if (((LibraryViewModel) mViewModel).isAuthorSortOptionSupported()) {
                // ebooks author stacks
                sortTypes.add(LibraryConstants.SortType.AUTHOR_A_Z);
                sortTypes.add(LibraryConstants.SortType.AUTHOR_Z_A);
                sortTypes.add(LibraryConstants.SortType.SERIES_FIRST_LAST);
                sortTypes.add(LibraryConstants.SortType.SERIES_LAST_FIRST);
            } else if (((LibraryViewModel) mViewModel).isSeriesSortOptionSupported()) {
                // ebooks author-and-title stacks
                sortTypes.add(LibraryConstants.SortType.SERIES_FIRST_LAST);
                sortTypes.add(LibraryConstants.SortType.SERIES_LAST_FIRST);
            }
        }

        return sortTypes;
    }

    /**
     * Stack lists always ask for a header item.
     */
    protected boolean isHeaderItemNeeded() {
        return true;
    }

    protected boolean isFooterItemNeeded() {
        // Shelf view, archive view, or a view model of another type defer to the base rule.
        // Otherwise the footer shows only when a library filter hides items: downloaded-only or
        // unread-only is on, or samples or shelved items are off. Because of the comparison
        // against Boolean constants, a null LiveData value counts as that filter not being active.
        if (!(mViewModel instanceof LibraryViewModel)
                || ((LibraryViewModel) mViewModel).isInShelfView()
                || (Boolean.TRUE == ((LibraryViewModel) mViewModel).getIsArchiveView().getValue())) {
            return super.isFooterItemNeeded();
        }

        return Boolean.TRUE == ((LibraryViewModel) mViewModel).getShowDownloadedItemsOnly().getValue()
                || Boolean.TRUE == ((LibraryViewModel) mViewModel).getShowUnreadItemsOnly().getValue()
                || Boolean.FALSE == ((LibraryViewModel) mViewModel).getShowSamples().getValue()
                || Boolean.FALSE == ((LibraryViewModel) mViewModel).getShowItemsInShelves().getValue();
    }

    @Override
    protected View.OnClickListener getFooterClickListener(){
        // The footer opens library settings through the activity's all-titles fragment; outside
        // LibraryActivity a click does nothing.
        return view -> {
            if (getActivity() instanceof LibraryActivity) {
                ((LibraryActivity) getActivity()).getAllTitleFragment().showLibrarySettings();
            }
        };
    }

    @Override
    protected void onMediaTypeChanged(LibraryConstants.MediaType mediaType) {
        // disable media type override.
    }

    protected void updateFilterHeader(LibraryConstants.SortType sortType) {
        // A null sort leaves the header as it is. Otherwise the header gets an empty first part,
        // then the sort label string, then the sort type's toString.
        if (sortType == null) {
            return;
        }
        mFilterHeader.setTitleText("", getResources().getString(R.string.sort_header), sortType.toString());
    }

    @Override
    protected void updateCursorView(LibraryItemCursor cursor, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        // The flag is only ever set to true here; other stacks leave whatever value it already
        // has, and it is set before the base update runs.
        if (((LibraryViewModel) mViewModel).isPeriodicalStacks() || ((LibraryViewModel) mViewModel).isInShelfView()) {
            // periodicals and shelves always show labels in grid
            mAlwaysShowLabelInGrid = true;
        }

        super.updateCursorView(cursor, mediaType, sortType);
    }

    protected LibraryCursorAdapter customizeAdapter(LibraryCursorAdapter adapter) {
        // archived content badges
        if (((LibraryViewModel) mViewModel).isInShelfView()) {
            // Inside a shelf the archived and unsupported badges are both turned on. Other stacks
            // leave the adapter's badge settings as they are, and the same adapter is returned.
            adapter.showArchivedBadge(true);
            adapter.showUnsupportedBadge(true);
        }
        return adapter;
    }
}

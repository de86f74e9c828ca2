/*
 * ManageArchiveStackFragment lists the titles of one stack on the manage-archive screen, built on
 * LibraryBaseFragment. Its data source is the current controller of the hosting
 * ManageArchiveActivity, and when that is a ManageContentViewModel, search text, select-all and
 * row clicks are wired to it. onCreateView looks up the button bar, the select-all row and the
 * tri-state box. onActivityCreated shows them only when the view model's source is a
 * ShelfSelectContent and then observes the stack selection state to redraw the list and the box.
 * The sort menu grows with what the stack holds: a series or periodical, several authors, or a
 * single series.
 */
package com.lorvoro.lib.library.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.TriBox;
import com.lorvoro.lib.library.MediaType;
import com.lorvoro.lib.library.SortOrder;
import com.lorvoro.lib.library.alltitles.StackFilters;
import com.lorvoro.lib.library.view.ToolbarSearchView;
import com.lorvoro.view.NookButtonBar;

import app.library.base.LibraryBaseFragment;
import app.library.base.LibraryDataSource;
import app.library.base.LibraryListView;

import java.util.ArrayList;
import java.util.List;

import com.lorvoro.app.lib.R;

public class ManageArchiveStackFragment extends LibraryBaseFragment {
    /**
     * Found in onCreateView; they stay null until then, or if super.onCreateView returned no view.
     */
    private @Nullable TriBox triBox;
    private @Nullable NookButtonBar buttonBar;
    private @Nullable View selectAllView;

    /**
     * Selects or clears every title of the stack, passing the tri-box's current checked state; it
     * is attached only after triBox was found, so triBox is set when this runs.
     */
    private void onSelectAllClicked(ManageContentViewModel viewModel, View v) {
        viewModel.selectAll(getActivity(), getTitlesType(), triBox.isChecked());
    }

    /**
     * Runs for each new stack selection state: it redraws every row, then shows the combined check
     * state on the tri-box if one exists.
     */
    private void refreshSelectionState(@Nullable TriBox.CheckState checkState) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) adapter.notifyDataSetChanged();
        if (triBox != null) {
            triBox.setState(checkState);
        }
    }

    private void onSearchTextChanged(ManageContentViewModel viewModel, final CharSequence actuallyNewText) {
        // A null text is passed on as null rather than converted, so the view model can tell a
        // cleared search from an empty string.
        viewModel.search(getContext(), getTitlesType(), actuallyNewText == null ? null : actuallyNewText.toString());
    }

    @Override
    protected LibraryListView wrapAdapter(LibraryListView adapter) {
        // Rows become clickable only for a ManageContentViewModel whose current filter is
        // supported; otherwise the adapter is returned unchanged apart from the layout.
        if (viewModel instanceof ManageContentViewModel &&
                !((ManageContentViewModel) viewModel).isUnsupportedFilter()) {
            adapter.setClickable(true);
        }
        if (hasSubHeader()) {
            adapter.setLayoutRes(R.layout.shelf_manage_content_header_item);
        }
        return adapter;
    }

    @Override
    protected boolean hasSubHeader() {
        return true;
    }

    /**
     * Left empty, so media type changes have no effect in the stack view.
     */
    @Override
    protected void setMediaType(MediaType view) {

    }

    @Override
    protected void setSortType(SortOrder item) {
        // Only updates the filter bar label through onSortChanged; the query itself is not touched
        // here.
        onSortChanged(item);
    }

    @IdRes
    @Override
    protected int getBaseLayoutId() {
        return R.id.manage_archive_stack_base_layout;
    }

    @Override
    protected void showEmptyState() {
        // Any empty result shows the general error category.
        emptyView.setCategory(EmptyStateView.Category.GENERAL_ERROR);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected View.OnTouchListener getTouchListener() {
        // Casts the host activity, so this fragment must be hosted by ManageArchiveActivity or a
        // ClassCastException follows.
        return ((ManageArchiveActivity) getActivity()).getNavigationHelper();
    }

    @Override
    protected List<SortOrder> getSortTypeOptions() {
        // The three title orders are always present and the checks below are exclusive and tried
        // in order; for a stack with several authors that is not a series or periodical, the list
        // becomes MOST_RECENT, TITLE_A_Z, TITLE_Z_A, AUTHOR_A_Z, AUTHOR_Z_A, SERIES_FIRST_LAST and
        // SERIES_LAST_FIRST.
        ArrayList<SortOrder> options = new ArrayList<>();
        options.add(SortOrder.MOST_RECENT);
        options.add(SortOrder.TITLE_A_Z);
        options.add(SortOrder.TITLE_Z_A);
        ManageContentViewModel p = null;
        if (viewModel instanceof ManageContentViewModel) {
            p = (ManageContentViewModel) viewModel;
        }
        if (p != null) {
            StackFilters.Companion stackFilters = StackFilters.Companion;
            if (stackFilters.isSeriesOrPeriodical(p.getStackProduct())) {
                options.add(SortOrder.NEWEST_OLDEST);
                options.add(SortOrder.OLDEST_NEWEST);
            } else if (stackFilters.hasMultipleAuthors(p.getStackProduct())) {
                options.add(SortOrder.AUTHOR_A_Z);
                options.add(SortOrder.AUTHOR_Z_A);
                options.add(SortOrder.SERIES_FIRST_LAST);
                options.add(SortOrder.SERIES_LAST_FIRST);
            } else if (stackFilters.hasSingleSeries(p.getStackProduct())) {
                options.add(SortOrder.SERIES_FIRST_LAST);
                options.add(SortOrder.SERIES_LAST_FIRST);
            }
        }
        return options;
    }

    @Override
    protected LibraryDataSource.TitlesType getTitlesType() {
        return LibraryDataSource.TitlesType.STACK;
    }

    @Override
    protected LibraryDataSource createViewModel() {
        // The view model is the activity's current controller, so this fragment and the activity
        // share one data source.
        return ((ManageArchiveActivity) getActivity()).getCurrentController();
    }

    protected void onSortChanged(SortOrder selected) {
        // A null order is ignored; otherwise the filter bar shows an empty first label, the sort
        // header and the order's toString.
        if (selected == null) {
            return;
        }
        filterBar.setLabels("", getResources().getString(R.string.sort_header),
                selected.toString());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.viewModel instanceof ManageContentViewModel) {
            ManageContentViewModel viewModel = (ManageContentViewModel) this.viewModel;
            // The button bar, select-all row and tri-box listener are set up only for a
            // ShelfSelectContent source; for other sources they keep their layout defaults.
            if (viewModel.getSource() instanceof ShelfSelectContent) {
                /*
                 * Set the height of the {@link NookButtonBar} to 0
                 */
                ViewGroup.LayoutParams p = buttonBar.getLayoutParams();
                p.height = 0;
                buttonBar.setLayoutParams(p);
                // Made visible at zero height, so the bar is in the visible state but takes up no
                // space.
                buttonBar.setVisibility(View.VISIBLE);
                selectAllView.setVisibility(View.VISIBLE);
                triBox.setOnClickListener((v) -> onSelectAllClicked(viewModel, v));
                // Bound to the view's lifecycle, so updates stop once the view is destroyed and
                // resume for a recreated view.
                viewModel.getStackSelectState().observe(getViewLifecycleOwner(), this::refreshSelectionState);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Selection mode is switched on in onCreate, before any view or adapter exists.
        controller.setSelectionMode(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (this.viewModel instanceof ManageContentViewModel) {
            ManageContentViewModel viewModel = (ManageContentViewModel) this.viewModel;
            // The search item is looked up before super.onCreateOptionsMenu runs, so it must
            // already be in the menu at this point.
            MenuItem item = menu.findItem(R.id.action_search);
            ToolbarSearchView searchView = (ToolbarSearchView) item.getActionView();
            if (searchView != null) {
                searchView.setOnTextChangedListener((v) -> onSearchTextChanged(viewModel, v));
                // Expanding and collapsing the menu item is forwarded to the search view;
                // returning true lets the item actually expand or collapse.
                item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        searchView.onActionViewExpanded();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        searchView.onActionViewCollapsed();
                        return true;
                    }
                });
            } else Log.e("ManageArchiveStackFragment", "Can't find ToolbarSearchView");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the base class builds no view, the lookups are skipped and the three view fields
        // stay null.
        if (view == null) {
            return null;
        }
        buttonBar = view.findViewById(R.id.button_bar);
        selectAllView = view.findViewById(R.id.select_all);
        triBox = view.findViewById(R.id.tribox);
        return view;
    }
}

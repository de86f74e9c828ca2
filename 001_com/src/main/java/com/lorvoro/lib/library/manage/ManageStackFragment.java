/*
 * Shows the titles of one stack in the manage-content screen as a selectable list, and takes its
 * data source and touch handling from the host ManageContentActivity. The sort choices grow with
 * the kind of stack product the view model holds. When the selection source is a
 * ShelfSelectContent, a select-all tri-state box is shown. Its clicks go to the view model, and
 * the view model's stack select state flows back to redraw the rows and the box. The options menu
 * wires the Done item to confirmAndStart and restyles its title. onCreateView must look up the
 * button bar, select-all row and box before onActivityCreated uses them.
 */
package com.lorvoro.lib.library.manage;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibrarySection;
import com.lorvoro.lib.library.LibrarySortType;
import com.lorvoro.lib.library.alltitles.StackLibraryViewModel;
import com.lorvoro.lib.library.view.ToolbarSearchView;
import com.lorvoro.view.NookButtonBar;

import fonts.FontLoader;

import app.library.base.LibraryBaseFragment;
import app.library.base.LibraryDataSource;
import app.library.base.LibraryListView;

import java.util.ArrayList;
import java.util.List;

import com.lorvoro.app.lib.R;

public class ManageStackFragment extends LibraryBaseFragment {
  /**
   * These three views are set in onCreateView and read in onActivityCreated, which the fragment
   * lifecycle runs later.
   */
  private NookButtonBar buttonBar;
  private View selectAllView;
  private TriBox triBox;

  /**
   * Media type changes are ignored; of the base-class updates, only the sort type changes anything
   * on screen.
   */
  @Override
  protected void setMediaType(LibrarySection mediaType) {
    //do nothing
  }

  @Override
  protected void setSortType(LibrarySortType sortType) {
    showSortHeader(sortType);
  }

  @Override
  protected LibraryListView wrapAdapter(LibraryListView adapter) {
    // Every row can be selected, but rows accept clicks only when the view model is a
    // ManageContentViewModel whose filter is not the unsupported one.
    adapter.setSelectable(true);
    adapter.setVisible(false);
    if (viewModel instanceof ManageContentViewModel
        && !((ManageContentViewModel) viewModel).isUnsupportedFilter()
    ) {
      adapter.setClickable(true);
    }

    // hasSubHeader always returns true here, so the header item layout is always used.
    if (hasSubHeader()) {
      adapter.setLayoutRes(R.layout.shelf_manage_content_header_item);
    }
    return adapter;
  }

  @Override
  @IdRes
  protected int getBaseLayoutId() {
    return R.id.manage_stack_base_layout;
  }

  @Override
  protected void showEmptyState() {
    // Every empty result shows the general-error category, whatever caused it.
    emptyView.setCategory(EmptyStateView.EmptyCategory.GENERAL_ERROR);
    emptyView.setVisibility(View.VISIBLE);
  }

  @Override
  protected View.OnTouchListener getTouchListener() {
    // The cast requires the host activity to be a ManageContentActivity; any other host throws
    // ClassCastException, as in createViewModel.
    return ((ManageContentActivity) getActivity()).getTouchListener();
  }

  @Override
  protected List<LibrarySortType> getSortTypeOptions() {
    // Three title and recency sorts are always offered, then extras chosen by the first matching
    // stack check. A series or periodical gives 5 options, multiple authors give 7, and a single
    // series gives 5. Series or periodical is tested first, so it wins when several checks would
    // match.
    ArrayList<LibrarySortType> list = new ArrayList<LibrarySortType>();
    list.add(LibrarySortType.MOST_RECENT);
    list.add(LibrarySortType.TITLE_A_Z);
    list.add(LibrarySortType.TITLE_Z_A);
    ManageContentViewModel model
        = viewModel instanceof ManageContentViewModel
        ? (ManageContentViewModel) viewModel
        : null;
    if (model != null) {
      StackLibraryViewModel.Companion stackFilters = StackLibraryViewModel.Companion;
      if (stackFilters.isSeriesOrPeriodical(model.getStackProduct())) {
        list.add(LibrarySortType.NEWEST_OLDEST);
        list.add(LibrarySortType.OLDEST_NEWEST);
      } else if (stackFilters.hasMultipleAuthors(model.getStackProduct())) {
        list.add(LibrarySortType.AUTHOR_A_Z);
        list.add(LibrarySortType.AUTHOR_Z_A);
        list.add(LibrarySortType.SERIES_FIRST_LAST);
        list.add(LibrarySortType.SERIES_LAST_FIRST);
      } else if (stackFilters.hasSingleSeries(model.getStackProduct())) {
        list.add(LibrarySortType.SERIES_FIRST_LAST);
        list.add(LibrarySortType.SERIES_LAST_FIRST);
      }
    }
    return list;
  }

  @Override
  protected LibraryDataSource.TitlesType getTitlesType() {
    return LibraryDataSource.TitlesType.STACK;
  }

  @Override
  protected LibraryDataSource createViewModel() {
    return ((ManageContentActivity) getActivity()).getDataSource();
  }

  @Override
  protected boolean hasSubHeader() {
    return true;
  }

  protected void showSortHeader(LibrarySortType sortType) {
    // A null sort leaves the current header untouched.
    if (sortType == null) {
      return;
    }
    filterBar.setHeader("", getResources().getString(R.string.sort_header), sortType.toString());
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ManageContentViewModel model
        = viewModel instanceof ManageContentViewModel
        ? (ManageContentViewModel) viewModel
        : null;
    // The select-all controls appear only when titles are being picked for a shelf.
    if (model != null && model.getSource() instanceof ShelfSelectContent) {
      ViewGroup.LayoutParams lp = buttonBar.getLayoutParams();
      // On non-EPD devices the button bar is made visible with its height forced to 0.
      if (!EpdUtils.isEpdDevice()) {
        lp.height = 0;
        buttonBar.setVisibility(View.VISIBLE);
        buttonBar.setLayoutParams(lp);
      }

      selectAllView.setVisibility(View.VISIBLE);
      // A click passes the box's checked state to selectAll. The state is observed with the view
      // lifecycle owner, so updates stop when the view is destroyed.
      triBox.setOnClickListener(v -> onTriBoxClicked(model, v));
      model.getStackSelectState()
          .observe(getViewLifecycleOwner(), state -> onTriBoxStateChanged(state));
    }
  }

  private void onTriBoxStateChanged(TriBox.CheckState checkState) {
    // A full rebind makes every visible row redraw with the new selection state; both null checks
    // cover calls made before the adapter or box exist.
    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    if (triBox != null) {
      triBox.setState(checkState);
    }
  }

  private void onTriBoxClicked(ManageContentViewModel model, View v) {
    model.selectAll(getActivity(), getTitlesType(), triBox.isChecked());
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The base controller must have search enabled before the menu is built; setHasOptionsMenu is
    // set again in onCreateView.
    setHasOptionsMenu(true);
    controller.setSearchEnabled(true);
  }

  @Override
  public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull MenuInflater inflater) {
    // Menu wiring applies only to a ManageContentViewModel. Done starts visible and is hidden
    // while the search view is expanded, then shown again on collapse. The base menu setup runs
    // afterwards in every case.
    if (viewModel instanceof ManageContentViewModel) {
      final ManageContentViewModel model = (ManageContentViewModel) viewModel;
      final MenuItem mSearch = menu.findItem(R.id.action_search);
      final MenuItem doneItem = menu.findItem(R.id.action_done);
      if (doneItem != null) {
        doneItem.setVisible(true);
      }
      final ToolbarSearchView searchView = mSearch == null
          ? null
          : (ToolbarSearchView) mSearch.getActionView();
      if (searchView != null) {
        searchView.setOnTextChangedListener(text -> onSearchTextChanged(model, text));
        final ToolbarSearchView finalSearchView = searchView;
        mSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
          @Override
          public boolean onMenuItemActionExpand(final MenuItem item) {
            finalSearchView.onActionViewExpanded();
            if (doneItem != null) {
              doneItem.setVisible(false);
            }
            return true;
          }

          @Override
          public boolean onMenuItemActionCollapse(final MenuItem item) {
            finalSearchView.onActionViewCollapsed();
            if (doneItem != null) {
              doneItem.setVisible(true);
            }
            return true;
          }
        });
      } else {
        Log.e("ManageContentStackFragment", "Can't find ToolbarSearchView");
      }
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  private void onSearchTextChanged(ManageContentViewModel model, CharSequence text) {
    // A null search text is forwarded as null rather than as an empty string.
    model.search(getContext(), getTitlesType(), text == null ? null : text.toString());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // When the base class creates no view, the three view fields stay unset.
    if (view == null) {
      return null;
    }
    buttonBar = view.findViewById(R.id.button_bar);
    selectAllView = view.findViewById(R.id.select_all);
    triBox = view.findViewById(R.id.tribox);
    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (viewModel instanceof ManageContentViewModel) {
      // Done asks the view model to confirm and start, and the item still goes to the base
      // handler, whose result is returned.
      if (itemId == R.id.action_done) {
        ((ManageContentViewModel) viewModel).confirmAndStart(getActivity());
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(@NonNull Menu menu) {
    // The search item is hidden at prepare time, even though onCreateOptionsMenu wired listeners
    // to it.
    super.onPrepareOptionsMenu(menu);
    final ManageContentViewModel model;
    if (viewModel instanceof ManageContentViewModel) {
      model = (ManageContentViewModel) viewModel;
    } else {
      model = null;
    }
    if (model == null) {
      return;
    }
    final MenuItem mSearch = menu.findItem(R.id.action_search);
    if (mSearch != null) {
      mSearch.setVisible(false);
    }

    final MenuItem doneItem = menu.findItem(R.id.action_done);
    if (doneItem != null) {
      CharSequence title = doneItem.getTitle();
      String label = title.toString();
      // The Done title is rebuilt from its current text on each prepare. On EPD it is uppercased,
      // set in lato_medium, black and at 0.8 relative size. Elsewhere it keeps its case and is set
      // in lato_semibold in the background colour.
      if (EpdUtils.isEpdDevice()) {
        final SpannableString s = new SpannableString(label.toUpperCase());
        s.setSpan(FontLoader.createSpan("lato_medium", 0), 0, s.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, s.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        doneItem.setTitle(s);
      } else {
        final SpannableString s = new SpannableString(label);
        s.setSpan(FontLoader.createSpan("lato_semibold", 0), 0, s.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        s.setSpan(
            new ForegroundColorSpan(getResources().getColor(R.color.background_color)),
            0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        doneItem.setTitle(s);
      }
    }
  }
}

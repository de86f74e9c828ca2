/*
 * Shows the library's shelves tab, reading shelves from the activity-scoped LibraryViewModel and
 * sorting them by recency or by shelf name in either direction. Only sort changes update the
 * filter header; media-type changes are ignored. When the tab becomes visible or resumes, it can
 * show a one-time tooltip on the new-shelf menu action, controlled by a default SharedPreferences
 * flag.
 */
package com.lorvoro.lib.library.v4;

import static com.lorvoro.lib.library.LibraryConstants.SortType.MOST_RECENT;
import static com.lorvoro.lib.library.LibraryConstants.SortType.SHELF_NAME;
import static com.lorvoro.lib.library.LibraryConstants.SortType.SHELF_NAME_Z_A;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.LibraryConstants.SortType;
import com.lorvoro.lib.library.model.LibraryBaseFragment;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;

import java.util.Arrays;
import java.util.List;

public class LibraryShelvesTitlesFragment extends LibraryBaseFragment {

    /**
     * Sort choices returned by getSortTypeList, in display order.
     */
    private static final SortType[] SORT_TYPES = {MOST_RECENT, SHELF_NAME, SHELF_NAME_Z_A};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the base class's grid-view label option for this tab before its view is
        // created.
        setShowGridViewLabel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tip is offered only when the tab is both visible and the current page.
        if (isVisible() && getUserVisibleHint()) {
            displayNewShelfTips();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_shelves, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // New-shelf is handled here only inside LibraryActivity; elsewhere, and for other items,
        // the base class decides.
        if (getActivity() instanceof LibraryActivity) {
            if (item.getItemId() == R.id.action_new_shelf) {
                ((LibraryActivity) getActivity()).getProductHandler().onCreateNewShelf();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A context is required because displayNewShelfTips reads preferences through getContext()
        // right away.
        if (isVisibleToUser && getContext() != null) {
            displayNewShelfTips();
        }
    }

    @Override
    protected LibraryBaseViewModel getViewModel() {
        // Activity-scoped, so this is the same instance the all-titles tab uses.
        return ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);
    }

    @Override
    protected View.OnTouchListener getProductTouchListener() {
        return (getActivity() instanceof LibraryActivity) ? ((LibraryActivity) getActivity()).getProductTouchListener() : null;
    }

    @Override
    protected LibraryBaseViewModel.TitlesType getTitlesType() {
        return LibraryBaseViewModel.TitlesType.SHELVES;
    }

    @Override
    protected void setupEmptyView() {
        // Always the shelves empty state, whatever the media type.
        mEmptyView.setCategory(EmptyStateView.EmptyStateCategory.SHELVES);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMediaTypeChanged(LibraryConstants.MediaType type) {
        //do nothing here
    }

    @Override
    protected void onSortTypeChanged(SortType type) {
        // Media type plays no part in this header, so the sort type alone drives it.
        updateFilterHeader(type);
    }

    @Override
    protected java.util.List<SortType> getSortTypeList() {
        return Arrays.asList(SORT_TYPES);
    }

    private void updateFilterHeader(SortType sortType) {
        // The sort value may still be unset when the observer fires.
        if (sortType == null) {
            return;
        }
        // Empty first part, the sort_header string, then the sort's enum name.
        mFilterHeader.setTitleText("", getResources().getString(R.string.sort_header), sortType.toString());
    }

    private void displayNewShelfTips() {
        // The flag defaults to true, so the tip keeps being offered until it has been shown once.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sharedPreferences.getBoolean("pref_lib_new_shelf_hint", true)) {
            final Handler handler = new Handler();
            // Runs 500 ms later and needs a context, visibility and the new_shelf action view; if
            // any is missing the flag stays set, and the next resume or page switch tries again.
            handler.postDelayed(() -> {
                //still visible?
                if (getContext() == null || !isVisible()) {
                    return;
                }
                final View anchor = getActivity().findViewById(R.id.action_new_shelf);
                if (anchor == null) {
                    return;
                }
                //tips displayed on first time
                sharedPreferences.edit().putBoolean("pref_lib_new_shelf_hint", false).apply();
                // Rectangle from the window top to the anchor bottom, trimmed by a third of the
                // anchor's height with integer division, so a 48-pixel anchor loses 16 pixels.
                int[] loc = new int[2];
                anchor.getLocationInWindow(loc);
                Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1]
                        + anchor.getHeight());
                anchorRect.top = 0;
                //shrink the anchor rect by a fraction of its height
                anchorRect.bottom -= anchor.getHeight() / 3;
                // Held only by the lambda below; the fragment keeps no reference to this pop-over.
                PopOver mToolTips = PopOver.createVerticalPopOver(getContext(), PopOver.Type.TIP_V5);
                mToolTips.setMessageOnlyContent(getString(R.string.library_new_shelf_tip_text));
                anchor.post(() -> mToolTips.show(anchor, anchorRect));
            }, 500);
        }
    }
}

/*
 * Shows one page of the manage-content list, where the user selects library items and runs an
 * action on them. Each page gets its own ManageContentViewModel, built from the fragment
 * arguments. The page observes that model to refresh the list, the select-all tri-box, the button
 * bar and the filter header, and it finishes the activity when the model reports it is done. When
 * the page becomes visible, it hands its model to ManageContentActivity as the current one. Item
 * clicks go through OnManageItemClickListener, which calls back into onAdd and onRemove.
 */
package com.lorvoro.lib.library.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.bn.nook.model.product.Product;
import com.bn.nook.widget.TriBox;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryConstants$MediaType;
import com.lorvoro.lib.library.LibraryConstants$SortType;
import com.lorvoro.lib.library.model.LibraryBaseFragment;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.library.model.LibraryFilterCursor;
import com.lorvoro.lib.library.widget.LibraryCursorAdapter;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.view.NookButtonBar;
import com.lorvoro.view.NookInfoButtonBar;

import java.util.List;

public class ManageContentFragment extends LibraryBaseFragment implements OnManageItemClickListener.ManageProductInterface{

    private NookButtonBar mButtonBar;
    private OnManageItemClickListener mClickListener;
    private View mSelectAllLayout;
    private TriBox mTriBox;
    private TextView mExtraInfoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views below are looked up in the layout inflated by the base class, so that layout
        // must contain these ids.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        mButtonBar = result.findViewById(R.id.button_bar);
        mSelectAllLayout = result.findViewById(R.id.select_all);
        mTriBox = result.findViewById(R.id.tribox);
        mExtraInfoView = (TextView)result.findViewById(R.id.extra_info);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener receives this fragment as its ManageProductInterface, so clicks on items
        // come back through onAdd and onRemove.
        mClickListener = new OnManageItemClickListener(getActivity(), this);
        if(mViewModel instanceof ManageContentViewModel) {
            ManageContentViewModel vm = (ManageContentViewModel)mViewModel;
            // Each new refresh count rebuilds the footer and the cursor view. It then recounts:
            // the tri-box is enabled only when the adapter holds at least one real item, and the
            // header shows that count.
            vm.getRefreshCount().observe(this, refreshCount -> {
                if(mRecyclerView.getAdapter() instanceof LibraryCursorAdapter) {
                    LibraryCursorAdapter adapter = (LibraryCursorAdapter) mRecyclerView.getAdapter();
                    adapter.enableFooter(isFooterItemNeeded(),mViewModel.getFooterTitle(),getFooterClickListener());
                    // A null titles type is passed, matching getTitlesType below.
                    resetCursorView((LibraryConstants$MediaType) mViewModel.getMediaType(null).getValue());
                    mTriBox.setEnabled(adapter.getRealItemCount() > 0);

                    mFilterHeader.setCount(adapter.getRealItemCount());
                }
            });

            vm.getIsDone().observe(this, isDone -> {
                // A null or false value is ignored. Once done, the result is set only when the
                // model supplies an intent, but the activity finishes either way.
                if(isDone != null && isDone && getActivity() != null) {
                    Intent data = vm.getResultIntent();
                    if(data != null) {
                        getActivity().setResult(Activity.RESULT_OK, data);
                    }
                    getActivity().finish();
                }
            });

            if (vm.forceShowProductViewTitle()) {
                setShowGridViewLabel(true);
            }
        }

        setupButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visibility check keeps a page that is resumed but not shown from taking over as the
        // activity's current view model.
        if(isVisible() && getUserVisibleHint()){
            setCurrentViewModel();
        }
    }

    @Override
    protected LibraryBaseViewModel getViewModel() {
        // Fragment-scoped, unlike the activity-scoped filter model, so each page keeps separate
        // state created from its own arguments bundle.
        return ViewModelProviders.of(this, new ManageContentViewModelFactory(getArguments())).get(ManageContentViewModel.class);
    }

    @Override
    protected View.OnTouchListener getProductTouchListener() {
        return mClickListener;
    }

    @Override
    protected void setupEmptyView() {
        mEmptyView.setCustomized(0xFFFFFFFF, null, getString(R.string.bulk_empty_view_message), null, null);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMediaTypeChanged(LibraryConstants$MediaType mediaType) {
        boolean isCollection = true;
        // The media type is dropped from the header only for a ManageContentViewModel whose media
        // type cannot be selected. Any other model keeps it.
        if(!(mViewModel instanceof ManageContentViewModel) || ((ManageContentViewModel)mViewModel).isMediaTypeSelectable()){
            isCollection = false;
        }
        // For example, a non-selectable media type with a title sort yields the sort-only header
        // form of updateFilterHeader.
        updateFilterHeader(isCollection ? null : mediaType, (LibraryConstants$SortType) mViewModel.getSortType(getTitlesType()).getValue());
    }

    @Override
    protected void onSortTypeChanged(LibraryConstants$SortType sortType) {
        boolean isCollection = true;
        if(!(mViewModel instanceof ManageContentViewModel) || ((ManageContentViewModel)mViewModel).isMediaTypeSelectable()){
            isCollection = false;
        }
        updateFilterHeader(isCollection ? null : (LibraryConstants$MediaType) mViewModel.getMediaType(getTitlesType()).getValue(), sortType);
    }



    @Override
    protected boolean isFooterItemNeeded() {
        // The footer is needed when any filter hides something: downloaded-only turned on, samples
        // turned off, or shelved items turned off. A null option never triggers it. For example,
        // download false, samples false and shelves true gives true, because samples are hidden.
        if(mViewModel instanceof ManageContentViewModel) {
            Boolean showDownloadOnly = ((ManageContentViewModel)mViewModel).getShowDownloadItemOnlyOption().getValue();
            Boolean showSample = ((ManageContentViewModel)mViewModel).getShowSampleOption().getValue();
            Boolean showInShelf = ((ManageContentViewModel)mViewModel).getShowInShelfOption().getValue();
            return (showDownloadOnly != null && showDownloadOnly)
                || (showSample != null && !showSample)
                || (showInShelf != null && !showInShelf);
        } else {
            return super.isFooterItemNeeded();
        }
    }

    @Override
    protected View.OnClickListener getFooterClickListener() {
        // The footer's click opens the filter view, where the hiding filters can be changed.
        return view -> mViewModel.setShowFilterView(true);
    }

    @Override
    protected void updateCursorView(LibraryItemCursor cursor, LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType) {
        super.updateCursorView(cursor, mediaType, sortType);
        // The cursor must be non-null here. The tri-box is usable only when the cursor has rows.
        mTriBox.setEnabled(cursor.getCount() > 0);
    }

    @Override
    protected List<LibraryConstants$SortType> getSortTypeList() {
        if(mViewModel instanceof ManageContentViewModel){
            return ((ManageContentViewModel)mViewModel).getSortTypeList();
        } else {
            // Only a ManageContentViewModel supplies sort types; any other model gets null.
            return null;
        }
    }

    @Override
    protected List<LibraryConstants$MediaType> getMediaTypeList() {
        return mViewModel.getMediaTypeList().getValue();
    }

    @Override
    protected boolean clickOnMediaTypeList(LibraryConstants$MediaType mediaType) {
        mViewModel.setMediaType(mediaType, LibraryBaseViewModel.TitlesType.ALL);
        return true;
    }

    @Override
    protected LibraryBaseViewModel.TitlesType getTitlesType() {
        // Null is the titles type this screen passes to the view model's getters and setters, as
        // in the refresh observer above.
        return null;
    }

    @Override
    public boolean onAdd(Product item) {
        if (mViewModel instanceof ManageContentViewModel) {
            // Returns whatever the view model reports for the addition, or false when the model is
            // not a ManageContentViewModel.
            return ((ManageContentViewModel) mViewModel).addItem(getActivity(), item);
        }
        return false;
    }

    @Override
    public boolean onRemove(Product item) {
        if (mViewModel instanceof ManageContentViewModel) {
            return ((ManageContentViewModel) mViewModel).removeItem(item);
        }
        return false;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The same hand-over as in onResume, applied when a page becomes visible without being
            // resumed again.
            setCurrentViewModel();
        }
    }

    private void setCurrentViewModel(){
        if(getActivity() instanceof ManageContentActivity && mViewModel instanceof ManageContentViewModel){
            ((ManageContentActivity) getActivity()).setCurrentViewModel((ManageContentViewModel)mViewModel);
        }
    }

    @Override
    protected boolean showEmptyView(){
        if(mRecyclerView.getAdapter() instanceof LibraryCursorAdapter) {
            // Any real item rules out the empty view.
            if(((LibraryCursorAdapter)mRecyclerView.getAdapter()).getRealItemCount() != 0){
                return false;
            }
            if(((LibraryCursorAdapter) mRecyclerView.getAdapter()).getCursor() instanceof LibraryItemCursor) {
                LibraryItemCursor cursor = (LibraryItemCursor) ((LibraryCursorAdapter) mRecyclerView.getAdapter()).getCursor();
                if(cursor.getWrappedCursor() instanceof LibraryFilterCursor){
                    // When the list is filtered, the empty message appears only if the unfiltered
                    // cursor was empty too. For example, 5 original items all hidden by filters
                    // gives a count of 5, so this returns false.
                    return ((LibraryFilterCursor)cursor.getWrappedCursor()).getOriginalCount() == 0;
                }
            }
        }
        // The fallback counts every adapter item, which may include items that are not real rows.
        return mRecyclerView.getAdapter().getItemCount() == 0;
    }

    @Override
    protected LibraryCursorAdapter customizeAdapter(LibraryCursorAdapter adapter) {
        adapter.showArchivedBadge(true);
        adapter.showUnsupportedBadge(true);
        return adapter;
    }

    private void setupButton() {
        if(mViewModel instanceof ManageContentViewModel) {
            ManageContentViewModel vm = (ManageContentViewModel) mViewModel;
            // The select-all row and the extra-info text are wired only when the mode supports
            // select-all. The button bar and tri-box state observers below apply to every
            // ManageContentViewModel.
            if(vm.supportSelectAll()) {
                mSelectAllLayout.setVisibility(View.VISIBLE);
                mTriBox.setOnClickListener(view -> {
                    vm.setTriBoxChecked(mTriBox.isChecked());
                });
                vm.getExtraInfoText().observe(this, info -> {
                    // In appliance mode the info text goes onto the button bar, and only when that
                    // bar is a NookInfoButtonBar. Otherwise it goes into the separate text view.
                    if (EpdUtils.isApplianceMode()) {
                        if (mButtonBar instanceof NookInfoButtonBar) {
                            ((NookInfoButtonBar) mButtonBar).setExtraInfoButtonPositive(info);
                        }
                    } else {
                        mExtraInfoView.setText(info);
                    }
                });
            }
            mButtonBar.setVisibility(View.VISIBLE);
            mButtonBar.setButtonNegative(R.string.cancel_label);
            mButtonBar.setButtonNegativeOnClickListener(view -> getActivity().onBackPressed());
            mButtonBar.setButtonPositiveOnClickListener(view -> vm.actionExecute(getActivity()));
            vm.getActionButtonText().observe(this, positiveString -> mButtonBar.setButtonPositive(positiveString));
            // A null value keeps the positive button disabled.
            vm.getActionButtonEnable().observe(this, positiveEnable -> mButtonBar.setButtonPositiveEnabled(positiveEnable != null && positiveEnable));
            vm.getTriBoxState().observe(this, triBoxState -> {
                if(mTriBox != null) {
                    mTriBox.setState(triBoxState);
                }
            });
        }
    }

    private void updateFilterHeader(LibraryConstants$MediaType mediaType, LibraryConstants$SortType sortType) {
        // Without a sort type the header is left as it was.
        if(sortType == null) {
            return;
        }
        if(mediaType == null){
            // With no media type the header uses the sort_header string and an empty first part.
            // Otherwise it reads as the media type "by" the sort type.
            mFilterHeader.setTitleText("", getResources().getString(R.string.sort_header), sortType.toString());
        } else {
            mFilterHeader.setTitleText(mediaType.toString(), "by", sortType.toString());
        }
    }

    /**
     * The amount subtracted depends on whether grid labels are shown; outside appliance mode the
     * width is returned unchanged.
     */
    @Override
    protected int getCustomWidthForGridView(int width, boolean showGridViewLabel) {
        // in appliance mode, subtract the grid item adjustment width
        return EpdUtils.isApplianceMode()
                ? width - (getResources().getDimensionPixelSize( showGridViewLabel ? R.dimen.manage_content_grid_item_adjust_width : R.dimen.manage_content_grid_item_adjust_width_no_label))
                : width;
    }
}

/*
 * Builds the filter panel for the manage-content screen: two spinners choose the media type and
 * the sort order, and three switches control downloaded-only, samples and shelved items. Every
 * control writes into one activity-scoped view model, and the observers in setupViewModelObserve
 * push that model's values back into the controls. The same observers also fill the spinner lists
 * and hide switches the model does not offer. setupView and setupViewModelObserve both read
 * mViewModel, so createViewModel must have assigned it first.
 */
package com.lorvoro.lib.library.manage;

import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.ViewModelProviders;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants$MediaType;
import com.lorvoro.lib.library.LibraryConstants$SortType;
import com.lorvoro.lib.library.model.FilterFragment;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.widget.FilterSpinnerItemLayout;
import com.lorvoro.lib.widget.FilterSwitchItemLayout;

public class ManageContentFilterFragment extends FilterFragment {
    public static final String TAG = ManageContentFilterFragment.class.getSimpleName();
    /**
     * Comes from the activity's ViewModelProvider, so every fragment of the same activity that
     * asks for this class shares this instance.
     */
    private ManageContentWrapperViewModel mViewModel;
    private FilterSpinnerItemLayout mMediaTypeGroupLayout;
    private FilterSpinnerItemLayout mSortTypeGroupLayout;
    private FilterSwitchItemLayout mDownloadSwitch;
    private FilterSwitchItemLayout mSamplesSwitch;
    private FilterSwitchItemLayout mShelvesSwitch;
    private View mSwitchHeader;

    @Override
    public void setupView(View root) {
        mMediaTypeGroupLayout = mFilterSettingsView.addSpinnerLayout(R.string.filter_by);
        mMediaTypeGroupLayout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's item id, not its position, is used as the enum ordinal, so the ids
                // the spinner list produces must match MediaType.values() order. For example, id 2
                // selects the third constant, and an id past the last constant throws.
                LibraryConstants$MediaType mediaType = LibraryConstants$MediaType.values()[(int) id];
                mViewModel.setMediaType(mediaType, LibraryBaseViewModel.TitlesType.ALL);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSortTypeGroupLayout = mFilterSettingsView.addSpinnerLayout(R.string.sort_by);
        mSortTypeGroupLayout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The same id-as-ordinal rule applies here, indexing into SortType.values().
                LibraryConstants$SortType sortType = LibraryConstants$SortType.values()[(int) id];
                mViewModel.setSortType(sortType, LibraryBaseViewModel.TitlesType.ALL);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The header starts visible and is hidden later by setSwitchHeaderVisibility once the
        // option observers report which switches exist.
        mSwitchHeader = mFilterSettingsView.addCategoryHeader(R.string.library_filter_settings_header);
        mDownloadSwitch = mFilterSettingsView.addSwitchLayout(R.string.library_filter_downloaded_items_only);
        mDownloadSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mViewModel.setShowDownloadItemsOnlyChecked(isChecked));

        mSamplesSwitch = mFilterSettingsView.addSwitchLayout(R.string.library_filter_show_samples);
        mSamplesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mViewModel.setShowSamplesChecked(isChecked));

        mShelvesSwitch = mFilterSettingsView.addSwitchLayout(R.string.library_filter_show_items_in_shelves);
        mShelvesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mViewModel.setShowItemsInShelvesChecked(isChecked));
    }

    @Override
    public void setupViewModelObserve() {
        mViewModel.getMediaTypeList().observe(this, list -> {
            // The selection is re-applied after a new list is set, so the spinner shows the
            // model's stored value. With a null list there is nothing to select into.
            mMediaTypeGroupLayout.setSpinnerList(list);
            if (list != null) {
                mMediaTypeGroupLayout.setSelectionItem(mViewModel.getMediaType(LibraryBaseViewModel.TitlesType.ALL).getValue());
            }
        });
        mViewModel.getMediaType(LibraryBaseViewModel.TitlesType.ALL).observe(this, mediaType -> mMediaTypeGroupLayout.setSelectionItem(mediaType));
        mViewModel.getSortTypeList().observe(this, list -> {
            mSortTypeGroupLayout.setSpinnerList(list);
            if (list != null) {
                mSortTypeGroupLayout.setSelectionItem(mViewModel.getSortType(LibraryBaseViewModel.TitlesType.ALL).getValue());
            }
        });
        mViewModel.getSortType(LibraryBaseViewModel.TitlesType.ALL).observe(this, sortType -> mSortTypeGroupLayout.setSelectionItem(sortType));
        mViewModel.getShowDownloadItemOnlyOption().observe(this, downloadValue -> {
            // A null option counts as false. setChecked is called only on a real difference, so
            // the model's echo of a user toggle does not set the switch a second time.
            boolean value = (downloadValue != null) && downloadValue;
            if (value != mDownloadSwitch.isChecked()) {
                mDownloadSwitch.setChecked(value);
            }
        });
        mViewModel.getShowSampleOption().observe(this, sampleValue -> {
            boolean value = (sampleValue != null) && sampleValue;
            if (value != mSamplesSwitch.isChecked()) {
                mSamplesSwitch.setChecked(value);
            }
        });
        mViewModel.getShowInShelfOption().observe(this, shelfValue -> {
            boolean value = (shelfValue != null) && shelfValue;
            if (value != mShelvesSwitch.isChecked()) {
                mShelvesSwitch.setChecked(value);
            }
        });
        mViewModel.getHasDownloadItemOnlyOption().observe(this, show -> {
            // A null or false flag removes the switch from the layout. The header is then
            // recomputed because it depends on all three switches.
            mDownloadSwitch.setVisibility(show != null && show ? View.VISIBLE : View.GONE);
            setSwitchHeaderVisibility();
        });
        mViewModel.getHasSampleOption().observe(this, show -> {
            mSamplesSwitch.setVisibility(show != null && show ? View.VISIBLE : View.GONE);
            setSwitchHeaderVisibility();
        });
        mViewModel.getHasInShelfItemOption().observe(this, show -> {
            mShelvesSwitch.setVisibility(show != null && show ? View.VISIBLE : View.GONE);
            setSwitchHeaderVisibility();
        });
    }

    @Override
    public LibraryBaseViewModel createViewModel() {
        // Scoped to the activity rather than the fragment, so this panel reads and writes the same
        // filter state as the rest of the screen.
        mViewModel = ViewModelProviders.of(getActivity()).get(ManageContentWrapperViewModel.class);
        return mViewModel;
    }

    /**
     * The header is shown when at least one switch is not GONE; an INVISIBLE switch still counts.
     * For example, download GONE, samples VISIBLE and shelves GONE gives a visible header, and
     * only all three GONE hides it.
     */
    private void setSwitchHeaderVisibility() {
        mSwitchHeader.setVisibility(mDownloadSwitch.getVisibility() != View.GONE || mSamplesSwitch.getVisibility() != View.GONE
                || mShelvesSwitch.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
    }
}

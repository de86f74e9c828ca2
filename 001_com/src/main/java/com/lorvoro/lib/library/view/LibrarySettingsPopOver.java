/*
 * Shows the library filter and stacking settings as a popup whose content is a FilterSettingsView
 * of switch rows tied to the activity-scoped LibraryViewModel. Each switch's change listener
 * writes its new state to a view model setter, and LiveData observers push view model values back
 * into the switches. The view holds two sets of switches, one for the normal library and one for
 * archive mode, and the archive-mode observer shows one set and hides the other. The constructor
 * builds the switches before it registers any observers, because each sync method dereferences a
 * switch field. In multi-window modes it also resizes the view flipper to fit the window before
 * setting the content.
 */
package com.lorvoro.lib.library.view;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.widget.MenuPopupWindow;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.v4.LibraryViewModel;
import com.lorvoro.lib.widget.FilterSettingsView;
import com.lorvoro.lib.widget.FilterSwitchItemLayout;

import app.ui.LibraryUtils;
import com.lorvoro.app.lib.R;

public class LibrarySettingsPopOver extends MenuPopupWindow {

    /**
     * Root content view of the popup; created in buildSettingsView and resized in the constructor.
     */
    private FilterSettingsView filterSettingsView;
    /**
     * Shared with the activity through ViewModelProviders, so settings changed here reach every
     * other observer of the same LibraryViewModel instance.
     */
    private LibraryViewModel viewModel;

    /**
     * These ten switches belong to normal (non-archive) mode; syncArchiveMode makes them visible
     * when archive mode is off and hides them otherwise.
     */
    private FilterSwitchItemLayout downloadedOnlyToggle;
    private FilterSwitchItemLayout unreadOnlyToggle;
    private FilterSwitchItemLayout annotatedOnlyToggle;
    private FilterSwitchItemLayout preorderedOnlyToggle;
    private FilterSwitchItemLayout samplesToggle;
    private FilterSwitchItemLayout unsupportedToggle;
    private FilterSwitchItemLayout itemsInShelvesToggle;
    private FilterSwitchItemLayout libraryStackModeToggle;
    private FilterSwitchItemLayout shelfStackModeToggle;
    private FilterSwitchItemLayout stackByAuthorToggle;

    // Archive mode toggles (separate views, visibility toggled)
    private FilterSwitchItemLayout archiveUnreadOnlyToggle;
    /**
     * These seven switches are shown only in archive mode, and each writes to a separate
     * archive-specific setter in the view model.
     */
    private FilterSwitchItemLayout archiveAnnotatedOnlyToggle;
    private FilterSwitchItemLayout archiveSamplesToggle;
    private FilterSwitchItemLayout archiveUnsupportedToggle;
    private FilterSwitchItemLayout archiveItemsInShelvesToggle;
    private FilterSwitchItemLayout archiveStackModeToggle;
    private FilterSwitchItemLayout archiveStackByAuthorToggle;

    /**
     * The activity serves as context for building views, as scope for the view model, and as
     * lifecycle owner for every observer.
     */
    public LibrarySettingsPopOver(FragmentActivity activity) {
        super(activity,
                MenuPopupWindow.Style.MAIN_V5);

        // Fetched before the observers are registered; the listener lambdas read this field only
        // when a switch changes.
        viewModel = ViewModelProviders.of(activity).get(LibraryViewModel.class);

        // Order matters: observeViewModel can deliver current values right away, and the sync
        // methods need the switch fields that buildSettingsView assigns.
        buildSettingsView(activity);
        observeViewModel(activity);

        // Android multi-window: uses the fixed popover width from resources unless the window is
        // no wider than that. For example, a 600px dimension in a 500px-wide window falls back to
        // WRAP_CONTENT.
        if(DeviceUtils.isInAndroidMultiWindow(activity)) {
            int popOverWidth = activity.getResources().getDimensionPixelSize(R.dimen.library_setting_popover_width);
            int currentPopOverWidth = LibraryUtils.getScreenWidth(activity, false);
            Log.d("LibrarySettingsPopOver", "popOverWidth: " + popOverWidth + " CurrentPopOverWidth: " + currentPopOverWidth);
            // Using <= means an exactly equal width also falls back to WRAP_CONTENT.
            if(currentPopOverWidth <= popOverWidth) {
                popOverWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            // Only the width adapts here; the height always wraps its content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(popOverWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            final View viewFlipper = filterSettingsView.findViewById(R.id.view_flipper);
            viewFlipper.setLayoutParams(layoutParams);
            setContentView(filterSettingsView);
        } else if(DeviceUtils.isInSMultiWindow(activity)) {
            final View viewFlipper = filterSettingsView.findViewById(R.id.view_flipper);
            int popOverWidth = activity.getResources().getDimensionPixelSize(R.dimen.library_setting_popover_width);
            int popOverHeight = LibraryUtils.getScreenHeight(activity, false);
            int margin = 200;
            int heightExcludeMargin = popOverHeight - margin;
            int viewFlipperHeight = 0;

            // An UNSPECIFIED spec lets the flipper report its natural height with no parent limit,
            // so the clamp below can compare against it.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            viewFlipper.measure(unspecified, unspecified);
            viewFlipperHeight = viewFlipper.getMeasuredHeight();

            // The height is the smaller of (screen height - 200) and the measured height. For
            // example, a 1000px screen gives 800, and a flipper measuring 650 ends at 650, so
            // short content does not leave blank space.
            if(heightExcludeMargin > viewFlipperHeight) {
                heightExcludeMargin = viewFlipperHeight;
            }

            int currentPopOverWidth = LibraryUtils.getScreenWidth(activity, false);
            // The width is clamped to the screen. A 600px dimension in a 480px-wide window becomes
            // 480.
            if(currentPopOverWidth < popOverWidth) {
                popOverWidth = currentPopOverWidth;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(popOverWidth, heightExcludeMargin);
            viewFlipper.setLayoutParams(layoutParams);
            setContentView(filterSettingsView);
        } else {
            // Single-window: the view keeps its own layout sizes.
            setContentView(filterSettingsView);
        }
    }

    // ---- Toggle change handlers ----

    private void setDownloadedOnly(CompoundButton view, boolean isChecked) { viewModel.setShowDownloadedItemsOnly(isChecked); }
    /**
     * Each handler forwards isChecked to one view model setter and ignores the button argument.
     * Note that setUnsupported and setItemsInShelves call the archive setters, while
     * setShowUnsupported and setShowItemsInShelves call the normal-mode ones.
     */
    private void setUnreadOnly(CompoundButton view, boolean isChecked) { viewModel.setShowUnreadItemsOnly(isChecked); }
    private void setUnsupported(CompoundButton view, boolean isChecked) { viewModel.setArchiveShowUnsupported(isChecked); }
    private void setItemsInShelves(CompoundButton view, boolean isChecked) { viewModel.setArchiveShowItemsInShelves(isChecked); }
    private void setLibraryStackMode(CompoundButton view, boolean isChecked) { viewModel.setLibraryStackMode(isChecked); }
    private void setShelfStackMode(CompoundButton view, boolean isChecked) { viewModel.setShelfStackMode(isChecked); }
    private void setArchiveStackMode(CompoundButton view, boolean isChecked) { viewModel.setArchiveStackMode(isChecked); }
    private void setStackByAuthor(CompoundButton view, boolean isChecked) { viewModel.setLibraryStackByAuthor(isChecked); }
    private void setArchiveStackByAuthor(CompoundButton view, boolean isChecked) { viewModel.setArchiveStackByAuthor(isChecked); }
    private void setAnnotatedOnly(CompoundButton view, boolean isChecked) { viewModel.setAnnotatedOnly(isChecked); }
    private void setPreorderedOnly(CompoundButton view, boolean isChecked) { viewModel.setShowPreorderedItems(isChecked); }
    private void setSamples(CompoundButton view, boolean isChecked) { viewModel.setShowSamples(isChecked); }
    private void setShowUnsupported(CompoundButton view, boolean isChecked) { viewModel.setShowUnsupported(isChecked); }
    private void setShowItemsInShelves(CompoundButton view, boolean isChecked) { viewModel.setShowItemsInShelves(isChecked); }
    private void setArchiveUnreadOnly(CompoundButton view, boolean isChecked) { viewModel.setArchiveShowUnreadItemsOnly(isChecked); }
    private void setArchiveAnnotatedOnly(CompoundButton view, boolean isChecked) { viewModel.setArchiveAnnotatedOnly(isChecked); }
    private void setArchiveSamples(CompoundButton view, boolean isChecked) { viewModel.setArchiveShowSamples(isChecked); }

    // ---- LiveData observers ----

    private void syncDownloadedOnly(Boolean isDownloadedOnly) {
        // A null LiveData value (for example, one that was never set) is treated as false, so the
        // switch shows unchecked. Comparing before setChecked means the switch is touched only
        // when its state really differs. If setChecked fires the change listener, this keeps the
        // write-back to the view model limited to real changes.
        boolean newVal = isDownloadedOnly != null && isDownloadedOnly;
        if (newVal != downloadedOnlyToggle.isChecked()) {
            downloadedOnlyToggle.setChecked(newVal);
        }
    }

    /**
     * Same null-to-false rule and compare-before-set as syncDownloadedOnly.
     */
    private void syncUnreadOnly(Boolean isUnreadOnly) {
        boolean newVal = isUnreadOnly != null && isUnreadOnly;
        if (newVal != unreadOnlyToggle.isChecked()) {
            unreadOnlyToggle.setChecked(newVal);
        }
    }

    /**
     * Same pattern, for the normal-mode annotated filter.
     */
    private void syncAnnotatedOnly(Boolean isAnnotatedOnly) {
        boolean newVal = isAnnotatedOnly != null && isAnnotatedOnly;
        if (newVal != annotatedOnlyToggle.isChecked()) {
            annotatedOnlyToggle.setChecked(newVal);
        }
    }

    /**
     * Same pattern; preordered has no archive counterpart, so this switch is hidden in archive
     * mode.
     */
    private void syncPreorderedOnly(Boolean isPreorderedOnly) {
        boolean newVal = isPreorderedOnly != null && isPreorderedOnly;
        if (newVal != preorderedOnlyToggle.isChecked()) {
            preorderedOnlyToggle.setChecked(newVal);
        }
    }

    /**
     * Same pattern, for the normal-mode samples switch.
     */
    private void syncSamples(Boolean isSamplesChecked) {
        boolean newVal = isSamplesChecked != null && isSamplesChecked;
        if (newVal != samplesToggle.isChecked()) {
            samplesToggle.setChecked(newVal);
        }
    }

    /**
     * Same pattern, for the normal-mode unsupported switch fed by getShowUnsupported.
     */
    private void syncUnsupported(Boolean isUnsupportedChecked) {
        boolean newVal = isUnsupportedChecked != null && isUnsupportedChecked;
        if (newVal != unsupportedToggle.isChecked()) {
            unsupportedToggle.setChecked(newVal);
        }
    }

    /**
     * Same pattern, for the normal-mode items-in-shelves switch.
     */
    private void syncItemsInShelves(Boolean isItemsInShelvesChecked) {
        boolean newVal = isItemsInShelvesChecked != null && isItemsInShelvesChecked;
        if (newVal != itemsInShelvesToggle.isChecked()) {
            itemsInShelvesToggle.setChecked(newVal);
        }
    }

    /**
     * Same pattern, for the library stack-mode switch.
     */
    private void syncLibraryStackMode(Boolean isLibraryStackModeChecked) {
        boolean newVal = isLibraryStackModeChecked != null && isLibraryStackModeChecked;
        if (newVal != libraryStackModeToggle.isChecked()) {
            libraryStackModeToggle.setChecked(newVal);
        }
    }

    /**
     * Same pattern, for the shelf stack-mode switch; it has no archive counterpart.
     */
    private void syncShelfStackMode(Boolean isShelfStackModeChecked) {
        boolean newVal = isShelfStackModeChecked != null && isShelfStackModeChecked;
        if (newVal != shelfStackModeToggle.isChecked()) {
            shelfStackModeToggle.setChecked(newVal);
        }
    }

    /**
     * Same pattern, for the library stack-by-author switch.
     */
    private void syncStackByAuthor(Boolean isStackByAuthorChecked) {
        boolean newVal = isStackByAuthorChecked != null && isStackByAuthorChecked;
        if (newVal != stackByAuthorToggle.isChecked()) {
            stackByAuthorToggle.setChecked(newVal);
        }
    }

    /**
     * Null counts as normal mode. The title and the visibility of both switch sets are switched
     * together, so exactly one set is visible at any time.
     */
    private void syncArchiveMode(FragmentActivity activity, Boolean isArchiveMode) {
        boolean archive = isArchiveMode != null && isArchiveMode;
        filterSettingsView.setTitleText(activity.getString(
                archive ? R.string.library_archive_setting_title : R.string.library_setting_title));

        // GONE rather than INVISIBLE, so hidden rows take no space and the popup height follows
        // the visible set.
        downloadedOnlyToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        unreadOnlyToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        annotatedOnlyToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        preorderedOnlyToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        samplesToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        unsupportedToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        itemsInShelvesToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        libraryStackModeToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        shelfStackModeToggle.setVisibility(archive ? View.GONE : View.VISIBLE);
        stackByAuthorToggle.setVisibility(archive ? View.GONE : View.VISIBLE);

        // The archive set mirrors the normal set; archive mode has no downloaded-only, preordered
        // or shelf stack-mode switch.
        archiveUnreadOnlyToggle.setVisibility(archive ? View.VISIBLE : View.GONE);
        archiveAnnotatedOnlyToggle.setVisibility(archive ? View.VISIBLE : View.GONE);
        archiveSamplesToggle.setVisibility(archive ? View.VISIBLE : View.GONE);
        archiveUnsupportedToggle.setVisibility(archive ? View.VISIBLE : View.GONE);
        archiveItemsInShelvesToggle.setVisibility(archive ? View.VISIBLE : View.GONE);
        archiveStackModeToggle.setVisibility(archive ? View.VISIBLE : View.GONE);
        archiveStackByAuthorToggle.setVisibility(archive ? View.VISIBLE : View.GONE);
    }

    /**
     * Same null-to-false and compare-before-set pattern, for the archive switches fed by the
     * archive LiveData getters.
     */
    private void syncArchiveUnreadOnly(Boolean isUnreadOnly) {
        boolean newVal = isUnreadOnly != null && isUnreadOnly;
        if (newVal != archiveUnreadOnlyToggle.isChecked()) {
            archiveUnreadOnlyToggle.setChecked(newVal);
        }
    }

    /**
     * Archive annotated filter; same pattern.
     */
    private void syncArchiveAnnotatedOnly(Boolean isAnnotatedOnly) {
        boolean newVal = isAnnotatedOnly != null && isAnnotatedOnly;
        if (newVal != archiveAnnotatedOnlyToggle.isChecked()) {
            archiveAnnotatedOnlyToggle.setChecked(newVal);
        }
    }

    /**
     * Archive samples switch; same pattern.
     */
    private void syncArchiveSamples(Boolean isSamplesChecked) {
        boolean newVal = isSamplesChecked != null && isSamplesChecked;
        if (newVal != archiveSamplesToggle.isChecked()) {
            archiveSamplesToggle.setChecked(newVal);
        }
    }

    /**
     * Archive unsupported switch; its listener goes through setUnsupported.
     */
    private void syncArchiveUnsupported(Boolean isChecked) {
        boolean newVal = isChecked != null && isChecked;
        if (newVal != archiveUnsupportedToggle.isChecked()) {
            archiveUnsupportedToggle.setChecked(newVal);
        }
    }

    /**
     * Archive items-in-shelves switch; its listener goes through setItemsInShelves.
     */
    private void syncArchiveItemsInShelves(Boolean isChecked) {
        boolean newVal = isChecked != null && isChecked;
        if (newVal != archiveItemsInShelvesToggle.isChecked()) {
            archiveItemsInShelvesToggle.setChecked(newVal);
        }
    }

    /**
     * Archive stack-mode switch; same pattern.
     */
    private void syncArchiveStackMode(Boolean isChecked) {
        boolean newVal = isChecked != null && isChecked;
        if (newVal != archiveStackModeToggle.isChecked()) {
            archiveStackModeToggle.setChecked(newVal);
        }
    }

    /**
     * Archive stack-by-author switch; same pattern.
     */
    private void syncArchiveStackByAuthor(Boolean isChecked) {
        boolean newVal = isChecked != null && isChecked;
        if (newVal != archiveStackByAuthorToggle.isChecked()) {
            archiveStackByAuthorToggle.setChecked(newVal);
        }
    }

    // ---- UI construction ----

    private void buildSettingsView(Context context) {
        // The initial title is the normal-mode one; syncArchiveMode replaces it once the
        // archive-mode value arrives.
        filterSettingsView = new FilterSettingsView(context);
        filterSettingsView.setTitleText(context.getResources().getString(
                R.string.library_setting_title));
        // The back key is hidden because this popup has no nested page to return to.
        View backKey = filterSettingsView.findViewById(R.id.back_key);
        backKey.setVisibility(View.GONE);
        // The second argument passes through whether the device has an EPD display, as reported by
        // EpdUtils.
        filterSettingsView.addCategory(R.string.pref_additional_filters, EpdUtils.isEpdDevice());

        // Each switch gets a listener that routes to its handler. Normal and archive variants are
        // both created, and visibility is settled later by syncArchiveMode.
        downloadedOnlyToggle = filterSettingsView.addSwitchItem(R.string.pref_show_downloaded_items_only);
        downloadedOnlyToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setDownloadedOnly(toggle, isChecked));

        unreadOnlyToggle = filterSettingsView.addSwitchItem(R.string.pref_show_unread_items_only);
        unreadOnlyToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setUnreadOnly(toggle, isChecked));

        annotatedOnlyToggle = filterSettingsView.addSwitchItem(R.string.library_filter_annotated_only);
        annotatedOnlyToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setAnnotatedOnly(toggle, isChecked));

        preorderedOnlyToggle = filterSettingsView.addSwitchItem(R.string.library_filter_show_preordered_items);
        preorderedOnlyToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setPreorderedOnly(toggle, isChecked));

        samplesToggle = filterSettingsView.addSwitchItem(R.string.library_filter_show_samples);
        samplesToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setSamples(toggle, isChecked));

        unsupportedToggle = filterSettingsView.addSwitchItem(R.string.library_filter_show_unsupported);
        unsupportedToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setShowUnsupported(toggle, isChecked));

        itemsInShelvesToggle = filterSettingsView.addSwitchItem(R.string.library_filter_show_items_in_shelves);
        itemsInShelvesToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setShowItemsInShelves(toggle, isChecked));

        // Archive mode toggles
        archiveUnreadOnlyToggle = filterSettingsView.addSwitchItem(R.string.pref_show_unread_items_only);
        archiveUnreadOnlyToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setArchiveUnreadOnly(toggle, isChecked));

        archiveAnnotatedOnlyToggle = filterSettingsView.addSwitchItem(R.string.library_filter_annotated_only);
        archiveAnnotatedOnlyToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setArchiveAnnotatedOnly(toggle, isChecked));

        archiveSamplesToggle = filterSettingsView.addSwitchItem(R.string.library_filter_show_samples);
        archiveSamplesToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setArchiveSamples(toggle, isChecked));

        // This wires to setUnsupported, which writes setArchiveShowUnsupported, not the
        // normal-mode setter.
        archiveUnsupportedToggle = filterSettingsView.addSwitchItem(R.string.library_filter_show_unsupported);
        archiveUnsupportedToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setUnsupported(toggle, isChecked));

        // This wires to setItemsInShelves, which writes setArchiveShowItemsInShelves.
        archiveItemsInShelvesToggle = filterSettingsView.addSwitchItem(R.string.library_filter_show_items_in_shelves);
        archiveItemsInShelvesToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setItemsInShelves(toggle, isChecked));

        // The stack-mode section mixes normal switches (library, shelf) with the archive switch;
        // syncArchiveMode hides whichever do not apply.
        filterSettingsView.addSection(R.string.pref_series_stack_mode);

        libraryStackModeToggle = filterSettingsView.addSwitchItem(R.string.pref_lib_stack_mode);
        libraryStackModeToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setLibraryStackMode(toggle, isChecked));

        shelfStackModeToggle = filterSettingsView.addSwitchItem(R.string.pref_shelf_stack_mode);
        shelfStackModeToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setShelfStackMode(toggle, isChecked));

        archiveStackModeToggle = filterSettingsView.addSwitchItem(R.string.pref_archive_stack_mode);
        archiveStackModeToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setArchiveStackMode(toggle, isChecked));

        // The author-stacking section holds one normal and one archive switch, so only one of the
        // two is visible at a time.
        filterSettingsView.addSection(R.string.pref_author_stack_mode);

        stackByAuthorToggle = filterSettingsView.addSwitchItem(R.string.pref_lib_stack_by_author);
        stackByAuthorToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setStackByAuthor(toggle, isChecked));

        archiveStackByAuthorToggle = filterSettingsView.addSwitchItem(R.string.pref_lib_stack_by_author);
        archiveStackByAuthorToggle.setOnCheckedChangeListener((toggle, isChecked) ->
                setArchiveStackByAuthor(toggle, isChecked));

        // The popup takes focus and reacts to touches, including those outside its bounds.
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);

        setAutoDismiss(true);
        setShowArrow(true);
    }

    /**
     * Every observer uses the activity as lifecycle owner, so observers stay registered for the
     * activity's lifetime rather than only while the popup is showing.
     */
    private void observeViewModel(FragmentActivity activity) {
        // Normal mode toggle observers
        viewModel.getShowDownloadedItemsOnly().observe(activity, isDownloadedOnly ->
                syncDownloadedOnly(isDownloadedOnly));
        viewModel.getShowUnreadItemsOnly().observe(activity, isUnreadOnly ->
                syncUnreadOnly(isUnreadOnly));
        viewModel.getAnnotatedOnly().observe(activity, isAnnotatedOnly ->
                syncAnnotatedOnly(isAnnotatedOnly));
        viewModel.getShowPreorderedItems().observe(activity, isPreorderedOnly ->
                syncPreorderedOnly(isPreorderedOnly));
        viewModel.getShowSamples().observe(activity, isSamplesChecked ->
                syncSamples(isSamplesChecked));
        viewModel.getShowUnsupported().observe(activity, isUnsupportedChecked ->
                syncUnsupported(isUnsupportedChecked));
        viewModel.getShowItemsInShelves().observe(activity, isItemsInShelvesChecked ->
                syncItemsInShelves(isItemsInShelvesChecked));
        viewModel.getLibraryStackMode().observe(activity, isLibraryStackModeChecked ->
                syncLibraryStackMode(isLibraryStackModeChecked));
        viewModel.getShelfStackMode().observe(activity, isShelfStackModeChecked ->
                syncShelfStackMode(isShelfStackModeChecked));
        viewModel.getLibraryStackByAuthor().observe(activity, isStackByAuthorChecked ->
                syncStackByAuthor(isStackByAuthorChecked));

        // Archive mode toggle observers
        viewModel.getArchiveMode().observe(activity, isArchiveMode ->
                syncArchiveMode(activity, isArchiveMode));
        // Each archive setting has its own LiveData, separate from its normal-mode twin, so the
        // two modes keep independent filter states.
        viewModel.getArchiveShowUnreadItemsOnly().observe(activity, isUnreadOnly ->
                syncArchiveUnreadOnly(isUnreadOnly));
        viewModel.getArchiveAnnotatedOnly().observe(activity, isAnnotatedOnly ->
                syncArchiveAnnotatedOnly(isAnnotatedOnly));
        viewModel.getArchiveShowSamples().observe(activity, isSamplesChecked ->
                syncArchiveSamples(isSamplesChecked));
        viewModel.getArchiveShowUnsupported().observe(activity, isChecked ->
                syncArchiveUnsupported(isChecked));
        viewModel.getArchiveShowItemsInShelves().observe(activity, isChecked ->
                syncArchiveItemsInShelves(isChecked));
        viewModel.getArchiveStackMode().observe(activity, isChecked ->
                syncArchiveStackMode(isChecked));
        viewModel.getArchiveStackByAuthor().observe(activity, isChecked ->
                syncArchiveStackByAuthor(isChecked));
    }
}

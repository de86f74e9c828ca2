/*
 * Builds the tabbed library screen and connects it to a LibraryViewModel scoped to this activity.
 * The same activity serves as the LibraryProductHandler's LibraryProductInterface, answering its
 * questions from view model state. Tab changes are saved to the preferences and tell the view
 * model which tab is active. A picked stack makes the view model load it, and showStack then swaps
 * the pager and tab strip for the stack fragment; Back undoes these steps one level at a time. A
 * sync broadcast receiver, registered in onCreate and unregistered in onDestroy, updates the
 * syncing flag or reloads the lists.
 */
package com.lorvoro.lib.library.v4;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.widget.NookTabLayout;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.view.CustomViewPager;

import app.model.ProfileHelper;

/**
 * The tabbed library: the recent titles, all titles (or the archive) and shelves tabs over one
 * {@link LibraryViewModel}. A stack or shelf opens over the tabs, and Back closes it. Its items act
 * through the {@link LibraryProductHandler}; a sync that changed the library loads the lists again.
 */
public class LibraryActivity extends AppCompatActivity implements LibraryProductHandler.LibraryProductInterface {

    /**
     * The one stack fragment is found by this tag, so showStack adds it only when it is missing
     * and removes it only when it is there.
     */
    private static final String STACK_FRAGMENT_TAG = "library_stack";

    /**
     * Obtained from a ViewModelProvider with this activity as owner, so it outlives configuration
     * changes and is shared by whatever asks for it with this activity.
     */
    private LibraryViewModel mViewModel;
    private LibraryProductHandler mProductHandler;
    private OnProductItemClickListener mProductTouchListener;
    private ViewPager mPager;
    private View mTabLayout;
    private View mStackContainer;
    /**
     * False until the first CheckShelvesExistenceAsyncTask reports back; reloadProducts checks
     * again.
     */
    private boolean mHasShelves;

    /**
     * Hears both registered actions: the sync event action updates the syncing flag, and the
     * synced data action reloads the lists only when its extras say products or entitlements
     * changed.
     */
    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.bn.nook.intent.action.sync.event".equals(intent.getAction())) {
                // 2 a sync running, 0 a sync over.
                int syncState = intent.getIntExtra("com.bn.intent.extra.sync.event.status", 0);
                // Any status other than 2 or 0 leaves the syncing flag as it was.
                if (syncState == 2 || syncState == 0) {
                    mViewModel.setSyncing(syncState == 2);
                }
            } else if (intent.getBooleanExtra("com.bn.nook.intent.extra.synced.products", false)
                    || intent.getBooleanExtra("com.bn.nook.intent.extra.synced.entitlements", false)) {
                reloadProducts();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_landing_page);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (!EpdUtils.isEpdDevice()) {
            // The refresh button is kept only on EPD devices.
            findViewById(R.id.toolbarRefresh).setVisibility(View.GONE);
        }
        // The factory hands over the preferences and the dao; the view model reads every stored
        // setting once when it is built.
        mViewModel = new ViewModelProvider(this, new LibraryViewModelFactory(LibraryApplication.getPreferences(),
                LibraryApplication.getDao())).get(LibraryViewModel.class);
        // This activity is passed twice: once as the activity and once as the
        // LibraryProductInterface the handler queries.
        mProductHandler = new LibraryProductHandler(this, LibraryApplication.getDao(),
                PurchaseDownloadInstallManager.getInstance(), this);
        mProductTouchListener = new OnProductItemClickListener(this, mProductHandler);

        mStackContainer = findViewById(R.id.stack_fragment_container);
        // The stack container starts hidden; showStack is the only place that shows it.
        mStackContainer.setVisibility(View.GONE);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new LibraryPagerAdapter(getSupportFragmentManager()));
        // Every page change saves the position and marks the new tab active, so only the shown
        // tab's list loads.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                LibraryApplication.getPreferences().setTabPosition(position);
                mViewModel.setActiveTab(LibraryUtils.getTitlesTypeByPosition(position));
            }
        });
        int position = LibraryApplication.getPreferences().getTabPosition();
        // ViewPager does not report a page selection when the saved position is the page it is
        // already on (0), so the active tab is set on the next lines in every case.
        mPager.setCurrentItem(position, false);
        mViewModel.setActiveTab(LibraryUtils.getTitlesTypeByPosition(position));
        NookTabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mPager);
        mTabLayout = tabLayout;

        // The result arrives later, so hasShelves reports false until the check finishes.
        new CheckShelvesExistenceAsyncTask(hasShelves -> mHasShelves = hasShelves).execute();
        IntentFilter syncFilter = new IntentFilter("com.bn.nook.intent.action.sync.event");
        syncFilter.addAction("com.bn.nook.intent.action.synced.data");
        ActivityHelper.registerReceiver(this, mSyncReceiver, syncFilter);
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.unregisterReceiver(this, mSyncReceiver);
        super.onDestroy();
    }

    /** Back closes the open stack, then the archive, then the library. */
    @Override
    public void onBackPressed() {
        // A true result may only have closed a stack opened inside a shelf; the shelf is still
        // open then and its fragment stays. Example: shelf with an inner stack open, the first
        // Back closes the inner stack and the second clears the shelf and removes the fragment.
        if (mViewModel.closeStack()) {
            if (mViewModel.getStackProduct() == null) {
                showStack(false);
            }
        } else if (Boolean.TRUE.equals(mViewModel.getIsArchiveView().getValue())) {
            // In the archive, Back returns to the library list instead of leaving the screen.
            setArchivedView(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Calling it twice with the same value changes nothing, and the container and the pager with
     * its tabs are never shown together. The commit is allowed after the state is saved, so a
     * change made then may be lost on restore.
     */
    private void showStack(boolean show) {
        Fragment stack = getSupportFragmentManager().findFragmentByTag(STACK_FRAGMENT_TAG);
        if (show && stack == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.stack_fragment_container, new LibraryStackTitlesFragment(), STACK_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        } else if (!show && stack != null) {
            getSupportFragmentManager().beginTransaction().remove(stack).commitAllowingStateLoss();
        }
        mStackContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mPager.setVisibility(show ? View.GONE : View.VISIBLE);
        mTabLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public LibraryProductHandler getProductHandler() {
        return mProductHandler;
    }

    public OnProductItemClickListener getProductTouchListener() {
        return mProductTouchListener;
    }

    /** Stops the tabs' page swipe while a shelf's item row is dragged (false), and gives it back (true). */
    public void setPagerInputEnabled(boolean enabled) {
        ((CustomViewPager) mPager).setPagingEnabled(enabled);
    }

    /** The all titles tab, showing the archive. */
    public void viewArchive() {
        // The archive flag is set before the page changes, so when the page change marks the all
        // titles tab active, the archive module becomes active instead of the library's.
        setArchivedView(true);
        mPager.setCurrentItem(positionOf(LibraryBaseViewModel.TitlesType.ALL));
    }

    public void setArchivedView(boolean archived) {
        mViewModel.setArchiveView(archived);
    }

    /** Closes the stacks opened in the archive. */
    public void removeAllArchivedStackProducts() {
        // Only the archive view is affected; closeStack closes one level per call and returns
        // false when none is left, which ends the loop.
        if (Boolean.TRUE.equals(mViewModel.getIsArchiveView().getValue())) {
            while (mViewModel.closeStack()) {
                // one level at a time
            }
            // The stack fragment is removed even when closeStack found nothing to close.
            showStack(false);
        }
    }

    /** Shows all media types in the tab of this titles type. */
    public void setAllTypeMediaType(LibraryBaseViewModel.TitlesType titlesType) {
        mViewModel.setMediaType(LibraryConstants.MediaType.ALL, titlesType);
    }

    /**
     * Returns the first LibraryAllTitlesFragment the fragment manager holds, or null when there is
     * none.
     */
    public LibraryAllTitlesFragment getAllTitleFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LibraryAllTitlesFragment) {
                return (LibraryAllTitlesFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Checks each tab position for the given type and falls back to the default tab when no tab
     * shows it.
     */
    private int positionOf(LibraryBaseViewModel.TitlesType titlesType) {
        for (int position = 0; position < LibraryUtils.getLibraryTabCount(); position++) {
            if (LibraryUtils.getTitlesTypeByPosition(position) == titlesType) {
                return position;
            }
        }
        return LibraryUtils.getLibraryTabDefaultPosition();
    }

    // ---- LibraryProductHandler.LibraryProductInterface ----

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getViewAnchor() {
        // The pager is the view the product handler anchors its popups or messages to.
        return mPager;
    }

    @Override
    public boolean isEasterEggEnabled() {
        return LibraryApplication.isEnableFpsTest();
    }

    @Override
    public boolean hasShelves() {
        // Read from the last background check, not from the dao at the time of the call.
        return mHasShelves;
    }

    @Override
    public boolean isInShelfStackView() {
        return mViewModel.isInShelfView();
    }

    @Override
    public boolean isArchivedView() {
        // A null flag counts as false.
        return Boolean.TRUE.equals(mViewModel.getIsArchiveView().getValue());
    }

    @Override
    public SharedPreferences getSharedPreference() {
        // The default shared preferences, not the library's own LibraryPreferences.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public boolean isInWishListView() {
        // This screen has no wish list view.
        return false;
    }

    @Override
    public int getProfileCount() {
        return ProfileHelper.getProfileCount(this);
    }

    @Override
    public void reloadProducts() {
        mViewModel.reloadProducts();
        // Shelves may have been added or removed, so their existence is checked again after every
        // reload.
        new CheckShelvesExistenceAsyncTask(hasShelves -> mHasShelves = hasShelves).execute();
    }

    @Override
    public void selectStack(Product product) {
        // The view model opens the stack and starts its load before the stack fragment is added,
        // so the fragment's data is already on its way when it first observes it.
        mViewModel.selectStack(product);
        showStack(true);
    }

    @Override
    public Profile.ProfileInfo getProfileInfo() {
        return mViewModel.getProfileInfo().getValue();
    }
}

/*
 * Hosts the content-management screens: a tabbed ViewPager of list pages, with a stack container
 * over it that shows one opened stack. openItem adds ManageContentStackFragment to the back stack
 * and slides the container in. A back press clears the stack product and, after a 300 ms delay,
 * pops the fragment and slides the main content back. ManageViewModel holds the mode read from the
 * intent, the storage state and the current ManageContentViewModel source, which click handling
 * and the refresh receiver call. Subclasses change the pager's intent and the starting tab through
 * getLaunchIntent and setupTabs.
 */
package com.lorvoro.lib.library.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.widget.NookTabLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.CustomViewPager;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import input.PageKeyListener;

import app.library.base.TitlesResult;

import com.lorvoro.app.lib.R;

import ui.FontLoader;

/**
 * Activity contains tabbed fragments for the ContentManagement interface.
 * 
 */
public class ManageContentActivity extends BaseAppCompatActivity implements OnManageItemClickListener.ManageItemCallback {
    /**
     * Shared with subclasses. It is assigned in onCreate, so it is null until super.onCreate has
     * run.
     */
    protected ManageViewModel viewModel;
    /**
     * Overlay holding the stack fragment. It is shown in place of mainContent while a stack is
     * open.
     */
    private View stackContainer;
    private View mainContent;
    private NookTabLayout tabLayout;
    private ManageContentPagerAdapter pagerAdapter;
    private OnManageItemClickListener manageHelper;
    /**
     * Created once and reused on every registration.
     */
    private BroadcastReceiver statusReceiver;
    /**
     * Bound to the thread that creates the activity and used only for the delayed view update.
     */
    private final Handler handler = new Handler();
    /**
     * Used both as the length of the slide animation and as the delay before the stack view
     * closes.
     */
    private static final Long ANIMATION_DURATION_MS = 300L;
    /**
     * True while the delayed view update is waiting to run.
     */
    private boolean viewUpdatePending;

    /**
     * Closes the screen when the profile-switch broadcast registered in onCreate arrives.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Called when the storage state changes so the pager items can follow the new state.
     */
    private void onTabStateChanged(Integer newMode) {
        // Mode 1 also moves the selection back to the first tab before the adapter sees the new
        // state.
        if (newMode.intValue() == 1) {
            // Select the first tab.
            NookTabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        }
        pagerAdapter.setTabState(newMode);
    }

    /**
     * Register status receiver
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter("action_refresh_status");
        if (statusReceiver == null) {
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On each refresh broadcast, this drops all pages and reloads through the
                    // current source. It then reapplies the view mode only when the current result
                    // has keys, and refreshes the selected page. Nothing happens while no source
                    // is set.
                    if (viewModel != null && viewModel.getSource() != null) {
                        pagerAdapter.clearItems();
                        ManageContentViewModel controller = viewModel.getSource();
                        controller.loadProducts(ManageContentActivity.this, true);
                        TitlesResult result = controller.getProducts(null).getValue();
                        if (result != null && result.getKeys() != null) {
                            controller.setViewMode(controller.getViewModes(null).getValue(), null);
                        }
                        // Refreshes the page of the currently selected tab.
                        pagerAdapter.refreshItem(tabLayout.getSelectedTabPosition(), false);
                    }
                }
            };
        }
        ActivityHelper.registerReceiver(this, statusReceiver, filter);
    }
    
    /**
     * Set up the tabs, toolbar and title for the launch mode.
     */
    private void setupToolbarForMode() {
        // Handles three cases. The storage subclass and the progress action show the tabs, and
        // only on EPD devices do they reset fonts and set a fixed title. Any other launch hides
        // the tabs and titles the screen after the selected page. This must run after pagerAdapter
        // and tabLayout are assigned.
        if (this instanceof ManageStorageActivity) {
            tabLayout.setVisibility(View.VISIBLE);
            if (EpdUtils.isEpdDevice()) {
                FontLoader.reset(this);
                FontLoader.setApplied(this, true);
                setTitle(getString(R.string.manage_storage));
            }
        } else if ("com.lorvoro.lib.library.MANAGE_PROGRESS".equals(getIntent().getAction())) {
            tabLayout.setVisibility(View.VISIBLE);
            if (EpdUtils.isEpdDevice()) {
                FontLoader.reset(this);
                FontLoader.setApplied(this, true);
                setTitle(getString(R.string.option_manage_progress));
            }
        } else {
            tabLayout.setVisibility(View.GONE);
            FontLoader.reset(this);
            FontLoader.setApplied(this, true);
            setTitle(pagerAdapter.getPageTitle(tabLayout.getSelectedTabPosition()));
        }
        // Hide bottom bar
        try {
            // A failed lookup or hide is swallowed so setup continues.
            View bb = findViewById(R.id.bottom_bar);
            if (bb != null) {
                bb.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Ignore if the bottom bar cannot be hidden.
        }
    }

    /**
     * With an empty back stack, the top is the pager page of the selected tab. Otherwise it is
     * the fragment whose tag equals the last entry's name. This relies on setupManageStackFragment
     * using one string for both.
     */
    private Fragment getTopFragment() {
        int backCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backCount == 0) {
            return pagerAdapter.getItem(tabLayout.getSelectedTabPosition());
        } else {
            String tag = getSupportFragmentManager().getBackStackEntryAt(backCount-1).getName();
            return getSupportFragmentManager().findFragmentByTag(tag);
        }
    }

    private void showView(View showView, boolean animated) {
        // Returning early when the view is already visible keeps a running slide from restarting.
        if (showView.getVisibility() == View.VISIBLE) {
            return;
        }
        showView.setVisibility(View.VISIBLE);
        if (!animated) {
            return;
        }
        // Starts one view-width to the right and slides to 0. A view not yet laid out has width 0
        // and simply appears.
        showView.setTranslationX(showView.getWidth());
        showView.animate()
                .translationX(0)
                .setDuration(ANIMATION_DURATION_MS)
                .start();
    }

    private void hideView(View hideView, boolean animated, boolean back) {
        // The back stack is popped before the visibility check, so the pop happens even when the
        // view is already hidden.
        if (back) {
            getSupportFragmentManager().popBackStack();
        }
        if (hideView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!animated) {
            hideView.setVisibility(View.GONE);
        } else {
            // Slides right by its own width and becomes GONE only when the animation ends, so it
            // stays visible while moving.
            hideView.setTranslationX(0);
            hideView.animate()
                    .translationX(hideView.getWidth())
                    .setDuration(ANIMATION_DURATION_MS)
                    .withEndAction(() -> setViewGone(hideView))
                    .start();
        }
    }

    private static void setViewGone(View view) {
        view.setVisibility(View.GONE);
    }

    private final Runnable updateViewsRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that onResume does not post it again.
            viewUpdatePending = false;
            ((ManageListFragment) pagerAdapter.getItem(0)).refreshList();
            boolean animate = !EpdUtils.isEpdDevice();
            // Pops the back stack only when the stack fragment is on top, so other entries are
            // left alone.
            hideView(stackContainer, animate, getTopFragment() instanceof ManageContentStackFragment);
            showView(mainContent, animate);
        }
    };

    /**
     * When front is true, the stack is shown at once. When it is false, the return to the main
     * content is deferred by ANIMATION_DURATION_MS and marked as pending.
     */
    private void refreshMainUi(boolean front) {
        FontLoader.setApplied(this, true);
        if (front) {
            // Bring the stack container to front and hide the main content
            showView(stackContainer, !EpdUtils.isEpdDevice());
            hideView(mainContent, !EpdUtils.isEpdDevice(), false);
        } else {
            viewUpdatePending = true;
            handler.postDelayed(updateViewsRunnable, ANIMATION_DURATION_MS);
        }
    }

    @Override
    protected void onPause() {
        // Drops a queued update but leaves viewUpdatePending set, so onResume posts it again.
        handler.removeCallbacks(updateViewsRunnable);
        super.onPause();
    }
    
    /**
     * Unregister receivers
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
        unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Paging keys are first offered to the top fragment when it listens for them. The event
        // always goes on to the default dispatch as well.
        Fragment topFragment = getTopFragment();
        if (topFragment instanceof PageKeyListener) {
            PageKeyListener pageKeyListener = (PageKeyListener) topFragment;
            EpdUtils.handleKeyEvent(event, pageKeyListener);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // An open stack is closed instead of leaving the screen. The fragment pop happens later,
        // in the delayed update.
        if (getTopFragment() instanceof ManageContentStackFragment) {
            getManageController().clearStackProduct();
            refreshMainUi(false);
        } else {
            // A null busy value counts as not busy. While busy, back only leaves selection mode.
            Boolean isBusy = viewModel.isBusy().getValue();
            if ((isBusy != null) && isBusy) {
                viewModel.setSelectionMode(false);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Font setup runs before super.onCreate.
        FontLoader.init(this);
        super.onCreate(savedInstanceState);
        // Lock portrait orientation on devices that require it
        if (DeviceUtils.isPortraitOnly(this)) {
            ActivityHelper.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.library_landing_page);
        final Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);
        myToolBar.setCollapseIcon(EpdUtils.isEpdDevice() ? R.drawable.epd_btn_close : R.drawable.bn_ic_ab_clear_normal);
        // The refresh button is kept only on EPD devices.
        if (!EpdUtils.isEpdDevice()) {
            findViewById(R.id.toolbarRefresh).setVisibility(View.GONE);
        }
        viewModel = new ViewModelProvider(this).get(ManageViewModel.class);
        // The mode comes from the activity's own intent, while the pager gets getLaunchIntent(),
        // which a subclass may replace.
        viewModel.setMode(ManageIntentHelper.getActionTypeFromIntent(getIntent()));
        pagerAdapter = new ManageContentPagerAdapter(getSupportFragmentManager(), getLaunchIntent());
        // LiveData delivers to this observer only once the activity is started, and by then
        // tabLayout and pagerAdapter are set.
        viewModel.getStorageState().observe(this, this::onTabStateChanged);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive instead of recreating them.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        // On EPD devices, swiping between pages is turned off.
        if (EpdUtils.isEpdDevice() && pager instanceof CustomViewPager) {
            ((CustomViewPager) pager).setPagingEnabled(false);
        }
        tabLayout = findViewById(R.id.tab_layout);
        // Disable toolbar scrolling on non-EPD devices
        if (!EpdUtils.isEpdDevice()) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) tabLayout.getLayoutParams();
            // Scroll flags of 0 keep the tab bar fixed when the content scrolls.
            params.setScrollFlags(0);
        }
        tabLayout.setupWithViewPager(pager);
        tabLayout.addOnTabSelectedListener(new NookTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(NookTabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(NookTabLayout.Tab tab) {
                int position = tab.getPosition();
                // The view model always hears of the new tab. A page the adapter already holds is
                // also flagged and refreshed when it is a list page.
                viewModel.onTabSelected(position);
                if (pagerAdapter.hasItem(position)) {
                    Fragment fragment = pagerAdapter.getItem(position);
                    if (fragment instanceof ManageListFragment) {
                        ((ManageListFragment) fragment).setPendingRefresh(true);
                        pagerAdapter.refreshItem(position, false);
                    }
                }
            }

            @Override
            public void onTabReselected(NookTabLayout.Tab tab) {
            }
        });
        manageHelper = new OnManageItemClickListener(this, this);

        stackContainer = findViewById(R.id.stack_fragment_container);
        mainContent = findViewById(R.id.main_content);

        // Runs after setupWithViewPager, so the tabs exist when setupTabs selects one.
        setupToolbarForMode();
        setupTabs(tabLayout);
        
        // Add multi-window state change listener to handle switching between docked and full screen modes
        // and single/dual/tri zones
        addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
            
            @Override
            public void onSizeChanged(Rect rect) {
                // Reselect the previously selected group once the window size has changed.
                viewModel.reselectGroup();
            }
            
            @Override
            public void onModeChanged(boolean isActive) {
                // Reselect the previously selected group once the window mode has changed
                // between docked mode to full screen mode and vice versa.
                viewModel.reselectGroup();
            }
            
            @Override
            public void onZoneChanged(int zone) {
                // Zone changes are ignored.
            }

        });
        
        // Register to refresh when the status changes
        registerStatusReceiver();
        
        // Register to receive a broadcast if profile switched.
        ActivityHelper.registerReceiver(this, finishReceiver, new IntentFilter("com.bn.nook.intent.ACTION_PROFILE_SWITCHED"));
    }
    
    /**
     * Intent handed to the pager adapter. Subclasses may substitute another.
     */
    protected Intent getLaunchIntent() {
        return getIntent();
    }

    /**
     * Hook for subclasses to adjust the tabs after the toolbar is set up.
     */
    protected void setupTabs(NookTabLayout tabLayout) {
        // Default does nothing
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Tagging happens before super.onResume.
        AnalyticsManager.getInstance().tagActiveComponent("LIBRARY");
        super.onResume();
        // Posts again an update that onPause cancelled.
        if (viewUpdatePending) {
            handler.postDelayed(updateViewsRunnable, ANIMATION_DURATION_MS);
        }
    }

    @Override
    public boolean onItemLongClicked(Product product) {
        // Returns false when no source is set, leaving the click unhandled.
        ManageContentViewModel controller = viewModel.getSource();
        if (controller != null) {
            return controller.onItemLongClicked(this, product);
        }
        return false;
    }

    @Override
    public boolean onItemClicked(Product product) {
        ManageContentViewModel controller = viewModel.getSource();
        if (controller != null) {
            return controller.onItemClicked(this, product);
        }
        return false;
    }

    /**
     * Called when a user selects an item
     * 
     * @param product the selected product
     */
    @Override
    public void openItem(Product product) {
        // The fragment is added first, then the source receives the product, then the overlay
        // slides in over the main content.
        setupManageStackFragment();
        getManageController().setStackProduct(this, product);
        refreshMainUi(true);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also passes the title to FontLoader.
        super.setTitle(title);
        FontLoader.setTitle(this, title);
    }

    public ManageContentViewModel getManageController() {
        return viewModel.getSource();
    }

    public OnManageItemClickListener getManageHelper() {
        return manageHelper;
    }

    public void setManageController(ManageContentViewModel controller) {
        viewModel.setSource(controller);
    }

    public void setupManageStackFragment() {
        Log.d("ManageContentActivity", "setupManageStackFragment");
        String tag = "ManageContentStackFragment";
        // Returns early if the fragment already exists, so repeated opens add no second back-stack
        // entry.
        if (getSupportFragmentManager().findFragmentByTag(tag) instanceof ManageContentStackFragment) {
            return;
        }

        // Instantiate new fragment
        ManageContentStackFragment mgsr = new ManageContentStackFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.stack_fragment_container, mgsr, tag);
        transaction.addToBackStack(tag);
        // commitAllowingStateLoss lets this run after the state is saved, though the change can
        // then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }
}

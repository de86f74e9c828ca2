/*
 * This activity shows the manage screens of the library: a tabbed pager of pages, and a stack
 * fragment that slides over them when an item is opened. Selection state lives in ManageViewModel,
 * whose current ManageContentViewModel source handles adds, removals and the opened stack product;
 * item clicks reach this activity through OnManageItemClickListener and the ManageItemCallback
 * methods. Opening an item adds the stack fragment to the back stack, sets the product and slides
 * the views. Closing clears the product, pops the back stack, slides back and refreshes the first
 * page after the animation. The activity finishes when a profile-switch broadcast arrives.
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
import androidx.fragment.app.FragmentManager;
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

import keys.PageKeyListener;

import ui.FontLoader;
import com.lorvoro.app.lib.R;

public class ManageArchiveActivity extends BaseAppCompatActivity implements OnManageItemClickListener.ManageItemCallback {

    private final static String TAG = "ManageArchiveActivity";

    private static final String STACK_FRAGMENT_TAG = "ManageArchiveStackFragment";

    /**
     * Used both as the slide animation length and as the delay before the first page is refreshed,
     * so the refresh runs once the slide back has ended.
     */
    private static final Long ANIMATION_DURATION_MS = 300L;
    private final Handler handler = new Handler();
    /**
     * Casts pager page 0 to ManageArchiveFragment, so the adapter's first page must be of that
     * type.
     */
    private final Runnable refreshFirstPageRunnable =
            () -> ((ManageArchiveFragment)this.pagerAdapter.getItem(0)).refresh();
    /**
     * Closes the activity as soon as the profile-switch broadcast registered in onCreate arrives.
     */
    private final BroadcastReceiver profileSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    protected ManageViewModel viewModel;
    private ManagePagerAdapter pagerAdapter;
    private NookTabLayout tabLayout;
    private OnManageItemClickListener navigationHelper;
    private View stackFragmentContainer;
    private View mainContentView;

    /**
     * Passes the product to the view model's current source; with no source set, nothing is
     * selected and false is returned.
     */
    @Override
    public boolean addItem(Product product) {
        ManageContentViewModel selectionController = viewModel.getSource();
        if (selectionController != null) {
            return selectionController.addProductToSelection(this, product);
        }
        return false;
    }

    /**
     * Page keys are also passed to the visible fragment when it listens for them, but the event is
     * still handed to the default dispatch in every case.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof PageKeyListener) {
            EpdUtils.handlePageKey(event, (PageKeyListener) fragment);
        }
        return super.dispatchKeyEvent(event);

    }

    /**
     * Steps are checked in order: an open stack fragment is closed first, then a busy view model
     * only leaves selection mode, and only otherwise does the activity go back as usual.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        if (current instanceof ManageArchiveStackFragment) {
            getCurrentController().clearStackProduct();
            setStackFragmentVisible(false);
            return;
        }

        Boolean isBusy = viewModel.isBusy().getValue();
        if (isBusy != null && isBusy) {
            viewModel.setSelectionMode(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate so the font setup is in place before the base activity
        // creates its views.
        FontLoader.onActivityCreate(this);
        super.onCreate(savedInstanceState);
        if (DeviceUtils.isPortraitOnly(this)) {
            ActivityHelper.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.library_landing_page);

        // Setup the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        final int iconRes = EpdUtils.isEpd()
                ? R.drawable.epd_btn_close
                : R.drawable.bn_ic_ab_clear_normal;
        toolbar.setCollapseIcon(iconRes);

        // Establish view models
        viewModel = new ViewModelProvider(this).get(ManageViewModel.class);
        // The manage mode comes from the action type stored in the launch intent.
        viewModel.setMode(ManageIntents.getActionTypeFromIntent(getIntent()));
        pagerAdapter = new ManagePagerAdapter(getSupportFragmentManager(), getLaunchIntent());
        // Each change of storage state goes to onSelectedPageChanged, which can move to the first
        // tab and passes the state on to the pager adapter.
        viewModel.getStorageState().observe(this, integer -> {
            onSelectedPageChanged(integer);
        });

        // Setup the tab control
        ViewPager viewPager = findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive while off screen.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);

        if (EpdUtils.isEpd()) {
            // disable swiping on epd
            if (viewPager instanceof CustomViewPager) {
                ((CustomViewPager) viewPager).setSwipeEnabled(false);
            }
        }

        tabLayout =
                findViewById(R.id.tab_layout);
        // disable scrolling flags when not on epd
        if (!EpdUtils.isEpd()) {
            // Off EPD the scroll flags are cleared, so the tab bar stays in place instead of
            // scrolling with the app bar.
            final AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) tabLayout.getLayoutParams();
            params.setScrollFlags(0);
        }
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addTabListener(new NookTabLayout.TabListener() {
            @Override
            public void onTabUnselected(final NookTabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(final NookTabLayout.Tab tab) {
                // Only selection is reported to the view model; unselect and reselect are ignored.
                viewModel.setSelectedTab(tab.getPosition());
            }

            @Override
            public void onTabReselected(final NookTabLayout.Tab tab) {
            }
        });

        // Connect to the item click handler
        navigationHelper = new OnManageItemClickListener(this, this);

        // Get the stack and main views
        stackFragmentContainer = findViewById(R.id.stack_fragment_container);
        mainContentView = findViewById(R.id.main_content);
        setupLandingLayout();
        // Runs after the tabs are wired to the pager and the landing layout is set, so subclasses
        // see a ready tab layout.
        onTabLayoutReady(tabLayout);

        // Handle window configuration changes
        addStateChangeListener(new SMultiWindowActivity.StateChangeListener() {
            @Override
            public void onModeChanged(boolean isAuto) {
                // Both a multi-window mode change and a window size change ask the view model to
                // reselect the current group.
                viewModel.reselectGroup();
            }

            @Override
            public void onZoneChanged(int zone) {
            }

            @Override
            public void onSizeChanged(Rect windowSize) {
                viewModel.reselectGroup();
            }

        });
        // Paired with the unregister in onDestroy.
        ActivityHelper.registerReceiver(this, profileSwitchReceiver,
                new IntentFilter("com.bn.nook.intent.ACTION_PROFILE_SWITCHED"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(profileSwitchReceiver);
        // Drops a refresh still waiting from setStackFragmentVisible so it cannot run after the
        // activity is destroyed.
        handler.removeCallbacks(refreshFirstPageRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        AnalyticsManager.getInstance().tagActiveComponent("LIBRARY");
        super.onResume();
    }

    /**
     * The stack fragment is added before the product is set on the controller, and shown last.
     */
    @Override
    public void openItem(Product product) {
        setupManageStackFragment();
        getCurrentController().setStackProduct(this, product);
        setStackFragmentVisible(true);
    }

    /**
     * Mirror of addItem: returns false when no source is set.
     */
    @Override
    public boolean removeItem(Product product) {
        ManageContentViewModel selectionController = viewModel.getSource();
        if (selectionController != null) {
            return selectionController.removeFromSelection(this, product);
        }
        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        FontLoader.setTitle(this, title);
    }

    /**
     * With an empty back stack the current pager page is returned; otherwise the top entry's name
     * is used as a fragment tag, which works because setupManageStackFragment uses
     * STACK_FRAGMENT_TAG as both.
     */
    private Fragment getCurrentFragment() {
        final int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (stackCount == 0) {
            return pagerAdapter.getItem(((ViewPager) findViewById(R.id.pager)).getCurrentItem());
        }
        final FragmentManager fm = getSupportFragmentManager();
        final String currentFragmentTag = fm.getBackStackEntryAt(stackCount - 1).getName();
        return getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
    }

    /**
     * Intent passed to the pager adapter; subclasses may override it to supply a different one.
     */
    protected Intent getLaunchIntent() {
        return getIntent();
    }

    public OnManageItemClickListener getNavigationHelper() {
        return navigationHelper;
    }

    public void setManageState(final ManageContentViewModel state) {
        viewModel.setSource(state);
    }

    /**
     * Empty hook for subclasses, called once from onCreate.
     */
    protected void onTabLayoutReady(NookTabLayout tabs) {
    }

    /**
     * Adds the stack fragment only if none with STACK_FRAGMENT_TAG exists, so repeated opens do
     * not stack duplicate back-stack entries; the commit is allowed even after state has been
     * saved.
     */
    public void setupManageStackFragment() {
        Log.d(TAG, "setupManageStackFragment");
        FragmentManager fm = getSupportFragmentManager();
        if (!(fm.findFragmentByTag(STACK_FRAGMENT_TAG) instanceof ManageArchiveStackFragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.stack_fragment_container,
                    new ManageArchiveStackFragment(),
                    STACK_FRAGMENT_TAG);
            transaction.addToBackStack(STACK_FRAGMENT_TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    public ManageContentViewModel getCurrentController() {
        return viewModel.getSource();
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * The back stack is popped first when asked, even if the view is already hidden. A visible
     * view then either disappears at once or slides right by its own width, e.g. 0 to 1080 px for
     * a 1080 px view over 300 ms, and is set to GONE at the end.
     */
    private void hideViewAnimated(View view, boolean animated, boolean isPopBackStack) {
        if (isPopBackStack) {
            getSupportFragmentManager().popBackStack();
        }
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!animated) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setTranslationX(0);
        view.animate()
                .translationX(view.getWidth())
                .setDuration(ANIMATION_DURATION_MS)
                .withEndAction(() -> hideView(view))
                .start();
    }

    /**
     * A state of 1 also selects the first tab before the state is given to the pager adapter.
     */
    private void onSelectedPageChanged(Integer selected) {
        if (selected == 1) {
            NookTabLayout.Tab tab0 = tabLayout.getTabAt(0);
            if (tab0 != null) {
                tab0.select();
            }
        }
        pagerAdapter.setStorageState(selected);
    }

    private void setupLandingLayout() {
        tabLayout.setVisibility(View.VISIBLE);
        final boolean epd = EpdUtils.isEpd();
        if (epd) {
            FontLoader.initEpdLayout(this);
            FontLoader.setStackMode(this, true);
        }

        // The bottom bar lookup is wrapped so that a layout without it, where findViewById yields
        // null, does not stop setup; any exception is ignored.
        try {
            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * On EPD all changes are made without animation. When hiding, the back stack is popped only if
     * the stack fragment is the current fragment, and page 0 is refreshed after
     * ANIMATION_DURATION_MS.
     */
    private void setStackFragmentVisible(boolean visible) {
        FontLoader.setStackMode(this, visible);
        final boolean epd = EpdUtils.isEpd();
        if (visible) {
            showView(stackFragmentContainer, !epd);
            hideViewAnimated(mainContentView, !epd, false);
        } else {
            hideViewAnimated(stackFragmentContainer, !epd,
                    getCurrentFragment() instanceof ManageArchiveStackFragment);
            showView(mainContentView, !epd);
            handler.postDelayed(refreshFirstPageRunnable, ANIMATION_DURATION_MS);
        }
    }

    /**
     * An already visible view is left as it is; otherwise it is shown and, when animated, starts
     * one width to the right and slides back to 0.
     */
    private void showView(View view, boolean animated) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (!animated) {
            return;
        }
        view.setTranslationX(view.getWidth());
        view.animate().translationX(0).setDuration(ANIMATION_DURATION_MS).start();
    }

}

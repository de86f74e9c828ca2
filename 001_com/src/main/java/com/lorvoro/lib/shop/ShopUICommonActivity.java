package com.lorvoro.lib.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.NookTabLayout;
import com.google.android.material.tabs.TabLayout;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.shop.view.ShopFragment;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.BottomBarLayout;

/**
 * The base of the store screens (the web storefront, the audiobook store): the toolbar with the
 * shop's menu, the tabs over the store's pages, the store fragment and the bottom bar. A subclass
 * says which fragment shows the store; in primary mode the store's web pages show.
 */
public abstract class ShopUICommonActivity extends ShopCommonActivity {

    /** 1: the store shows its web pages. */
    protected int storeMode = 1;
    /** Runs the store page's requests on the main thread. */
    public Handler mUiHandler;
    /** The in-store state as the page's shell event argument. */
    public String mInStoreConnectionParam;

    private NookTabLayout mTabLayout;
    private BottomBarLayout mBottomBar;
    private boolean mHandleBackInternally;
    private boolean mStarted;

    /** The fragment that shows the store. */
    public abstract ShopFragment getFragment();

    /** Whether the store's web pages show. */
    public abstract boolean isPrimaryMode();

    public abstract void showWebFragment();

    public abstract void showShopFragment();

    /** Called once the store fragment is in place: the tab the intent asks for is selected. */
    protected void onInitComplete() {
        int tab = getIntent().getIntExtra("tab_selection", -1);
        if (mTabLayout != null && tab >= 0 && tab < mTabLayout.getTabCount()) {
            mTabLayout.selectTab(mTabLayout.getTabAt(tab));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SystemUtils.startOobeIfOobeHasNeverRun(this, this, true);
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        getLayoutInflater().inflate(R.layout.shop_storefront, findViewById(R.id.main_content), true);
        NookStyle.applyCenterActionBar(this);
        initContent(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mStarted = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        showGetConnectedIfNecessary();
        AnalyticsManager.getInstance().tagActiveComponent("SHOP");
    }

    @Override
    public void onStop() {
        super.onStop();
        mStarted = false;
    }

    /** Offers to connect when the store can't be reached while the screen shows. */
    public void showGetConnectedIfNecessary() {
        if (!isInternetReachable() && mStarted) {
            CommonLaunchUtils.launchGetConnected(this, getString(R.string.app_label_bookstore));
        }
    }

    private void initContent(Bundle savedInstanceState) {
        mUiHandler = new Handler(Looper.getMainLooper());
        mTabLayout = findViewById(R.id.tab_layout);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.shop_tab_for_you));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.shop_tab_categories));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The first tab shows the store's front page, the second its categories.
                ShopFragment fragment = getFragment();
                if (fragment.isAdded()) {
                    fragment.doLoadIfNeeded();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.init(this);
        mBottomBar.setSelected(TargetConfiguration.Target.HOMEHUB_SHOP);

        onInStoreChanged(false);
        shopViewModel.getInStoreConnected().observe(this, this::onInStoreChanged);

        if (savedInstanceState == null) {
            showShopFragment();
            if (isPrimaryMode()) {
                showWebFragment();
            }
        }
        onInitComplete();
    }

    private void onInStoreChanged(Boolean connected) {
        mInStoreConnectionParam = (connected != null && connected) ? "'instore_connected'" : "'instore_disconnected'";
    }

    public int getCurrentTabPosition() {
        return mTabLayout != null ? mTabLayout.getSelectedTabPosition() : 0;
    }

    /** How far the toolbar has scrolled out of view. */
    public int getScrolledOffset() {
        View toolbar = findViewById(R.id.toolbar);
        return toolbar != null ? (int) -toolbar.getTranslationY() : 0;
    }

    /** Whether back goes back in the store's pages rather than leaving the screen. */
    public void setHandleBackInternally(boolean handleBackInternally) {
        mHandleBackInternally = handleBackInternally;
    }

    @Override
    public void onBackPressed() {
        if (mHandleBackInternally) {
            getFragment().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shop_storefront_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            onSearchRequested((String) null);
            return true;
        } else if (id == R.id.action_wishlists) {
            CommonLaunchUtils.openWishlist(this);
            return true;
        } else if (id == R.id.action_settings) {
            TargetConfiguration.launchTarget(this, TargetConfiguration.Target.SETTINGS, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

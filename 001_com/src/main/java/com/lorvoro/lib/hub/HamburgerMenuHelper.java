/*
 * Hub helper for drawer-based global navigation. It sets the hub layout, configures the action bar
 * and DrawerLayout, and wires an ActionBarDrawerToggle that forwards drawer events to an optional
 * outside listener. It also creates a GlobalNavFragment for the drawer and passes target and
 * back-to-default calls to it. In multipanel mode a ViewPager and a SlidingTabBar drive each
 * other, though the onCreate overload taking sizes clears that mode. When
 * NookApplication.hasFeature(24) is true, the drawer stays locked, the fragment is not added to
 * the layout and toggle presses are reported as unhandled.
 */
package com.lorvoro.lib.hub;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.globalnav.GlobalNavFragment;
import com.lorvoro.lib.globalnav.NavFragment;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.usage.LocalyticsUtils;

public class HamburgerMenuHelper extends HubActivityHelper {

    private NavFragment mNavigationDrawerFragment;
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    private int mNavigationDrawerIconResourceId = R.drawable.bn_ic_ab_drawer;

    /**
     * Mirrors the toggle's indicator state; starts true, like a new toggle.
     */
    private boolean mNavigationDrawerIsVisible = true;

    private DrawerLayout mDrawerLayout;
    private int mLogoResourceId;

    private DrawerLayout.DrawerListener mDrawerListener = null;

    // Multi-panel paging with a sliding tab bar
    private ViewPager mViewPager;
    private SlidingTabBar navBar;
    /**
     * Keeps the tab bar in step with the pager: scrolling moves the tab indicator by the
     * fractional offset, and a selected page selects its tab.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            navBar.scrollToFractionalTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            navBar.setSelectedTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * The reverse direction: a tab click turns the pager to that page, and setCurrentPage ignores
     * it unless multipanel is on.
     */
    private SlidingTabBar.OnTabClickListener navBarTabOnClickListener = new SlidingTabBar.OnTabClickListener()  {
        @Override
        public void onClick(int pos) {
            setCurrentPage(pos);
        }
    };
    /**
     * Touches on the drawer container that no child consumes close all drawers and are consumed
     * here.
     */
    private View.OnTouchListener drawerOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mDrawerLayout.closeDrawers();
            return true;
        }
    };

    public HamburgerMenuHelper(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, int navDrawerWidth,
            int logoResourceId, int dropShadowResourceId) {
        // Stored before calling onCreate(Bundle) because that method reads the shadow id and
        // drawer width; clearing mIsMultipanel skips the pager and tab bar setup.
        mNavDrawerWidth = navDrawerWidth;
        mDropShadowResourceId = dropShadowResourceId;
        mLogoResourceId = logoResourceId;
        mIsMultipanel = false;
        onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            // With feature 24 the up arrow stays hidden, in line with the drawer kept locked
            // below; otherwise it is shown so the toggle can work through the home button.
            if (NookApplication.hasFeature(24)) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        // The content view is set before super.onCreate so the base class can find the fragment
        // container in it.
        mActivity.setContentView(R.layout.nook_hub_a_hub);
        super.onCreate(savedInstanceState);

        if (mIsMultipanel) {
            mViewPager = (ViewPager) mActivity.findViewById(R.id.pager);
            mViewPager.setVisibility(View.VISIBLE);
            mViewPager.addOnPageChangeListener(mOnPageChangeListener);

            navBar = (SlidingTabBar) mActivity.findViewById(R.id.nav_bar);
            navBar.setVisibility(View.VISIBLE);
            navBar.setOnTabClickListener(navBarTabOnClickListener);

            if (mBackgroundResourceId != -2) {
                navBar.setBackgroundResource(mBackgroundResourceId);
            }
        }

        // The shadow view is hidden in every case; its background changes only when a drop-shadow
        // resource was given.
        View navBarShadow = mActivity.findViewById(R.id.nav_bar_drop_shadow);
        navBarShadow.setVisibility(View.GONE);
        if (mDropShadowResourceId != -2) {
            navBarShadow.setBackgroundResource(mDropShadowResourceId);
        }

        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        // The drawer starts locked closed; onEanble later unlocks the start side when the activity
        // enables navigation.
        if (NookApplication.hasFeature(24)) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        }

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);

        mDrawerLayout.setScrimColor(mActivity.getResources().getColor(R.color.nook_ux_globalnav_scrim_color));

        View v = mActivity.findViewById(R.id.navigation_drawer);
        if (v != null) {
            v.setOnTouchListener(drawerOnTouchListener);
            // -2 keeps the width from the layout; any other value becomes the drawer width at full
            // height.
            if (mNavDrawerWidth != -2) {
                v.setLayoutParams(new LinearLayout.LayoutParams(mNavDrawerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        // The open and close callbacks call super first so the toggle updates its indicator, then
        // forward to mDrawerListener when setDrawerListener has given one; opening also records a
        // GLOBAL_NAV screen view.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(
                mActivity, mDrawerLayout, false, mNavigationDrawerIconResourceId,
                R.string.accessibility_hub_drawer_open, R.string.accessibility_hub_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (mDrawerListener != null) {
                    mDrawerListener.onDrawerClosed(drawerView);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.GLOBAL_NAV);
                if (mDrawerListener != null) {
                    mDrawerListener.onDrawerOpened(drawerView);
                }
            }

            // Unlike open and close, slide and state events skip super and reach only the outside
            // listener.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (mDrawerListener != null) {
                    mDrawerListener.onDrawerSlide(drawerView, slideOffset);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (mDrawerListener != null) {
                    mDrawerListener.onDrawerStateChanged(newState);
                }
            }
        };

        // Registering the toggle is what makes the callbacks above run; setDrawerListener only
        // stores the extra listener they forward to.
        mActionBarDrawerToggle.setHomeAsUpIndicator(R.drawable.bn_ic_ab_back);
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        // Only the presence of this extra key is checked, not its value; when present, the
        // start-side drawer opens at launch.
        if (mActivity.getIntent().hasExtra("com.lorvoro.lib.hub.open")) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }

        // The returned fragment is dropped here; setNavigationDrawerFragment has already stored it
        // in mNavigationDrawerFragment.
        createNavigationFragment();
    }

    @Override
    protected void onEanble(boolean enable) {
        // Changes only the start drawer and does nothing before onCreate has set mDrawerLayout;
        // with feature 24 the base setEnabled never calls this.
        if (mDrawerLayout != null) {
            int lockMode = enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            mDrawerLayout.setDrawerLockMode(lockMode, GravityCompat.START);
        }
    }

    /**
     * Needs the toggle built in onCreate, so onPostCreate must come after onCreate.
     */
    @Override
    protected void doPostCreate(Bundle savedInstanceState) {
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mActionBarDrawerToggle.syncState();
    }

    @Override
    public boolean doOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Search gets the intent's user_query, which may be null, and 1 when the activity is a
        // ShopMainActivity, else 0; the class is looked up by name at run time, and if it is
        // missing the stack trace is printed and 0 is used.
        if (item.getItemId() == R.id.action_search) {
            String userQuery = mActivity.getIntent().getStringExtra("user_query");
            boolean isShop = false;
            try {
                isShop = Class.forName("com.lorvoro.lib.shop.ShopMainActivity").isInstance(mActivity);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            LaunchUtils.startSearchActivity(mActivity, userQuery, isShop ? 1 : 0);
            // No enter animation; the current screen fades out.
            mActivity.overridePendingTransition(0, android.R.anim.fade_out);
            handled = true;
        } else if (item.getItemId() == android.R.id.home && !mNavigationDrawerIsVisible) {
            return false;
        } else if (mActionBarDrawerToggle.onOptionsItemSelected(item) && !NookApplication.hasFeature(24)) {
            handled = true;
        }

        return handled;
    }

    public void setNavigationDrawerFragment(NavFragment fragment) {
        mNavigationDrawerFragment = fragment;

        // With feature 24 the fragment is only stored, never added. commitAllowingStateLoss lets
        // this run after state is saved, though the change can then be lost when the activity is
        // restored.
        if (!NookApplication.hasFeature(24)) {
            FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
            transaction.replace(R.id.navigation_drawer, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public GlobalNavFragment createNavigationFragment() {
        GlobalNavFragment frag = new GlobalNavFragment();
        setNavigationDrawerFragment(frag);
        return frag;
    }

    @Override
    public void setNavigationDrawerVisibility(boolean isVisible) {
        // Acts only on a real change; hiding the indicator shows the back icon set in onCreate in
        // place of the drawer icon.
        if (mNavigationDrawerIsVisible != isVisible) {
            mActionBarDrawerToggle.setDrawerIndicatorEnabled(isVisible);
            mNavigationDrawerIsVisible = isVisible;

            if (!NookApplication.hasFeature(24) && mActivity.getActionBar() != null) {
                mActivity.getActionBar().setDisplayHomeAsUpEnabled(isVisible);
            }
        }
    }

    @Override
    public boolean isDrawerIndicatorEnabled() {
        return  mActionBarDrawerToggle.isDrawerIndicatorEnabled();
    }

    @Override
    public void closeNavigationDrawer() {
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void setCurrentPage(int pos) {
        // Outside multipanel mode mViewPager is never set, so the call is ignored.
        if (mIsMultipanel) {
            mViewPager.setCurrentItem(pos);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        CommonLaunchUtils.overridePendingTransitionNoAnim(mActivity);
    }

    @Override
    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        mDrawerListener = listener;
    }

    @Override
    public void setCurrentTarget(TargetConfiguration.Target target) {
        ((GlobalNavFragment)mNavigationDrawerFragment).setCurrentTarget(target);
    }

    @Override
    public void onBackToDefault(String currentActivityId) {
        ((GlobalNavFragment)mNavigationDrawerFragment).onBackToDefault(currentActivityId);
    }

    @Override
    public NavFragment getNavFragment() {
        return mNavigationDrawerFragment;
    }

}

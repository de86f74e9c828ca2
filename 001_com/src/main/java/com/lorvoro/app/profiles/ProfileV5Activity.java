package com.lorvoro.app.profiles;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;

/**
 * The profile screen: an Account tab (the account menu, with the chosen item's screen beside it)
 * and a Messages tab (the push message inbox), in a pager. The navigation drawer's Profile and
 * Messages rows and the profile menus start it; "message_tab" opens it on the Messages tab. A
 * request for one item of the menu ("fragment_type", "profile_info") is shown by the single-pane
 * screen, and one for a profile's parental controls ("profileId") by the profile setup screen.
 */
public class ProfileV5Activity extends ProfileV5CreateBaseActivity {
    private ProfileV5PagerAdapter mPagerAdapter;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("profileId") || intent.hasExtra("fragment_type") || intent.hasExtra("profile_info")) {
            startActivity(new Intent(this, intent.hasExtra("profileId") ? ProfileActivity.class
                    : ProfileV5SinglePaneActivity.class).putExtras(intent));
            finish();
            return;
        }
        setContentView(R.layout.profile_v5_activity);
        mPager = findViewById(R.id.profile_pager);
        mPagerAdapter = new ProfileV5PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        ((TabLayout) findViewById(R.id.profile_tabs)).setupWithViewPager(mPager);
        showRequestedTab(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (mPagerAdapter != null) {
            mPagerAdapter.onNewIntent(intent);
            showRequestedTab(intent);
        }
    }

    /** Shows the current tab again, with what changed since it was built. */
    public void refreshCurrentPage() {
        if (mPager == null) {
            return;
        }
        Fragment current = (Fragment) mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem());
        getSupportFragmentManager().beginTransaction().detach(current).attach(current).commitAllowingStateLoss();
    }

    /** Back first leaves the screens opened in the account tab's detail pane. */
    @Override
    public void onBackPressed() {
        if (mPager != null && mPager.getCurrentItem() == 0) {
            for (Fragment page : getSupportFragmentManager().getFragments()) {
                if (page instanceof ProfileV5MainContainerFragment
                        && page.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    page.getChildFragmentManager().popBackStack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    private void showRequestedTab(Intent intent) {
        if (intent.getBooleanExtra("message_tab", false)) {
            mPager.setCurrentItem(1);
        }
    }
}

/*
 * Supplies a two-page pager with an account page and a messages page, and keeps each page's
 * fragment in a field from creation until the pager destroys it. getItem builds the pages,
 * instantiateItem captures the messages page again when it is restored from saved state, and
 * destroyItem clears the field so the next request builds a fresh page. onNewIntent passes
 * incoming intents to the cached messages page.
 */
package com.lorvoro.app.profiles;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.ua.InboxRootFragment;
import com.lorvoro.lib.epdcommon.EpdUtils;

public class ProfileV5PagerAdapter extends FragmentStatePagerAdapter {
    private Fragment mAccountFragment;
    private Fragment mMessageFragment;

    public ProfileV5PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                // Created lazily and cleared again in destroyItem.
                if (mAccountFragment == null) {
                    mAccountFragment =
                        new ProfileV5MainContainerFragment();
                }
                return mAccountFragment;
            case 1:
                if (mMessageFragment == null) {
                    // In appliance mode the messages tab gets an empty placeholder Fragment
                    // instead of the inbox, which is why onNewIntent checks the mode before
                    // casting.
                    if (EpdUtils.isApplianceMode()) {
                        mMessageFragment = new Fragment();
                    }
                    else {
                        mMessageFragment = new InboxRootFragment();
                    }
                }
                return mMessageFragment;
        // Only indices below getCount are normally requested; any other index gets a new empty
        // fragment that is not cached.
        default:
                return new Fragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Restored pages come back from saved state without getItem, so cache what is returned here.
        Object item = super.instantiateItem(container, position);
        // Only the messages field is captured because onNewIntent reads it; mAccountFragment is
        // read only by getItem.
        if (position == 1) {
            mMessageFragment = (Fragment) item;
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object item) {
        // Clearing the field after the superclass has removed the page makes the next getItem for
        // that position build a new fragment instead of returning the destroyed one.
        super.destroyItem(container, position, item);
        switch (position) {
            case 0:
                mAccountFragment = null;
                break;
            case 1:
                mMessageFragment = null;
                break;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Titles are read from string resources through the application context; positions other than
     * 0 and 1 fall back to the superclass, which returns null.
     */
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return NookApplication.getContext().getString(R.string.profile_tab_account);
            case 1:
                return NookApplication.getContext().getString(R.string.profile_tab_messages);
            default:
                return super.getPageTitle(position);
        }
    }

    public void onNewIntent(Intent intent) {
        // The intent is forwarded only while a messages page exists and only outside appliance
        // mode, where that page is an InboxRootFragment; otherwise it is dropped.
        if (mMessageFragment != null && !EpdUtils.isApplianceMode()) {
            ((InboxRootFragment) mMessageFragment).onNewIntent(intent);
        }
    }
}

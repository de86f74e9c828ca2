/*
 * Supplies ManageContentFragment pages to a pager, with at most three pages and one shown until
 * updateCount raises the count. Each page's arguments bundle is built lazily from the launching
 * intent by ManageContentFactory and cached. That bundle supplies both the fragment's arguments
 * and the page title. Page fragments are cached by position and forgotten in destroyItem, so a
 * destroyed page gets a new fragment with the cached bundle.
 */
package com.lorvoro.lib.library.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bn.nook.app.NookApplication;

public class ManageContentPagerAdapter extends FragmentStatePagerAdapter {

    private Fragment[] mFragments = new Fragment[3];
    private Bundle[] mBundle = new Bundle[3];
    /**
     * Starts at one page. updateCount changes it, and it must stay within 0 to 3 because the
     * arrays hold three slots.
     */
    private int mCount = 1;
    private Intent mIntent;

    public ManageContentPagerAdapter(FragmentManager fm, Intent i) {
        super(fm);
        mIntent = i;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Bundle bundle = getBundle(position);
        return bundle.getString("manage_content_title");
    }

    @Override
    public Fragment getItem(int position) {
        if(position == 0 || position == 1 || position == 2) {
            // A cached fragment is reused until destroyItem clears its slot.
            if(mFragments[position] == null) {
                mFragments[position] = new ManageContentFragment();
                mFragments[position].setArguments(getBundle(position));
            }
            return mFragments[position];
        } else {
            // can't be here
            return new Fragment();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // position is only 0 to 2
        if(position == 0 || position == 1 || position == 2) {
            mFragments[position] = null;
        }
    }

    public void updateCount(int count) {
        mCount = count;
        // notifyDataSetChanged makes the pager ask for the page count again, so the new value
        // takes effect.
        notifyDataSetChanged();
    }

    private Bundle getBundle(int position) {
        // Built once per position from the same intent, with the position telling the factory
        // which page to describe. The position must be 0 to 2.
        if(mBundle[position] == null) {
            mBundle[position] = ManageContentFactory.getManageContentBundle(NookApplication.getContext(), mIntent, position);
        }
        return mBundle[position];
    }
}

/*
 * Supplies the library pager's pages by mapping each position to a titles type through
 * LibraryUtils and caching one fragment per type. destroyItem drops a cached fragment, so the next
 * getItem for that position builds a new instance. A position with no known type gets a blank
 * Fragment and the base class's title.
 */
package com.lorvoro.lib.library.v4;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;
import com.lorvoro.lib.library.utils.LibraryUtils;

public class LibraryPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * One cached page per titles type; each is null until getItem first builds it or after
     * destroyItem clears it.
     */
    private Fragment mRecentFragment;
    private Fragment mLibraryFragment;
    private Fragment mShelveFragment;

    public LibraryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // The tab count and the position-to-type mapping both come from LibraryUtils, and they
        // must agree for every position to resolve to a type.
        return LibraryUtils.getLibraryTabCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Reuses the cached instance if there is one, so repeated calls for the same type return
        // the same fragment.
        LibraryBaseViewModel.TitlesType type = LibraryUtils.getTitlesTypeByPosition(position);
        if (type == LibraryBaseViewModel.TitlesType.RECENT) {
            if (mRecentFragment == null) {
                mRecentFragment = new LibraryRecentTitlesFragment();
            }
            return mRecentFragment;
        } else if (type == LibraryBaseViewModel.TitlesType.ALL) {
            if (mLibraryFragment == null) {
                mLibraryFragment = new LibraryAllTitlesFragment();
            }
            return mLibraryFragment;
        } else if (type == LibraryBaseViewModel.TitlesType.SHELVES) {
            if (mShelveFragment == null) {
                mShelveFragment = new LibraryShelvesTitlesFragment();
            }
            return mShelveFragment;
        }
        // Fallback for positions with no known type; a new empty fragment is made on every call
        // and is never cached.
        return new Fragment();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The base class removes the fragment first; clearing the field afterwards stops getItem
        // from handing back the destroyed instance.
        super.destroyItem(container, position, object);
        LibraryBaseViewModel.TitlesType type = LibraryUtils.getTitlesTypeByPosition(position);
        if (type == LibraryBaseViewModel.TitlesType.RECENT) {
            mRecentFragment = null;
        } else if (type == LibraryBaseViewModel.TitlesType.ALL) {
            mLibraryFragment = null;
        } else if (type == LibraryBaseViewModel.TitlesType.SHELVES) {
            mShelveFragment = null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the application context, so no activity reference is held.
        LibraryBaseViewModel.TitlesType type = LibraryUtils.getTitlesTypeByPosition(position);
        if (type == LibraryBaseViewModel.TitlesType.RECENT) {
            return NookApplication.getContext().getString(R.string.library_tab_recent);
        } else if (type == LibraryBaseViewModel.TitlesType.ALL) {
            return NookApplication.getContext().getString(R.string.library_tab_all_titles);
        } else if (type == LibraryBaseViewModel.TitlesType.SHELVES) {
            return NookApplication.getContext().getString(R.string.library_tab_shelves);
        }
        return super.getPageTitle(position);
    }
}

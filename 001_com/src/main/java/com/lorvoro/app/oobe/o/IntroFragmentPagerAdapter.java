/*
 * Supplies the five pages of the welcome intro pager. Each page is an IntroFragment built from
 * matching entries of two string array resources. Both arrays are loaded once in the constructor,
 * and page n uses title n and extra text n.
 */
package com.lorvoro.app.oobe.o;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import androidx.legacy.app.FragmentPagerAdapter;

import com.lorvoro.app.lib.R;

public class IntroFragmentPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private String[] mTitles;
    private String[] mExtraText;

    public IntroFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext  = context;
        // Each array needs at least five entries, or getItem throws ArrayIndexOutOfBoundsException
        // for a missing page.
        mTitles     = mContext.getResources().getStringArray(R.array.welcome_title_messages);
        mExtraText  = mContext.getResources().getStringArray(R.array.welcome_extra_messages);
    }

    @Override
    public android.app.Fragment getItem(int position) {
        switch (position) {
            case 0:
                // The page is the object returned by newInstance, not the IntroFragment that
                // newInstance is called on.
                return new IntroFragment().newInstance(mTitles[0], mExtraText[0]);
            case 1:
                return new IntroFragment().newInstance(mTitles[1], mExtraText[1]);
            case 2:
                return new IntroFragment().newInstance(mTitles[2], mExtraText[2]);
            case 3:
                return new IntroFragment().newInstance(mTitles[3], mExtraText[3]);
            case 4:
                return new IntroFragment().newInstance(mTitles[4], mExtraText[4]);
            // Not reached through normal paging, because getCount limits positions to 0 through 4.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // This fixed count must match the number of cases in getItem and the length of both string
        // arrays.
        return 5;
    }
}

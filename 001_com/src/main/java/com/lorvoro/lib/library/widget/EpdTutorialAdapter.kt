/*
 * Serves tutorial pages to a pager from two parallel lists, one of fragments and one of titles,
 * kept aligned by addFragment.
 */
package com.lorvoro.lib.library.widget

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class EpdTutorialAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

    private val mFragmentList: MutableList<Fragment> = ArrayList()
    private val mFragmentTitleList: MutableList<String> = ArrayList()

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
        // Each added page is announced at once; POSITION_NONE below makes the pager rebuild its
        // pages every time.
        notifyDataSetChanged()
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mFragmentTitleList[position]
    }

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}

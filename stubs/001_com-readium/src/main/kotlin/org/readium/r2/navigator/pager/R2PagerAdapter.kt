// Stand-in for the Readium navigator's pager adapter: one page fragment per resource, told where to
// start when the navigator went to a locator before the page existed.
package org.readium.r2.navigator.pager

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import common.ResourceUrl
import publication.Link
import publication.Locator

@Suppress("DEPRECATION")
open class R2PagerAdapter(fm: FragmentManager, val resources: List<PageResource>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    sealed class PageResource {
        /** A reflowable resource: its link, URL and how many positions the book has. */
        class EpubReflowable(val link: Link, val url: ResourceUrl, val positionCount: Int) : PageResource()

        /** A fixed-layout spread: its left and right pages. */
        class EpubFxl(val leftLink: Link?, val leftUrl: ResourceUrl?, val rightLink: Link?, val rightUrl: ResourceUrl?) : PageResource()
    }

    interface Listener {
        fun onCreatePageFragment(fragment: Fragment)
    }

    var listener: Listener? = null

    /** Where pages that do not exist yet start, by item id. */
    private val pendingLocators = mutableMapOf<Long, Locator>()

    /** The fragment of the page shown. */
    var currentFragment: Fragment? = null
        private set

    fun setPendingLocator(position: Int, locator: Locator?) {
        if (locator == null) pendingLocators.remove(getItemId(position)) else pendingLocators[getItemId(position)] = locator
    }

    /** The locator a new page fragment of [itemId] starts at, taken once. */
    fun pendingLocatorFor(itemId: Long): Locator? = pendingLocators.remove(itemId)

    open fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = resources.size

    override fun getItem(position: Int): Fragment {
        val fragment = when (val resource = resources[position]) {
            is PageResource.EpubReflowable ->
                R2EpubPageFragment.newInstance(resource.url, resource.link, pendingLocatorFor(getItemId(position)), resource.positionCount)
            is PageResource.EpubFxl ->
                R2EpubPageFragment.newInstance(resource.leftUrl ?: resource.rightUrl!!, resource.leftLink ?: resource.rightLink, null, 0)
        }
        listener?.onCreatePageFragment(fragment)
        return fragment
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        currentFragment = `object` as? Fragment
    }
}

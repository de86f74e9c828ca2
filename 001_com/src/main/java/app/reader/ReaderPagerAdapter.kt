package app.reader

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.readium.r2.navigator.pager.R2PagerAdapter

/**
 * Pager adapter that appends a trailing blank page after the regular pages.
 */
class ReaderPagerAdapter(
    fm: FragmentManager,
    resources: List<R2PagerAdapter.PageResource>,
) : R2PagerAdapter(fm, resources) {

    /**
     * Add one extra slot at the end for the trailing blank page.
     */
    override fun getCount(): Int = e().size + 1

    /**
     * Return either BlankFragment for the extra trailing slot,
     * or a page fragment for the resource, falling back to the parent class
     * for other resource types.
     */
    override fun getItem(position: Int): Fragment {
        // Must run before indexing e(): the trailing slot has no resource and would be out of
        // bounds.
        if (isPastEnd(position)) {
            return BlankFragment()
        }
        val id = g(getItemId(position))
        val fragment = when (val resource = e()[position]) {
            is R2PagerAdapter.PageResource.EpubReflowable -> ManageListFragment.newInstance(
                resource.c(), resource.a(), id, resource.b()
            )

            is R2PagerAdapter.PageResource.EpubFxl -> {
                val leftLink = resource.a()
                val leftUrl = resource.b()
                val rightLink = resource.c()
                val rightUrl = resource.d()
                // A side is passed only when both its link and URL are present; otherwise that
                // side is null.
                FxlPageFragment.newInstance(
                    if (leftLink != null && leftUrl != null) leftLink to leftUrl else null,
                    if (rightLink != null && rightUrl != null) Pair(rightLink, rightUrl) else null,
                )
            }

            else -> return super.getItem(position)
        }
        c()?.a(fragment)
        return fragment
    }

    /**
     * With three resources, getCount is 4: positions 0 to 2 are pages and 3 is the blank page.
     */
    fun isPastEnd(position: Int) = position >= e().size
}

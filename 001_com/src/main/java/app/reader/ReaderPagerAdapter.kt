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
    override fun getCount(): Int = resources.size + 1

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
        val id = pendingLocatorFor(getItemId(position))
        val fragment = when (val resource = resources[position]) {
            is R2PagerAdapter.PageResource.EpubReflowable -> EpubPageFragment.newInstance(
                resource.url, resource.link, id, resource.positionCount
            )

            is R2PagerAdapter.PageResource.EpubFxl -> {
                val leftLink = resource.leftLink
                val leftUrl = resource.leftUrl
                val rightLink = resource.rightLink
                val rightUrl = resource.rightUrl
                // A side is passed only when both its link and URL are present; otherwise that
                // side is null.
                FxlPageFragment.newInstance(
                    if (leftLink != null && leftUrl != null) leftLink to leftUrl else null,
                    if (rightLink != null && rightUrl != null) Pair(rightLink, rightUrl) else null,
                )
            }

            else -> return super.getItem(position)
        }
        listener?.onCreatePageFragment(fragment)
        return fragment
    }

    /**
     * With three resources, getCount is 4: positions 0 to 2 are pages and 3 is the blank page.
     */
    fun isPastEnd(position: Int) = position >= resources.size
}

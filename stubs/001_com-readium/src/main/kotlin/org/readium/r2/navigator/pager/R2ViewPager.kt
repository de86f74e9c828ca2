// Stand-in for the Readium navigator's pager: a ViewPager with one page per resource of the reading
// order, which runs right to left for right-to-left books.
package org.readium.r2.navigator.pager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

open class R2ViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var readingProgressionRtl: Boolean = false

    fun isRightToLeft(): Boolean = readingProgressionRtl
}

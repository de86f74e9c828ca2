/*
 * Shows one page of a four-page tutorial, picking the layout from the page index passed in its
 * arguments. Only the fourth page gets text chosen at runtime, depending on the device model.
 */
package com.lorvoro.lib.library.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bn.nook.app.NookApplication
import com.lorvoro.app.lib.R
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.library.EpdTutorialActivity

class EpdTutorialFragment : Fragment() {

    private var mTutorialPage = 0
    private var mTutorialTargetLayout = 0
    /**
     * Indexed by the page number, so the page argument must be 0 to 3.
     */
    private val mTutorialLayouts = intArrayOf(
        R.layout.fragment_epd_tutorial_1,
        R.layout.fragment_epd_tutorial_2,
        R.layout.fragment_epd_tutorial_3,
        R.layout.fragment_epd_tutorial_4
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments or no page key, the fragment shows the first page.
        mTutorialPage = arguments?.getInt(ARG_TUTORIAL_PAGE, 0) ?: 0
        mTutorialTargetLayout = mTutorialLayouts[mTutorialPage]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(
            mTutorialTargetLayout,
            container, false
        )
        // Returns at once for every page except the fourth.
        setPage4Content(root)
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        NookApplication.watchMemoryLeaks(this)
    }

    private fun setPage4Content(root: View) {
        if (EpdTutorialActivity.FOURTH_PAGE != mTutorialPage) {
            return
        }
        // Quill devices get their own text; every other model gets the shared text.
        val contentForCurrentModel : String = if (EpdUtils.isDeviceQuill()) {
            resources.getString(R.string.tutorial_page_4_content_for_quill)
        } else {
            resources.getString(R.string.tutorial_page_4_content_for_jay_piper)
        }

        // The safe call leaves the page unchanged if its layout has no such view.
        root.findViewById<TextView>(R.id.tutorial_4_content)?.text = contentForCurrentModel
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
    companion object {
        /**
         * Builds the fragment with the page number stored in its arguments, so it is read again
         * when the fragment is recreated.
         */
        fun getInstance(tutorialPageNum: Int): EpdTutorialFragment {
            val fragment = EpdTutorialFragment()
            val args = Bundle()
            args.putInt(ARG_TUTORIAL_PAGE, tutorialPageNum)
            fragment.arguments = args
            return fragment
        }
        private const val ARG_TUTORIAL_PAGE = "tutorial_page"
    }
}

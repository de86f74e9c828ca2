/*
 * Builds its view in code rather than from a layout: a FrameLayout with no children or state,
 * whose background comes from the app's white color resource.
 */
package app.reader

import com.lorvoro.app.lib.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Fragment showing a plain, full-size white view.
 */
class BlankFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = FrameLayout(requireContext()).apply {
            // MATCH_PARENT on both axes makes the blank view fill its container.
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.white)
            )
        }
        return view
    }
}

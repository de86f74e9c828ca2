package app.reader

import android.view.View
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.reader.binding.ActivityReaderBinding
import app.reader.ui.clearPadding
import app.reader.ui.padSystemUi
import app.reader.ui.showSystemUi
import com.bn.nook.r2reader.VisualReaderFragment

/**
 * A lifecycle-aware observer that owns the system-UI inset listeners for the
 * reader screen.
 *
 * It listens for window insets on the decor view, which forwards the insets
 * it leaves over to [binding.root], and on [binding.activityContainer].
 * The container path delegates to [applyInsets], which chooses between
 * [padSystemUi] and [clearPadding] depending on [visualReaderFragment.isHidden].
 */
class ReaderInsetsObserver(
    private val activity:               AppCompatActivity,
    private val visualReaderFragment:   VisualReaderFragment,
    private val binding:                ActivityReaderBinding
) : DefaultLifecycleObserver {

    // region Insets

    /** Choose between system-UI padding and clearing the padding based on the reader fragment's visibility. */
    private fun applyInsets(view: View, insets: WindowInsets) = when {
        // While the reader fragment is hidden the container is padded by the system-UI insets;
        // once it is shown the padding is removed, so no padding from an earlier pass stays
        // behind.
        visualReaderFragment.isHidden -> view.padSystemUi(insets, activity)
        else                          -> view.clearPadding()
    }

    // endregion

    // region Layout refresh

    /**
     * Show the system UI while the reader fragment is hidden, otherwise let the
     * fragment apply its own system-UI state, then request a new insets pass on
     * [binding.activityContainer].
     */
    private fun refreshLayout() {
        // The system UI is forced visible only while the fragment is hidden; otherwise the
        // fragment sets its own system-UI state.
        if (visualReaderFragment.isHidden) activity.showSystemUi()
        else                               visualReaderFragment.applySystemUi()

        // This must follow the system-UI change, so the next insets pass sees the new state and
        // applyInsets picks the branch for the current isHidden.
        binding.activityContainer.requestApplyInsets()
    }

    // endregion

    override fun onCreate(owner: LifecycleOwner) {
        // The decor view applies its own share first, and only the remaining insets reach
        // binding.root. The original insets are returned, not the remaining ones.
        activity.window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            val remaining = view.onApplyWindowInsets(insets)
            binding.root.dispatchApplyWindowInsets(remaining)
            insets
        }
        // The insets are returned unconsumed so the container's children still receive them.
        binding.activityContainer.setOnApplyWindowInsetsListener { _, insets ->
            applyInsets(binding.activityContainer, insets)
            insets
        }
        // Every back-stack change reruns the refresh, so padding and system UI follow isHidden
        // after fragment transactions.
        activity.supportFragmentManager.addOnBackStackChangedListener { refreshLayout() }
    }

    /**
     * Reapplies on every start in case visibility changed while the screen was stopped.
     */
    override fun onStart(owner: LifecycleOwner) = refreshLayout()
}

/*
 * Holds values tied to a fragment's view. Each created property stores one value, and when the
 * fragment's view is destroyed every stored value is reset to null. Reading one afterwards throws
 * until it is set again. Watching starts only in onCreate, so the observer must be added to the
 * fragment's lifecycle before that event.
 */
package app.reader.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Observe the view lifecycle for a [Fragment]. */
class ViewLifecycleObserver(private val fragment: Fragment) : DefaultLifecycleObserver {

    private val observers = ArrayList<LifecycleAwareValue<*>>()

    override fun onCreate(owner: LifecycleOwner) {
        // Each new view lifecycle owner gets its own destroy hook; a null owner, sent while no
        // view exists, is skipped.
        fragment.viewLifecycleOwnerLiveData.observe(fragment) { lifecycleOwner ->
            observeViewLifecycle(this, lifecycleOwner)
        }
    }

    private fun observeViewLifecycle(
        observer: ViewLifecycleObserver,
        lifecycleOwner: LifecycleOwner?,
    ) {
        lifecycleOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            // Drop the stored values once the view is destroyed.
            override fun onDestroy(owner: LifecycleOwner) {
                observer.clearAll()
            }
        })
    }

    private fun clearAll() {
        for (observer in observers) {
            observer.storeValue(null)
        }
    }

    fun <T: Any> createProperty(): ReadWriteProperty<Fragment, T> {
        val observer = LifecycleAwareValue<T>()
        observers.add(observer)
        return observer
    }

    private class LifecycleAwareValue<T : Any> : ReadWriteProperty<Fragment, T> {

        private var value: T? = null

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
            // Reading before any set, or after the view is destroyed, throws
            // IllegalStateException.
            return checkNotNull(value) { "Lifecycle-aware value not available at the moment." }
        }

        fun storeValue(value: T?) {
            this.value = value
        }

        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
            this.value = value
        }
    }
}

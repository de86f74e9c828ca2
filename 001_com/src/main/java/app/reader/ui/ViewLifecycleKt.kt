package app.reader.ui

import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty

fun <T: Any> Fragment.viewLifecycle(): ReadWriteProperty<Fragment, T> {
    // Each call creates a separate observer holding this one property, registered with the
    // fragment's lifecycle so that it clears the property when the view is destroyed.
    return ViewLifecycleObserver(this).also { lifecycle.addObserver(it) }.createProperty()
}

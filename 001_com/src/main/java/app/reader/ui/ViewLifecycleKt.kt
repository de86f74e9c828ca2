package app.reader.ui

import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty

fun <T: Any> Fragment.viewLifecycle(): ReadWriteProperty<Fragment, T> {
    // Each call creates a separate observer holding this one property.
    return ViewLifecycleObserver(this).createProperty()
}

// Stand-in for the Readium toolkit's fragment factory helper: builds fragments of one class with the
// given arguments, and any other class as the default factory does.
package fragmentfactory

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

class FragmentFactoryProxy<T : Fragment>(
    private val fragmentClass: Class<T>,
    private val create: () -> T,
) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        if (className == fragmentClass.name) create() else super.instantiate(classLoader, className)
}

// Stand-in for the Readium toolkit's presentation hints of a book: whether its pages may show in
// spreads of two, as its metadata says.
package spread

import app.layout.PageLayout
import publication.Metadata

class LayoutProvider(private val support: Support, val layout: PageLayout) {

    enum class Support { NONE, LANDSCAPE, BOTH, AUTO }

    fun support(): Support = support
}

object LayoutProviderFactory {
    fun create(metadata: Metadata): LayoutProvider = LayoutProvider(
        LayoutProvider.Support.AUTO,
        if (metadata.layout == "fixed") PageLayout.FIXED else PageLayout.REFLOWABLE,
    )
}

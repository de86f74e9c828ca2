package content

/**
 * A search hit of the open page, as the page controller lists it: where its marker goes on the
 * rendered page, in page pixels.
 */
class Chapter2(private val xOffset: Int, private val yOffset: Int) {

    fun getXOffset(): Int = xOffset

    fun getYOffset(): Int = yOffset
}

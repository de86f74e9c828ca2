// Stand-in for the Readium navigator's font families: a family is known by its name.
package fonts

object FontManager {
    /** The receiver of the app's named families. */
    object Family

    fun fromName(name: String): String = name
}

// Stand-in for the Readium navigator's font declarations: families of font faces that pages may use,
// served from the app's assets.
package org.readium.r2.navigator.epub

enum class FontStyle { NORMAL, ITALIC }

class FontFace(val sources: List<String>, val style: FontStyle?, val weight: IntRange?)

class FontFamilyDeclaration(val family: String, val faces: List<FontFace>)

class FontFamilyDeclarationBuilder(private val family: String) {
    private val faces = mutableListOf<FontFace>()

    fun addFontFace(build: FontFaceBuilder.() -> Unit) {
        faces += FontFaceBuilder().apply(build).build()
    }

    fun build(): FontFamilyDeclaration = FontFamilyDeclaration(family, faces)
}

class FontFaceBuilder {
    private val sources = mutableListOf<String>()
    private var style: FontStyle? = null
    private var weight: IntRange? = null

    fun addSource(path: String) {
        sources += path
    }

    fun setFontStyle(style: FontStyle) {
        this.style = style
    }

    /**
     * Only a weight range can be set in this stub, while Readium's builder also takes a single
     * FontWeight value for static faces.
     */
    fun setFontWeight(weight: IntRange) {
        this.weight = weight
    }

    fun build(): FontFace = FontFace(sources, style, weight)

    /** The CSS @font-face of a face of [family]. */
    companion object {
        fun css(family: String, face: FontFace): String =
            "@font-face { font-family: \"$family\"; src: " +
                face.sources.joinToString(", ") { "url(\"${navigator.BaseUrlHolder.ASSETS_URL}$it\")" } + ";" +
                (face.style?.let { " font-style: ${it.name.lowercase()};" } ?: "") +
                (face.weight?.let { " font-weight: ${it.first} ${it.last};" } ?: "") + " }"
    }
}

// Stand-in for the Readium navigator's EPUB layout: text that flows into pages, or fixed pages.
package app.layout

enum class PageLayout { FIXED, REFLOWABLE }

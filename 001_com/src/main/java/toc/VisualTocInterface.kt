package toc

import android.graphics.Point
import app.model2.PageItem
import app.reader.ui.PageLoadTask
import app.layout.ReadingDirection

/**
 * What the visual table of contents asks of the reader that shows it: the pages and their tiles,
 * the current page, the page and screen sizes, the orientation and the reading direction; it runs
 * the tasks that load the tiles' images.
 */
interface VisualTocInterface {
    fun getPages(): List<PageItem>?

    fun getPageItems(): List<PageItem>?

    fun getPageIndex(): Int

    fun getPageSize(): Point?

    fun getScreenSize(): Point?

    fun getOrientation(): Int

    fun getReadingDirection(): ReadingDirection?

    fun enqueue(task: PageLoadTask)
}

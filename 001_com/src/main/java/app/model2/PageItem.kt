/*
 * Holds one page's index and image paths, and works out the page's aspect ratio from the thumb's
 * reported width and height.
 */
package app.model2

import android.annotation.SuppressLint
import app.reader.ui.ImageUtils

@SuppressLint("UseValueOf")
class PageItem {

	private var pageIndex: Int = -1
	var image: String? = null
	var thumb: String? = null
	private var aspectRatios: List<Any> = ArrayList<Any>(10)
	private var bookmarks: List<Any> = ArrayList<Any>(10)
	private var notes: List<Any> = ArrayList<Any>(15)
	private var timestamp: Long? = System.currentTimeMillis()

	var page: Int
		get() = pageIndex
		set(page) {
			pageIndex = page
		}

	/**
	 * Returns width over height from the options for thumb, so 600 by 800 gives 0.75; when
	 * getBitmapOptions returns null, it returns 0f.
	 */
	val aspectRatio: Float get() {
		return ImageUtils.getBitmapOptions(thumb).run { if (this != null) {
			outWidth.toFloat()/outHeight.toFloat()
		} else 0f }
	}

	override fun toString(): String {
		return " [PAGE] $pageIndex, image = $image, thumb = $thumb"
	}
}

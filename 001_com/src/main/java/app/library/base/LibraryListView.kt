/*
 * Declares the display operations of a library title list: headers and footers, product binding,
 * layout, selection, loading and empty states. LibraryBaseAdapterManager passes the
 * LibraryProductAdapter it builds to ManagerCallbacks.showTitles as this type, so the host drives
 * the list without depending on the adapter class.
 */
package app.library.base

import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.productview.ProductView2

interface LibraryListView {
    fun addHeaderView(view: View)

    fun bindProduct(mode: ProductView2.ProductMix, position: Int, coverMode: ProductView2.CoverSizeMode, width: Int, height: Int)

    fun getHeaderCount(): Int

    fun getFooterCount(): Int

    fun getItemCount(): Int

    fun getViewType(): Int

    fun setClickable(clickable: Boolean)

    fun setEmptyMessage(visible: Boolean, text: String?)

    fun setEnabled(enabled: Boolean)

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager?)

    fun setLayoutRes(@LayoutRes layoutRes: Int)

    fun setLibrary(viewType: LibraryViewType?)

    fun setListener(listener: LibraryListView?)

    fun setLoading(loading: Boolean)

    fun setPadding(horizontal: Boolean, left: Int, right: Int, top: Int, bottom: Int)

    fun setSelectable(selectable: Boolean)

    fun setSelectedTags(tags: Set<String>?)

    fun setSpanCount(spanCount: Int)

    fun setTitle(visible: Boolean, text: String?, listener: View.OnClickListener?)

    fun setVisible(visible: Boolean)
}

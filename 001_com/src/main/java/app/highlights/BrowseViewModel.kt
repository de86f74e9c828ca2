/*
 * Holds the browse screen's state as LiveData fields that start at null, LibrarySection.ALL or
 * LibrarySortType.MOST_RECENT, so every screen holding the same model instance reads and writes
 * one search text, pair of selected products, media section and sort order.
 */
package app.highlights

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bn.nook.model.product.Product
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType

class BrowseViewModel : ViewModel() {
    val searchText: MutableLiveData<String?> = MutableLiveData(null)

    val highlightedProduct: MutableLiveData<Product?> = MutableLiveData(null)

    val pendingProduct: MutableLiveData<Product?> = MutableLiveData(null)

    val mediaType: MutableLiveData<LibrarySection> = MutableLiveData(LibrarySection.ALL)

    val sortType: MutableLiveData<LibrarySortType> = MutableLiveData(LibrarySortType.MOST_RECENT)

    private val mediaTypeFilter: MutableLiveData<LibrarySection> = MutableLiveData(LibrarySection.ALL)

    val sortTypeFilter: MutableLiveData<LibrarySortType> = MutableLiveData(LibrarySortType.MOST_RECENT)
}

package app.library.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.lorvoro.lib.library.LibraryProductRepository.ShelfItemPosition
import com.lorvoro.lib.library.LibraryProductRepository.ShelfPosition
import com.lorvoro.lib.library.LibrarySection
import com.lorvoro.lib.library.LibrarySortType
import com.lorvoro.lib.library.LibraryViewType
import com.lorvoro.lib.library.model.LibraryBaseViewModel.TitlesType

/**
 * The data source of the tabbed library screens: per tab (TitlesType, the library's one enum that
 * LibraryUtils also takes) it holds the media type, sort, layout, titles and saved position that
 * the fragments observe and change. A setter returns true when the value changed, so the caller
 * reloads. The media types are the library sections and the sort orders the library sort types.
 */
abstract class LibraryDataSource : ViewModel() {

    abstract fun getMediaType(type: TitlesType): LiveData<LibrarySection>?

    abstract fun setMediaType(newMediaType: LibrarySection, type: TitlesType): Boolean

    abstract fun getSortType(type: TitlesType): LiveData<LibrarySortType>?

    abstract fun setSortType(newSortType: LibrarySortType, type: TitlesType): Boolean

    abstract fun getViewType(type: TitlesType): LiveData<LibraryViewType>?

    abstract fun setViewType(newViewType: LibraryViewType, type: TitlesType): Boolean

    abstract fun getTitlesResult(type: TitlesType): LiveData<TitlesResult>?

    abstract fun getLastPosition(type: TitlesType): LiveData<Int?>?

    abstract fun setLastPosition(position: Int, type: TitlesType): Boolean

    abstract fun getMediaTypeList(): LiveData<List<LibrarySection>>

    abstract fun getArchivedMediaTypeList(): LiveData<List<LibrarySection>>

    abstract fun isSyncing(): LiveData<Boolean?>

    abstract fun setDownloadedOnly(downloadedOnly: Boolean)

    /** The keys of the selected items, or null when nothing can be selected. */
    abstract fun getSelectedIds(): Set<String>?

    abstract fun isSectionHeaderEnabled(type: TitlesType): Boolean

    abstract fun isSidePanelShown(type: TitlesType): Boolean

    abstract fun updateShelfItemPositions(shelfPositionList: List<ShelfItemPosition>)

    abstract fun updateShelfPositions(shelfPositionList: List<ShelfPosition>)

    abstract fun onLoadingChanged(loading: Boolean)

    abstract fun onTitlesPositionChanged(position: Int)

    /** The footer line that names the filters in force. */
    abstract val filterMessage: String

    /** The name of the category shown, or null when there is none. */
    abstract val categoryName: String?
}

package libraryui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.lib.library.LibraryPreferences
import com.lorvoro.lib.library.alltitles.LibraryViewModel
import com.lorvoro.library.common.dao.LibraryDao

/**
 * Builds the tabbed library's view model from preferences and the DAO. It returns a
 * LibraryViewModel whatever class is requested, so only request that class.
 */
class LibraryViewModelFactory(
    private val preferences: LibraryPreferences,
    private val libraryDao: LibraryDao
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return LibraryViewModel(preferences, libraryDao) as T
    }
}

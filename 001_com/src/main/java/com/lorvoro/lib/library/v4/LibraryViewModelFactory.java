/*
 * Builds LibraryViewModel instances from the preferences and DAO given to the constructor, for use
 * with ViewModelProvider. Whatever class is requested, create returns a new LibraryViewModel, so
 * it only fits requests for that class.
 */
package com.lorvoro.lib.library.v4;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lorvoro.lib.library.LibraryPreferences;
import com.lorvoro.library.common.dao.LibraryDao;

public class LibraryViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final LibraryPreferences mPreferences;
    private final LibraryDao mLibraryDao;

    public LibraryViewModelFactory(LibraryPreferences preferences, LibraryDao libraryDao) {
        mPreferences = preferences;
        mLibraryDao = libraryDao;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new LibraryViewModel(mPreferences, mLibraryDao);
    }
}

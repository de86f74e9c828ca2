/*
 * Supplies the library's swipeable pages. Each position is mapped to a titles type by the shelf
 * filter, and that type picks both the fragment that is built and the tab's title. The page count
 * comes from the device column count, so a position whose filter is not recent, all or shelves
 * gets a blank fragment and an empty title. Fragments that have already been built can be found
 * again through the fragment manager.
 */
package app.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.library.base.LibraryDataSource;
import com.lorvoro.app.lib.R;
import app.ui.LibraryUtils;

import com.bn.nook.app.NookApplication;
import com.lorvoro.lib.library.alltitles.LibraryAllTitlesFragment;
import com.lorvoro.lib.library.model.LibraryBaseViewModel;

public class LibraryPagerAdapter extends FragmentStateAdapter {
    /**
     * Kept so findFragmentForPosition can look up fragments the adapter has already added.
     */
    FragmentManager fragmentManager;
    public LibraryPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
    }

    @Nullable
    public Fragment findFragmentForPosition(int position) {
        // FragmentStateAdapter tags each added fragment "f" plus its item id, which by default is
        // the position, so this returns null until that page has been created.
        return fragmentManager.findFragmentByTag("f" + position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        LibraryBaseViewModel.TitlesType filter = LibraryUtils.getShelfFilter(position);
        if (filter == LibraryBaseViewModel.TitlesType.RECENT) {
            return (new RecentTitlesFragment());
        } else if (filter == LibraryBaseViewModel.TitlesType.ALL) {
            return (new LibraryAllTitlesFragment());
        } else if (filter == LibraryBaseViewModel.TitlesType.SHELVES) {
            return (new ShelvesFragment());
        } else {
            return (new Fragment());
        }
    }

    @Override
    public int getItemCount() {
        return LibraryUtils.getDeviceColumnCount();
    }

    public CharSequence getPageTitle(int position) {
        LibraryBaseViewModel.TitlesType filter = LibraryUtils.getShelfFilter(position);
        if (filter == LibraryBaseViewModel.TitlesType.RECENT) {
            return NookApplication.getContext().getString(R.string.library_tab_recent);
        } else if (filter == LibraryBaseViewModel.TitlesType.ALL) {
            return NookApplication.getContext().getString(R.string.library_tab_all_titles);
        } else if (filter == LibraryBaseViewModel.TitlesType.SHELVES) {
            return NookApplication.getContext().getString(R.string.library_tab_shelves);
        }
        return "";
    }
}

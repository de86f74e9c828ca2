/*
 * Base for library view models. It fixes the LiveData getters and setters the library screens use,
 * each keyed by a TitlesType for media type, sort type, view type and products, plus the filter
 * panel flag and media type lists. It also provides overridable defaults for selection and edit
 * state, and a helper that builds the footer message describing the active filter options.
 */
package com.lorvoro.lib.library.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;

import java.util.ArrayList;
import java.util.Set;

public abstract class LibraryBaseViewModel extends ViewModel {

    /**
     * The key that lets one view model keep separate media, sort and view settings for each titles
     * screen.
     */
    public enum TitlesType {
        ALL, SHELVES, RECENT, STACK, SHELVES_STACK, PERIODICAL_STACK, SERIES_STACK, ARCHIVED, ARCHIVED_STACK, AUTHOR_VIEW
    }

    public abstract LiveData<LibraryConstants.MediaType> getMediaType(TitlesType type);

    public abstract void setMediaType(LibraryConstants.MediaType mediaType, TitlesType type);

    public abstract LiveData<LibraryConstants.SortType> getSortType(TitlesType type);

    public abstract void setSortType(LibraryConstants.SortType sortType, TitlesType type);

    public abstract LiveData<LibraryConstants.ViewType> getViewType(TitlesType type);

    public abstract void setViewType(LibraryConstants.ViewType viewType, TitlesType type);

    public abstract LiveData getProducts(TitlesType type);

    public abstract LiveData<Boolean> getIsSyncingStatus();

    /**
     * The default reports no mode as active and no edit mode; subclasses override these to enable
     * them.
     */
    protected boolean isActiveMode(TitlesType type) {
        return false;
    }

    protected Set<String> getSelectedSet() {
        // Returns null instead of an empty set by default, so callers must handle null.
        return null;
    }

    protected boolean isEditMode() {
        return false;
    }

    public abstract LiveData<Boolean> getIsFilterView();

    public abstract void setShowFilterView(boolean isShow);

    public abstract LiveData<ArrayList<LibraryConstants.MediaType>> getMediaTypeList();

    public abstract LiveData<ArrayList<LibraryConstants.MediaType>> getArchivedMediaTypeList();

    public abstract String getHeaderTitle();

    public abstract String getFooterTitle();

    /**
     * Builds the message from two parts: a download/sample phrase chosen from three strings, then
     * a shelf phrase chosen from three more. Each first-part phrase is followed by a space. With
     * all four flags false, nothing is added and the method returns an empty string.
     */
    protected String getFilterOptionsMessage(boolean downItemOnly, boolean sampleItemOnly,
                                             boolean shelfItemOnly, boolean notInShelfItemOnly) {
        Context context = NookApplication.getContext();
        StringBuilder message = new StringBuilder();

        if (downItemOnly) {
            if (!sampleItemOnly) {
                message.append(context.getString(R.string.library_titles_footer_item_msg));
                message.append(" ");
            } else {
                message.append(context.getString(R.string.library_titles_footer_item_msg_5));
                message.append(" ");
            }
        } else {
            if (sampleItemOnly) {
                message.append(context.getString(R.string.library_titles_footer_item_msg_6));
                message.append(" ");
            }
        }
        // Both shelf flags together pick a single combined string rather than two appended
        // phrases.
        if (shelfItemOnly && notInShelfItemOnly) {
            message.append(context.getString(R.string.library_titles_footer_item_msg_4));
        } else {
            if (shelfItemOnly) {
                message.append(context.getString(R.string.library_titles_footer_item_msg_2));
            } else if (notInShelfItemOnly) {
                message.append(context.getString(R.string.library_titles_footer_item_msg_3));
            }
        }
        // Trimming removes the trailing space left when no shelf phrase follows.
        String msg = message.toString().trim();
        if (!TextUtils.isEmpty(msg)) {
            // Only the first character is upper-cased, using the default locale; the rest is kept
            // as it is.
            msg = msg.substring(0, 1).toUpperCase() + msg.substring(1);
            String lastChar = msg.substring(msg.length() - 1);
            // One trailing comma is dropped, so a phrase resource that ends in a comma does not
            // leave it dangling when nothing follows.
            if (",".equals(lastChar)) {
                msg = msg.substring(0, msg.length() - 1);
            }
        }
        return msg;
    }
}

/*
 * Works out, off the main thread, which library media types should be offered and which of them
 * hold items. For each requested type it first applies region, appliance-mode, feature and
 * child-profile rules. It then asks the library DAO whether the type has items, and optionally
 * whether it has archived items. The listener is called twice: once with two nulls before the work
 * starts, and again with the two result lists when it ends.
 */
package com.lorvoro.lib.library.model;

import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.util.LocalizationUtils;

import java.util.ArrayList;

public class GetMediaTypeAsyncTask extends AsyncTask<Void, Void, GetMediaTypeAsyncTask.Result> {
    private static final String TAG = GetMediaTypeAsyncTask.class.getSimpleName();

    /**
     * Read once when the task is built, so a region change during the run does not affect the
     * result.
     */
    private final boolean isCorUS = LocalizationUtils.isCorUS();
    private final Profile.ProfileInfo profileInfo;
    private final LibraryConstants.MediaType[] desiredMediaTypes;
    /**
     * Passed inverted as the second argument of every hasLibraryItem query.
     */
    private final boolean isProfileBased;
    private final LibraryDao libraryDao;
    private final OnGetMediaTypeListListener listener;
    /**
     * When false, the archived list stays empty and no archived queries are made.
     */
    private final boolean getArchivedMediaTypes;

    public GetMediaTypeAsyncTask(LibraryDao libraryDao, Profile.ProfileInfo profileInfo,
                                 LibraryConstants.MediaType[] desiredMediaTypes, boolean isProfileBased,
                                 boolean getArchivedMediaTypes, OnGetMediaTypeListListener listener) {
        this.libraryDao = libraryDao;
        this.profileInfo = profileInfo;
        this.desiredMediaTypes = desiredMediaTypes;
        this.isProfileBased = isProfileBased;
        this.getArchivedMediaTypes = getArchivedMediaTypes;
        this.listener = listener;
    }

    @Override
    protected GetMediaTypeAsyncTask.Result doInBackground(Void[] args) {
        GetMediaTypeAsyncTask.Result result = new GetMediaTypeAsyncTask.Result();
        result.allMediaTypes = new ArrayList<>();
        result.archivedMediaTypes = new ArrayList<>();

        // Both flags default to true; only a child profile can turn them off.
        boolean showKids = true;
        boolean showMyfiles = true;

        if (ProfileUtils.isChild(profileInfo.getType())) {
            // Child profiles never see the KIDS type. Whether they see DOCS depends on a stored
            // permission, checked only when feature 8 is present.
            showKids = false;
            if (NookApplication.hasFeature(8)) {
                showMyfiles = Profile.isSetPermOrPrefBlocking(NookApplication.getContext(),
                        profileInfo.getId(), Profiles.CONTENT_URI_PERMISSIONS,
                        "viewSideloaded");
            }
        }
        Log.d(TAG, "ProfileId: " + profileInfo.getId() + ", type: " + profileInfo.getType() + ", show Kids: " + showKids + ", show MyFiles: " + showMyfiles);
        for (LibraryConstants.MediaType mediaType : desiredMediaTypes) {
            if (isMediaTypeAvailable(mediaType, showKids, showMyfiles)) {
                // The same query is made twice per type: the last argument is false here and true
                // for the archived check below.
                if (libraryDao.hasLibraryItem(mediaType.getDaoMediaType(), (!this.isProfileBased), false)) {
                    // Types keep the order of desiredMediaTypes; a type with no items is left out.
                    result.allMediaTypes.add(mediaType);
                }
                if (getArchivedMediaTypes && libraryDao.hasLibraryItem(mediaType.getDaoMediaType(), (!this.isProfileBased), true)) {
                    result.archivedMediaTypes.add(mediaType);
                }
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            // Two nulls tell the listener that loading has started, before any result exists.
            listener.onGetMediaTypeList(null, null);
        }
    }

    @Override
    protected void onCancelled(GetMediaTypeAsyncTask.Result result) {
        super.onCancelled(result);
        if (result != null) {
            if (result.allMediaTypes != null) {
                // On cancellation the lists are emptied and onPostExecute is never run, so the
                // listener does not get a result.
                result.allMediaTypes.clear();
            }
            if (result.archivedMediaTypes != null) {
                result.archivedMediaTypes.clear();
            }
        }
    }

    @Override
    protected void onPostExecute(GetMediaTypeAsyncTask.Result result) {
        if (listener != null) {
            // The result from doInBackground is never null, and both lists are always set, though
            // they may be empty.
            listener.onGetMediaTypeList(result.allMediaTypes, result.archivedMediaTypes);
        }
    }

    /**
     * Rules are checked in order and the first failing rule excludes the type. For example, VIDEOS
     * in appliance mode returns false at the switch, before its feature check is reached. A type
     * that no rule names is always available.
     */
    private boolean isMediaTypeAvailable(LibraryConstants.MediaType mediaType, boolean showKids, boolean showMyfiles) {
        // Global filters.

        if (!isCorUS && !mediaType.isAvailableOutsideUS()) {
            return false;
        }
        if (EpdUtils.isApplianceMode()) {
            switch (mediaType) {
                case VIDEOS:
                case APPS:
                case COMICS:
                case KIDS:
                case CATALOGS:
                case QUICKREADS:
                    return false;
                default:
                    break;
            }
        }
        if (mediaType == LibraryConstants.MediaType.VIDEOS) {
            if (!NookApplication.hasFeature(3)) {
                return false;
            }
        } else if (mediaType == LibraryConstants.MediaType.APPS) {
            if (!NookApplication.hasFeature(2)) {
                return false;
            }
        } else if (mediaType == LibraryConstants.MediaType.KIDS) {
            if (!showKids) {
                return false;
            }
        } else if (mediaType == LibraryConstants.MediaType.DOCS) {
            if (!showMyfiles) {
                return false;
            }
        } else if (mediaType == LibraryConstants.MediaType.ARCHIVED) {
            // ARCHIVED is excluded in multi-category library mode.
            if (SystemUtils.isLibraryMultiCategoriesMode(NookApplication.getContext())) {
                return false;
            }
        } else if (mediaType == LibraryConstants.MediaType.UNSUPPORTED) {
            if (!NookApplication.hasFeature(73)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The two lists are null when loading starts and non-null when it ends.
     */
    public interface OnGetMediaTypeListListener {
        void onGetMediaTypeList(ArrayList<LibraryConstants.MediaType> result,
                                ArrayList<LibraryConstants.MediaType> archivedResult);
    }

    public static class Result {
        ArrayList<LibraryConstants.MediaType> allMediaTypes;
        ArrayList<LibraryConstants.MediaType> archivedMediaTypes;
    }
}

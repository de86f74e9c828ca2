/*
 * Base class for listeners to purchase, download and install progress, with an EAN filter.
 * Subclasses must implement onStateChanged, and may override the no-op initial-state and progress
 * hooks.
 */
package com.lorvoro.lib.nookinterfaces;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class PurchaseDownloadInstallCallback {
    private final Set<String> mEans = new HashSet<String>();
    private boolean mInterestInAllEans;

    public void onInitState(final String ean, final PdiState state) {
    }
    
    /**
     * Replaces the whole filter and turns off the all-EANs mode. Null or empty EANs are skipped.
     */
    public final void setInterested(final String... eans) {
        mEans.clear();
        mInterestInAllEans = false;
        
        if (eans != null) {
            for (final String ean : eans) {
                if (!TextUtils.isEmpty(ean)) {
                    mEans.add(ean);
                }
            }
        }
    }

    /**
     * Leaves the named set untouched, so clearInterested or setInterested is needed to leave this
     * mode.
     */
    public final void setInterestedInAllEans() {
        mInterestInAllEans = true;
    }

    public final Set<String> getInterested() {
        // Returns the field's own set, so changes to it alter the filter.
        return mEans;
    }

    public final void clearInterested() {
        mEans.clear();
        mInterestInAllEans = false;
    }

    public final boolean isInterested(final String ean) {
        if (mInterestInAllEans || mEans.contains(ean)) {
            return true;
        }
        return false;
    }

    public void onDownloadProgress(String ean, int percentDownloaded) {
    }

    public abstract void onStateChanged(final String ean, final PdiState state);
}

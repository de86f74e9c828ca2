/*
 * Tracks which keys changed, or that all did, and gives subclasses empty download callbacks to
 * override; only onStateUpdate is abstract. isChanged answers true for any mid while the all flag
 * is set.
 */
package app.provider;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import com.bn.nook.cloud.iface.SyncManagerIface.DownloadInfo;

public abstract class UpdateTracker {
    private final Set changedKeys = new HashSet();
    private boolean allChanged;

    public final void reset() {
        this.changedKeys.clear();
        this.allChanged = false;
    }

    public final Set<String> getChanged() {
        return this.changedKeys;
    }

    public final boolean isChanged(String mid) {
        return this.allChanged || this.changedKeys.contains(mid);
    }

    public void onChanged(String mid, DownloadInfo value, int status) {
    }

    public void onProgress(String mid, int progress) {
    }

    public void onStateChanged(String mid, DownloadState state) {
    }

    public abstract void onStateUpdate(String ean, DownloadState state);

    /**
     * Replaces the tracked keys rather than adding to them: the set and the all flag are cleared,
     * then null and empty keys are skipped, so markChanged("a", "", null) leaves {a}.
     */
    public final void markChanged(String... keys) {
        this.changedKeys.clear();
        this.allChanged = false;
        if (keys != null) {
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    this.changedKeys.add(key);
                }
            }
        }
    }

    /**
     * Leaves the key set as it is; only reset or markChanged clears the flag.
     */
    public final void markAll() {
        this.allChanged = true;
    }

    /** Follows these keys only. */
    public final void setEans(String... eans) {
        markChanged(eans);
    }

    public final Set<String> getEans() {
        return getChanged();
    }
}

package com.lorvoro.lib.search;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.lorvoro.lib.search.util.NowOrLater;

/**
 * Loads icons.
 */
public interface IconLoader {
    /**
     * Get the result icon as a uri.
     *
     * @param iconResource may be an application resource like
     *     com.maps:drawable/app_icon, an android resource like
     *     android:drawable/app_icon, an icon provider like
     *     android.resource://com.maps/drawable/icon or a http/https uri.
     */
    Uri getIconUri(String iconResource);

    /**
     * Get the result icon as a drawable.
     *
     * @param iconResource as described in {@link #getIconUri}.
     */
    NowOrLater<Drawable> getIcon(String iconResource);
}

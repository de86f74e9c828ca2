package com.lorvoro.lib.library;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.bn.nook.cloud.iface.Log;

/**
 * Chooses the MIME type from the URI path's extension.
 */
public class WallpaperImageFileProvider extends FileProvider {

    @Override
    public String getType(@NonNull Uri uri) {
        // Decide what type to return based on the file that is being requested.

        String uriPath = null;
        String extension = null;
        // Try using the uri only.
        uriPath = uri.getPath();
        Log.e("WallpaperImageFileProvider", "path = " + uriPath);
        if (uriPath != null) {
            // The match is case-sensitive. ".JPG" or an unknown suffix falls through to
            // application/octet-stream.
            if (uriPath.endsWith(".jpg") || uriPath.endsWith(".jpeg")) {
                extension = "image/jpeg";
            } else if (uriPath.endsWith(".png")) {
                extension = "image/png";
            }
        }
        Log.e("WallpaperImageFileProvider", "Type = " + extension);

        return extension == null ? "application/octet-stream" : extension;
    }
}

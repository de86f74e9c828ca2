/*
 * Holds the provider authority URI and the bookmark table URI derived from it by appending the
 * video_bookmarks path segment.
 */
package com.lorvoro.vodplayer.video;

import android.net.Uri;

public class VideoBookmarkContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.lorvoro.app.lib.providers.videobookmarks");
    
    public static final class Bookmark {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "video_bookmarks");
    }
    
}

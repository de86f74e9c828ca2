/*
 * Declares a content URI constant that addresses the tasks path of a content provider.
 */
package com.bn.devicemanager;

import android.net.Uri;
import android.provider.BaseColumns;

import com.bn.Registry;

public class DeviceManagerRegistry extends Registry {

    
    public final static class TasksEntry implements BaseColumns {
        /**
         * The URI carries a notify=false query parameter for the provider to read.
         */
        public final static Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://com.lorvoro.app.lib.providers.devicemanager/tasks?notify=false");
    }
    
}

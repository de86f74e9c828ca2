/*
 * Gives the client content URI of the reader font preference provider.
 */
package com.lorvoro.lib.nookinterfaces;

import android.net.Uri;

public interface FontPreferenceProviderAPI {

    public static final Uri CONTENT_URI_CLIENT = Uri.parse("content://com.lorvoro.app.lib.providers.reader.font/client");
}

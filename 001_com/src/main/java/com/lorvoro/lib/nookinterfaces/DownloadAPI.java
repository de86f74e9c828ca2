/*
 * Declares starting, cancelling and observing downloads. DownloadAPIImpl in DefaultNookCoreContext
 * broadcasts the request and hands cancelling and callback registration to other classes.
 */
package com.lorvoro.lib.nookinterfaces;

import android.content.Context;

public interface DownloadAPI {
    public void sendDownloadUrlIntent(final Context context,
            final ProductInterface prod, final String mediaType);
    
    public void sendDownloadCancelIntent(final Context context, final String mediaType);
    
    public void registerCallback(final Context context, final PurchaseDownloadInstallCallback callback);

}

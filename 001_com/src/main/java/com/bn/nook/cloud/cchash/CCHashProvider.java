package com.bn.nook.cloud.cchash;

import android.net.Uri;

import bn.ereader.app.providers.ConfigProvider;

/** Where the card hash that the cloud gives is kept: the cchash table of the settings provider. */
final class CCHashProvider {
    static final Uri CONTENT_URI = ConfigProvider.CCHASH_URI;

    private CCHashProvider() {
    }
}

package network;

import android.content.Context;
import android.net.http.HttpResponseCache;

import app.model.ProfileHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the URLs of the remote documents and services from text that the code puts together.
 */
public final class UrlFactory {
    private static final long CACHE_SIZE = 10L * 1024 * 1024;

    private UrlFactory() {
    }

    /**
     * Installs the HTTP cache under the app's cache folder, once, for the connections opened on
     * the URLs made here; a screen that needs them calls this first.
     */
    public static synchronized void initialize(Context context) {
        if (HttpResponseCache.getInstalled() != null) {
            return;
        }
        try {
            HttpResponseCache.install(new File(context.getCacheDir(), "http"), CACHE_SIZE);
        } catch (IOException e) {
            // Without the cache the connections still work, uncached.
        }
    }

    /**
     * The URL of spec; text that is no URL is a fault in the caller, so it throws
     * IllegalArgumentException.
     */
    public static URL createUrl(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(spec, e);
        }
    }

    /**
     * Whether the current profile is a restricted (child's) one, whose screens leave out the
     * account's pages and links.
     */
    public static boolean isRestricted(Context context) {
        return ProfileHelper.getAccountState(context.getContentResolver()).isRestricted();
    }

    public static void init(android.content.Context context) {
        initialize(context);
    }
}

package com.bn.nook.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's one image loader and the request managers that load covers and images through it
 */
public final class GlideProvider {
    private GlideProvider() {
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}

package com.lorvoro.bnaudiobooksdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.model.product.Products;

import io.audioengine.mobile.AudioEngine;
import io.audioengine.mobile.PlaybackEngine;

import media.MediaType;

/** The tables of the audiobook provider (BNAudiobookProvider): download details, parts and player settings. */
public class PlayerLauncher {
    private static final String AUTHORITY = "content://com.lorvoro.app.lib.providers.audiobook/";

    public static final Uri downloadInfoUri = Uri.parse(AUTHORITY + "download_info");
    public static final Uri audiobookSettingsUri = Uri.parse(AUTHORITY + "audiobook_settings");
    public static final Uri downloadPartInfoUri = Uri.parse(AUTHORITY + "download_part_info");

    private PlayerLauncher() {
    }

    /**
     * Asks the audiobook player to play the title of this EAN, from the bookmark's offset when it
     * is not 0.
     */
    public static void launchPlayer(Context context, String ean, long offset, long duration, boolean fromWidget, long profileId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("launch_from_widget", fromWidget);
        ProductHelper.launchAudiobookPlayer(context, Products.newParcelableLockerProduct(context, ean), bundle,
                offset != 0L ? String.valueOf(offset) : null);
    }

    /** Whether the player holds the audiobook of this content id, paused. */
    public static boolean isPaused(String contentId) {
        PlaybackEngine engine = AudioEngine.getInstance().getPlaybackEngine();
        return engine.isPaused() && MediaType.isLoaded(engine, contentId);
    }
}

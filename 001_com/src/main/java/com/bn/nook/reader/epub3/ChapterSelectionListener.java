package com.bn.nook.reader.epub3;

import com.bn.nook.cloud.iface.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.nook.sdk.android.Package;
import org.readium.nook.sdk.android.launcher.model.OpenPageRequest;

import java.util.function.Consumer;

import layout.SpreadState;
import records.ReadingSettings;

/**
 * The EPUB3 reader's controller of the reading system that runs in its web view: each call is a
 * script of the reader's JavaScript API (ReadiumSDK.reader), handed as a javascript: URL to the
 * loader that the reader gives, which loads it into its web view.
 */
public class ChapterSelectionListener {
    private static final String TAG = "ChapterSelectionListener";

    private final Consumer<String> urlLoader;

    public ChapterSelectionListener(Consumer<String> urlLoader) {
        this.urlLoader = urlLoader;
    }

    private void call(String script) {
        urlLoader.accept("javascript:" + script);
    }

    /** Opens the package at the page that the request names, laid out by the reader's settings. */
    public void openBook(Package pkg, SpreadState settings, OpenPageRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("package", pkg.toJSON());
            if (settings != null) {
                json.put("settings", new JSONObject().put("syntheticSpread",
                        settings.getSpreadMode() == SpreadState.SpreadMode.SINGLE ? "single" : "auto"));
            }
            json.put("openPageRequest", request.toJSON());
        } catch (JSONException e) {
            Log.e(TAG, "openBook", e);
        }
        call("ReadiumSDK.reader.openBook(" + json + ")");
    }

    public void loadSpineItem(String idref, int pageIndex) {
        call("ReadiumSDK.reader.openSpineItemPage(\"" + idref + "\", " + pageIndex + ")");
    }

    public void goToChapter(String idref, int pageIndex) {
        loadSpineItem(idref, pageIndex);
    }

    public void turnForward() {
        call("ReadiumSDK.reader.openPageNext()");
    }

    public void turnBackward() {
        call("ReadiumSDK.reader.openPagePrev()");
    }

    /** The native pager has already shown the page that the script turned to: nothing is left to send. */
    public void finishTurn() {
    }

    public void refresh() {
        call("ReadiumSDK.reader.handleViewportResize()");
    }

    /** The page is bookmarked by the reader's bridge, which receives the page's position. */
    public void toggleBookmark() {
        call("LauncherUI.getBookmarkData(ReadiumSDK.reader.bookmarkCurrentPage())");
    }

    public void togglePlayback() {
        call("ReadiumSDK.reader.toggleMediaOverlay()");
    }

    public void continuePlayback() {
        call("ReadiumSDK.reader.playMediaOverlay()");
    }

    public void resetPlayback() {
        call("ReadiumSDK.reader.escapeMediaOverlay()");
    }

    /** The narration that the settings choose: the publisher's media overlays, or none. */
    public void applySettings(ReadingSettings settings) {
        call(settings.isPublisherNarration() ? "ReadiumSDK.reader.playMediaOverlay()"
                : "ReadiumSDK.reader.pauseMediaOverlay()");
    }
}

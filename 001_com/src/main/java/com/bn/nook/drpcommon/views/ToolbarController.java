/*
 * Runs the reader's action bar as a set of modes, each showing its own subset of menu items, and
 * ties its visibility to a SystemUiController. setupMenu must run before any visibility change,
 * because it builds the callbacks that write to the ActionBar and Menu, inflates the menu and
 * registers each button id with an action string. applyMode hides every registered button except
 * share, then the chosen mode shows its own set; info, and in main mode share, stay hidden when
 * locked or read-only. Visibility reports from the controller reach applyChromeVisibility, which
 * toggles the bar and activity features and notifies listeners.
 */
package com.bn.nook.drpcommon.views;

import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import app.display.SystemUiController;
import com.lorvoro.app.lib.R;
import app.reader.settings.MenuIds;

import com.bn.nook.app.NookApplication;
import com.bn.nook.drpcommon.DRPCommonActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ToolbarController {
    /**
     * Callers pass these ints to setModeAndRefresh or applyMode. Any other value hides every
     * registered button except share and keeps the stored mode.
     */
    private static final int MODE_NOTHING = 0;
    private static final int MODE_MAIN = 1;
    private static final int MODE_INTER_PUB = 2;
    private static final int MODE_VTOC_EXTRAS = 3;
    private static final int MODE_VTOC_EXTRAS_NO_SYNC = 4;
    private static final int MODE_MAGAZINE = 5;
    private static final int MODE_WEBVIEW = 6;
    private static final int MODE_TOC_EXTRAS = 7;
    private static final int MODE_TOC_EXTRAS_NO_SYNC = 8;
    /**
     * Holds ChromeVisibilityListener instances, cast back when the list is walked.
     */
    private final ArrayList listeners;
    private final DRPCommonActivity activity;
    private final Handler handler;
    private final SystemUiController reader;
    /**
     * Maps Integer ids to ToolbarButton. Only ids registered here are hidden by
     * hideButtonsExceptShare and routed by sendButtonClick.
     */
    private final HashMap buttons;
    private boolean isReadOnly;
    private boolean isLocked;
    private int mode;
    private ToolbarCallbacks callbacks;
    /**
     * Set true only by main and webview modes and cleared by every hide. It is passed to
     * setDisplayTitle when the chrome appears, so only those modes can show the title.
     */
    private boolean toolbarShown;
    private String title;
    /**
     * While true, tryHide refuses to hide, whatever its argument.
     */
    private boolean suppressed;
    /**
     * Mirrors the last visibility reported by the controller and starts true.
     */
    private boolean active;

    public ToolbarController(DRPCommonActivity activity, long displayId, Handler handler) {
        listeners = new ArrayList();
        buttons = new HashMap();
        suppressed = false;
        this.activity = activity;
        this.handler = handler;
        active = true;
        toolbarShown = false;
        isLocked = false;
        isReadOnly = false;
        mode = MODE_NOTHING;
        // The controller reports its visibility through this lambda, and every report lands in
        // applyChromeVisibility.
        reader = new SystemUiController(activity, false, u -> this.applyChromeVisibility(u));
        reader.setDisplayId(displayId);
    }

    private void applyVtocExtrasMode() {
        mode = MODE_VTOC_EXTRAS;
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        // A locked or read-only book never shows info, here or in any other mode that touches it.
        if (isLocked || isReadOnly) setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        else setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_text, View.GONE);
    }

    /**
     * Reached through applyMode, this shows the same items as applyVtocExtrasMode, because text is
     * already hidden. Only the stored mode differs. Neither vtoc mode shows home.
     */
    private void applyVtocExtrasNoSyncMode() {
        mode = MODE_VTOC_EXTRAS_NO_SYNC;
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (isLocked || isReadOnly) setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        else setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
    }

    private void applyWebviewMode() {
        mode = MODE_WEBVIEW;
        // Sets toolbarShown, so the title may display when the chrome next appears.
        toolbarShown = true;
        setButtonVisibility(R.id.toolbar_button_webview_back, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_webview_forward, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_webview_reload, View.VISIBLE);
        setButtonVisibility(android.R.id.home, View.VISIBLE);
    }

    /**
     * Static accessors let the anonymous callbacks in setupMenu read the outer instance.
     */
    static DRPCommonActivity getActivity(ToolbarController tc) {
        return tc.activity;
    }

    static String getTitle(ToolbarController tc) {
        return tc.title;
    }

    /**
     * The menu is inflated before ids are registered. A stored mode is then reapplied, so a newly
     * inflated menu matches the current mode.
     */
    private void registerButtons() {
        callbacks.setupActions();
        registerButton(R.id.toolbar_button_vtoc, "com.bn.nook.drpcommon.vtoc_button.clicked");
        registerButton(R.id.toolbar_button_toc, "com.bn.nook.drpcommon.toc_button.clicked");
        registerButton(R.id.toolbar_button_text, "com.bn.nook.drpcommon.text_button.clicked");
        registerButton(R.id.toolbar_button_info, "com.bn.nook.drpcommon.info_button.clicked");
        registerButton(R.id.toolbar_button_webview_back, "com.bn.nook.drpcommon.webview_back_button.clicked");
        registerButton(R.id.toolbar_button_webview_forward, "com.bn.nook.drpcommon.webview_forward_button.clicked");
        registerButton(R.id.toolbar_button_webview_reload, "com.bn.nook.drpcommon.webview_reload_button.clicked");
        registerButton(R.id.toolbar_button_settings, "com.bn.nook.drpcommon.settings_button.clicked");
        registerButton(R.id.toolbar_button_share, "com.bn.nook.drpcommon.share_button.clicked");
        registerButton(android.R.id.home, "com.bn.nook.drpcommon.done_button.clicked");
        if (mode != MODE_NOTHING) applyMode(mode);
    }

    /**
     * put replaces any entry with the same id, so registering twice doesn't duplicate it.
     */
    private void registerButton(int id, String action) {
        ToolbarButton button = new ToolbarButton();
        button.id = id;
        button.action = action;
        buttons.put(id, button);
    }

    private void applyChromeVisibility(boolean toShow) {
        active = toShow;
        ActionBar actionBar = activity.getSupportActionBar();
        if (toShow) {
            // Title display follows toolbarShown but stays off while the title is null.
            callbacks.setDisplayTitle(toolbarShown);
            if (actionBar != null) actionBar.show();
            activity.setQrBuyVisible(true);
            activity.setEnableHomeButton(true);
            activity.openMiniPdp();
            // Listeners run in the order they were added, after the bar and activity have been
            // updated.
            for (ChromeVisibilityListener listener : (ArrayList<ChromeVisibilityListener>) listeners) {
                listener.onChromeVisibilityChanged(true);
            }
        } else {
            // Hiding clears toolbarShown and the items. Showing again doesn't restore the items;
            // only applyMode or refreshMode does.
            hideAllButtons();
            if (actionBar != null) actionBar.hide();
            activity.setQrBuyVisible(false);
            activity.stopMiniPdpService();
            for (ChromeVisibilityListener listener : (ArrayList<ChromeVisibilityListener>) listeners) {
                listener.onChromeVisibilityChanged(false);
            }
        }
    }

    /**
     * Leaves the share item in whatever state it had.
     */
    private void hideAllButtons() {
        hideButtonsExceptShare();
    }

    private void hideButtonsExceptShare() {
        toolbarShown = false;
        // Walks only registered ids, so toolbar_adjust_brightness is never hidden here.
        for (int buttonId : (Set<Integer>) buttons.keySet()) {
            if (buttonId != R.id.toolbar_button_share)
                setButtonVisibility(buttonId, View.GONE);
        }
    }

    private void applyInterPubMode() {
        mode = MODE_INTER_PUB;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        // Info follows the locked and read-only flags as in the other modes.
        if (isLocked || isReadOnly) setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        else setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        if (!NookApplication.hasFeature(21)) {
            setButtonVisibility(R.id.toolbar_button_vtoc, View.GONE);
            setButtonVisibility(R.id.toolbar_button_toc, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
            setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_text, View.VISIBLE);
    }

    /**
     * Every visibility change goes through callbacks, which is null until setupMenu runs.
     */
    private void setButtonVisibility(int id, int visibility) {
        callbacks.setItemVisible(id, visibility);
    }

    private void applyMainMode() {
        mode = MODE_MAIN;
        toolbarShown = true;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        // Main is the only mode that shows share. Because applyMode never hides share, the state
        // set here carries into the next mode applied.
        if (isLocked || isReadOnly) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
            setButtonVisibility(R.id.toolbar_button_share, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
            setButtonVisibility(R.id.toolbar_button_share, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_text, View.GONE);
    }

    /**
     * Shows text and vtoc but not toc, unlike applyTocExtrasMode, which shows neither text nor
     * toc.
     */
    private void applyTocExtrasNoSyncMode() {
        mode = MODE_TOC_EXTRAS_NO_SYNC;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (isLocked || isReadOnly) setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        else setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_text, View.VISIBLE);
    }

    private void applyTocExtrasMode() {
        mode = MODE_TOC_EXTRAS;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (isLocked || isReadOnly) setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        else setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
    }

    /**
     * Magazine mode shows only the home control.
     */
    private void applyMagazineMode() {
        mode = MODE_MAGAZINE;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
    }

    /**
     * The flags take effect only at the next applyMode.
     */
    public void setFlags(boolean isReadOnly, boolean isLocked) {
        this.isReadOnly = isReadOnly;
        this.isLocked = isLocked;
    }

    /**
     * Applies the mode at once, then asks the controller to show the system UI.
     */
    public synchronized void setModeAndRefresh(int mode) {
        applyMode(mode);
        reader.show();
    }

    public void showBrightnessButton() {
        setButtonVisibility(R.id.toolbar_adjust_brightness, View.VISIBLE);
    }

    public void addListener(ChromeVisibilityListener l) {
        listeners.add(l);
    }

    /**
     * Unregistered ids are ignored. Message 948 carries the button's action string as obj.
     */
    public void sendButtonClick(int id) {
        ToolbarButton button = (ToolbarButton) buttons.get(id);
        if (button == null) return;
        handler.obtainMessage(948, button.action).sendToTarget();
    }

    public SystemUiController getReader() {
        return reader;
    }

    /**
     * Despite the name, this hides the chrome when permitted and returns whether it did, exactly
     * as tryHide(false).
     */
    public boolean canHide() {
        return tryHide(false);
    }

    /**
     * suppressed is checked first. Example: not suppressed, inactive, ignoreActive true, so
     * reader.hide runs and true is returned.
     */
    public boolean tryHide(boolean ignoreActive) {
        synchronized (this) {
            if (suppressed) {
                return false;
            } else if (!ignoreActive && !active) {
                return false;
            } else {
                reader.hide();
                return true;
            }
        }
    }

    public void hideBrightnessButton() {
        setButtonVisibility(R.id.toolbar_adjust_brightness, View.GONE);
    }

    /**
     * Each call replaces callbacks with ones bound to the given menu, then registers the buttons
     * and pushes the stored title.
     */
    public void setupMenu(Menu menu) {
        callbacks = new ToolbarCallbacks() {
            @Override
            public void setDisplayTitle(boolean val) {
                getActivity(ToolbarController.this).getSupportActionBar().setDisplayShowTitleEnabled(getTitle(ToolbarController.this) == null ? false : val);
            }

            @Override
            public void setupActions() {
                getActivity(ToolbarController.this).getSupportActionBar().setLogo(R.drawable.transparent);
                getActivity(ToolbarController.this).getMenuInflater().inflate(MenuIds.actions_menu, menu);
            }

            @Override
            public void setTitle(String title) {
                getActivity(ToolbarController.this).getSupportActionBar().setTitle(title);
            }

            @Override
            public void setItemVisible(int item, int vis) {
                // home isn't a menu item, so its visibility drives the ActionBar's home, up and
                // logo flags together.
                if (item == android.R.id.home) {
                    ActionBar actionBar = getActivity(ToolbarController.this).getSupportActionBar();
                    actionBar.setDisplayHomeAsUpEnabled(vis == View.VISIBLE);
                    actionBar.setDisplayShowHomeEnabled(vis == View.VISIBLE);
                    actionBar.setDisplayUseLogoEnabled(vis == View.VISIBLE);
                } else {
                    MenuItem mi = menu.findItem(item);
                    // Ids missing from the inflated menu are skipped.
                    if (mi != null) mi.setVisible(vis == View.VISIBLE);
                }
            }
        };
        registerButtons();
        callbacks.setTitle(title);
    }

    public synchronized boolean isActive() {
        return active;
    }

    public void removeListener(ChromeVisibilityListener l) {
        listeners.remove(l);
    }

    /**
     * Hiding first lets each mode method show only its own items without resetting the rest.
     */
    public void applyMode(int mode) {
        hideAllButtons();
        switch (mode) {
            case MODE_MAIN:
                applyMainMode();
                break;
            case MODE_INTER_PUB:
                applyInterPubMode();
                break;
            case MODE_VTOC_EXTRAS:
                applyVtocExtrasMode();
                break;
            case MODE_VTOC_EXTRAS_NO_SYNC:
                applyVtocExtrasNoSyncMode();
                break;
            case MODE_MAGAZINE:
                applyMagazineMode();
                break;
            case MODE_WEBVIEW:
                applyWebviewMode();
                break;
            case MODE_TOC_EXTRAS:
                applyTocExtrasMode();
                break;
            case MODE_TOC_EXTRAS_NO_SYNC:
                applyTocExtrasNoSyncMode();
                break;
        }
    }

    /**
     * Reapplies the stored mode only while the chrome is active. When inactive, the buttons stay
     * hidden until the next show.
     */
    public synchronized void refreshMode(int mode) {
        if (active) applyMode(this.mode);
    }

    public interface ChromeVisibilityListener {
        void onChromeVisibilityChanged(boolean visible);
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * Mode logic works through these calls rather than touching the ActionBar or Menu directly.
     */
    private interface ToolbarCallbacks {
        void setDisplayTitle(boolean val);

        void setupActions();

        void setTitle(String title);

        void setItemVisible(int item, int vis);
    }

    /**
     * Pairs an item id with the action string that sendButtonClick posts.
     */
    private static class ToolbarButton {
        int id;
        String action;
    }
}

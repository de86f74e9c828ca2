/*
 * Drives the activity's action bar as a mode-dependent toolbar. initView wraps the given menu and
 * action bar in a small adapter, then init inflates the menu and registers each button id with an
 * action string. setMode hides every registered button and then makes the chosen mode's buttons
 * visible. show and hide switch the action bar and system UI flags and notify the visibility
 * listeners, and buttonClicked posts a button's action string through the supplied Handler.
 * initView must run before setMode or show, because both reach the widgets only through
 * mToolbarView, which is null until then.
 */
package com.bn.nook.drpcommon.views;

import android.app.ActionBar;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SystemToolbar {

    /**
     * show calls this with true only on a change from closed to open; hide calls it with false on
     * a change from open to closed, and also whenever fromActivity is true.
     */
    public interface OnVisibilityListener {
        public void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Keeps the mode logic apart from the Android widgets; its only implementation is the
     * anonymous class built in initView around one specific menu.
     */
    private interface SystemToolbarView {
        void inflate();
        void setButtonVisibility(int id, int visibility);
        void setTitle(String title);
        void enableTitle(boolean show);
    }

    private static final String TAG = "SystemToolbar";

    /**
     * Pairs a menu or home id with the action string that buttonClicked sends for it.
     */
    private class ToolbarButton {
        int id;
        String action;
    }

    /**
     * For setMode, a value with no case (NO_MODE included) still hides every button through
     * refresh, but leaves mMode at its previous value.
     */
    public static final int NO_MODE = 0;
    public static final int PAGE_MODE = 1;
    public static final int ARTICLE_MODE = 2;
    public static final int TOC_MODE = 3;
    public static final int VISUAL_TOC_MODE = 4;
    public static final int SCRAPBOOK_MODE = 5;
    public static final int WEB_MODE = 6;
    public static final int QR_MODE = 7;
    public static final int QR_MODE_ARTICLE = 8;

    public static final String SYSTEM_BAR_BUTTON_BOOKMARK_CLICKED = "com.bn.nook.drpcommon.bookmark_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_TOC_CLICKED = "com.bn.nook.drpcommon.toc_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_VTOC_CLICKED = "com.bn.nook.drpcommon.vtoc_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_TEXT_CLICKED = "com.bn.nook.drpcommon.text_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_INFO_CLICKED = "com.bn.nook.drpcommon.info_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_BACK_CLICKED = "com.bn.nook.drpcommon.back_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_SETTINGS_CLICKED = "com.bn.nook.drpcommon.settings_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_DONE_CLICKED = "com.bn.nook.drpcommon.done_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_WEBVIEW_BACK_CLICKED = "com.bn.nook.drpcommon.webview_back_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_WEBVIEW_FORWARD_CLICKED = "com.bn.nook.drpcommon.webview_forward_button.clicked";
    public static final String SYSTEM_BAR_BUTTON_WEBVIEW_RELOAD_CLICKED = "com.bn.nook.drpcommon.webview_reload_button.clicked";

    private ArrayList<OnVisibilityListener> mListeners = new ArrayList<OnVisibilityListener>();
    /**
     * Starts true, so a show() right after construction returns before touching window flags; a
     * hide has to run first for show to change anything.
     */
    private boolean mIsOpen;
    /**
     * Keyed by view id; reset hides only the ids registered here.
     */
    private HashMap<Integer, ToolbarButton> mButtons = new HashMap<Integer, ToolbarButton>();
    private int mMode = NO_MODE;
    private DRPCommonActivity mActivity;
    private Handler mHandler;
    private boolean mIsUgc;
    private boolean mIsSideLoaded;
    /**
     * Set only by page and web modes and cleared by reset. It is applied to the action bar only
     * through enableTitle, which forces it off while mTitle is null.
     */
    private boolean mShowTitle;
    private SystemToolbarView mToolbarView;
    private String mTitle;
    private Object mIsOpenLock;

    /**
     * Touches no views, so initView has to follow before any mode or show call.
     */
    public SystemToolbar(DRPCommonActivity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        mIsOpen = true;
        mShowTitle = false;
        mIsSideLoaded = false;
        mIsUgc = false;
        mMode = NO_MODE;
    }

    /**
     * The menu is captured by the adapter, so all later visibility changes go to this menu.
     * Calling this again with a new menu inflates into it and reapplies the remembered mode.
     * mTitle is pushed at the end because a setTitle made before this point only stored it.
     */
    public void initView(final Menu menu){
        mToolbarView = new SystemToolbarView() {
            
            @Override
            public void inflate() {
                mActivity.getActionBar().setLogo(R.drawable.transparent);
                mActivity.getMenuInflater().inflate(R.menu.actions_menu, menu);
            }

            @Override
            public void setButtonVisibility(int id, int visibility) {
                // Home is not a menu item, so its visibility is expressed through the action bar's
                // home, up and logo display flags.
                if (id == android.R.id.home) {
                    ActionBar actionBar = mActivity.getActionBar();
                    actionBar.setDisplayHomeAsUpEnabled(visibility == View.VISIBLE);
                    actionBar.setDisplayShowHomeEnabled(visibility == View.VISIBLE);
                    actionBar.setDisplayUseLogoEnabled(visibility == View.VISIBLE);
                } else {
                    // Ids missing from the inflated menu are ignored instead of throwing.
                    MenuItem item = menu.findItem(id);
                    if (item != null) {
                        item.setVisible(visibility == View.VISIBLE);
                    }
                }
            }

            @Override
            public void setTitle(String title) {
                mActivity.getActionBar().setTitle(title);
            }

            @Override
            public void enableTitle(boolean show) {
                // A null title always turns the title off, whatever was asked.
                show = mTitle == null ? false : show;
                mActivity.getActionBar().setDisplayShowTitleEnabled(show);
            }
        };
        // The adapter must exist before init, because inflate and the reapplied mode both go
        // through it.
        init();
        mToolbarView.setTitle(mTitle);
    }

    /**
     * put replaces any entry with the same id, so running init again leaves nine entries, not
     * duplicates.
     */
    private void initButton(int id, String action) {
        ToolbarButton button = new ToolbarButton();
        button.id = id;
        button.action = action;
        mButtons.put(button.id, button);
    }

    private void init() {
        mToolbarView.inflate();
        initButton(R.id.toolbar_button_vtoc, SYSTEM_BAR_BUTTON_VTOC_CLICKED);
        initButton(R.id.toolbar_button_toc, SYSTEM_BAR_BUTTON_TOC_CLICKED);
        initButton(R.id.toolbar_button_text, SYSTEM_BAR_BUTTON_TEXT_CLICKED);
        initButton(R.id.toolbar_button_info, SYSTEM_BAR_BUTTON_INFO_CLICKED);
        initButton(R.id.toolbar_button_webview_back, SYSTEM_BAR_BUTTON_WEBVIEW_BACK_CLICKED);
        initButton(R.id.toolbar_button_webview_forward, SYSTEM_BAR_BUTTON_WEBVIEW_FORWARD_CLICKED);
        initButton(R.id.toolbar_button_webview_reload, SYSTEM_BAR_BUTTON_WEBVIEW_RELOAD_CLICKED);
        initButton(R.id.toolbar_button_settings, SYSTEM_BAR_BUTTON_SETTINGS_CLICKED);
        initButton(android.R.id.home, SYSTEM_BAR_BUTTON_DONE_CLICKED);
        // re-apply the last mode to the newly inflated menu
        if (mMode != NO_MODE) {
            setMode(mMode);
        }
    }

    private void setButtonVisibility(int id, int visibility) {
        mToolbarView.setButtonVisibility(id, visibility);
    }

    private void refresh(){
        reset();
    }

    /**
     * The orientation argument is ignored; the current mode is reapplied only while the toolbar is
     * open.
     */
    public synchronized void setOrientation(int orientation) {
        if(mIsOpen) {
            setMode(mMode);
        }
    }

    /**
     * Hides every registered id and clears the title flag. It does not call enableTitle, so the
     * title on screen changes only at the next show or setTitle.
     */
    private void reset(){
        mShowTitle = false;
        Iterator<Integer> iterator = mButtons.keySet().iterator();
        while (iterator.hasNext()) {
            int id = iterator.next();
            setButtonVisibility(id, View.GONE);
        }
    }

    /**
     * For side-loaded or UGC content the info button stays hidden; otherwise home, settings, info,
     * vtoc and toc are visible and text is hidden, with the title enabled.
     */
    private void setPageMode() {
        mMode = PAGE_MODE;
        mShowTitle = true;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_text, View.GONE);
    }

    /**
     * The title flag stays false here because refresh cleared it. Whether vtoc and toc appear
     * depends on the application's feature check with 27.
     */
    private void setArticleMode() {
        mMode = ARTICLE_MODE;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        if (!NookApplication.hasFeature(27)) {
            setButtonVisibility(R.id.toolbar_button_vtoc, View.GONE);
            setButtonVisibility(R.id.toolbar_button_toc, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
            setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_text, View.VISIBLE);
    }

    /**
     * Home is not set here, so it stays hidden from the preceding reset.
     */
    private void setVisualTocMode() {
        mMode = VISUAL_TOC_MODE;
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
    }

    /**
     * Only home is shown; everything else stays hidden from the reset.
     */
    private void setScrabbookMode() {
        mMode = SCRAPBOOK_MODE;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
    }

    private void setTocMode() {
        mMode = TOC_MODE;
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_text, View.GONE);
    }

    /**
     * Only the three web navigation buttons and home are shown, with the title enabled; settings
     * and info stay hidden.
     */
    private void setWebMode() {
        mMode = WEB_MODE;
        mShowTitle = true;
        setButtonVisibility(R.id.toolbar_button_webview_back, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_webview_forward, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_webview_reload, View.VISIBLE);
        setButtonVisibility(android.R.id.home, View.VISIBLE);
    }

    /**
     * toc and text stay hidden; home, settings, vtoc and the conditional info are shown.
     */
    private void setQRMode() {
        mMode = QR_MODE;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
    }

    /**
     * Same as QR mode plus the text button.
     */
    private void setQRArticleMode() {
        mMode = QR_MODE_ARTICLE;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_text, View.VISIBLE);
    }

    /**
     * The mode is applied even when the toolbar is already open, so this also serves to switch
     * modes while visible.
     */
    public synchronized void show(int mode) {
        setMode(mode);
        show();
    }

    /**
     * Title enabling runs before the open check, so a call while already open still refreshes the
     * title display.
     */
    private void show(){
        boolean shouldShowStatusBar = mActivity.getShowStatusBar();
        if (Constants.DBG) {
            Log.d(TAG, "show: is open? " + mIsOpen + ", show status bar? " + shouldShowStatusBar);
        }
        mToolbarView.enableTitle(mShowTitle);
        if (mIsOpen) {
            return;
        }
        mIsOpen = true;
        // With the status bar wanted, all system UI flags are cleared; otherwise the window's
        // fullscreen flag is dropped and only layout-fullscreen is kept, so content is still laid
        // out as if the bars were absent.
        if (shouldShowStatusBar) {
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        mActivity.getActionBar().show();

        // Listeners run after the action bar and the QR buy layout are shown, so they observe the
        // new state.
        mActivity.setQRBuyLayoutVisibility(true);
        mActivity.setActionBarHomeButtonEnabled(true);
        for (OnVisibilityListener listener : mListeners) {
            listener.onVisibilityChanged(true);
        }

        // Make sure status bar is visible
        EpdUtils.showStatusBar();
    }

    /**
     * With fromActivity false this is a no-op returning false when already closed.
     */
    public boolean hide() {
        return hide(false);
    }

    /**
     * fromActivity true runs the whole sequence even when already closed, reapplying flags and
     * notifying listeners again. Returns true whenever the sequence ran.
     */
    public synchronized boolean hide(boolean fromActivity) {
        boolean shouldShowStatusBar = mActivity.getShowStatusBar();
        if (Constants.DBG) {
            Log.d(TAG, "hide: is open? " + mIsOpen + ", show status bar? " + shouldShowStatusBar);
        }
        if (!fromActivity && !mIsOpen) {
            return false;
        }
        mIsOpen = false;
        // Every button is hidden, so reopening needs a mode; show(int) supplies one.
        reset();
        // With the status bar wanted, the bars are only dimmed and layout kept stable; otherwise
        // status and navigation bars are hidden in sticky immersive mode.
        int flags = shouldShowStatusBar ? (View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) : (View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        mActivity.getWindow().getDecorView().setSystemUiVisibility(flags);

        mActivity.getActionBar().hide();

        mActivity.setQRBuyLayoutVisibility(false);
        for (OnVisibilityListener listener : mListeners) {
            listener.onVisibilityChanged(false);
        }
        return true;
    }

    public synchronized boolean isOpen(){
        return mIsOpen;
    }

    /**
     * Unlike show and hide, this is not synchronized. It always hides all buttons first, so each
     * mode method lists only what becomes visible or is hidden conditionally.
     */
    public void setMode(int mode){
        refresh();
        switch(mode){
            case PAGE_MODE:
                setPageMode();
                break;
            case ARTICLE_MODE:
                setArticleMode();
                break;
            case TOC_MODE:
                setTocMode();
                break;
            case VISUAL_TOC_MODE:
                setVisualTocMode();
                break;
            case SCRAPBOOK_MODE:
                setScrabbookMode();
                break;
            case WEB_MODE:
                setWebMode();
                break;
            case QR_MODE:
                setQRMode();
                break;
            case QR_MODE_ARTICLE:
                setQRArticleMode();
                break;
        }
    }

    public boolean isArticleMode() {
        return mMode == ARTICLE_MODE;
    }

    /**
     * Takes effect at the next setMode; currently visible buttons are not updated.
     */
    public void setType(boolean isUgc, boolean isSideLoaded){
        mIsUgc = isUgc;
        mIsSideLoaded = isSideLoaded;
    }

    /**
     * Ids never registered in init are ignored. Otherwise a message with code 948 and the action
     * string as its object goes to the Handler given to the constructor.
     */
    public void buttonClicked(int id){
        ToolbarButton button = mButtons.get(id);
        if(button == null){
            return;
        }
        mHandler.obtainMessage(948, button.action).sendToTarget();
    }

    /**
     * Before initView this only stores the title, and initView applies it later.
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mToolbarView != null) {
            mToolbarView.setTitle(mTitle);
            mToolbarView.enableTitle(mShowTitle);
        }
    }

    /**
     * Duplicates are allowed, so a listener added twice is called twice; remove drops one
     * occurrence.
     */
    public void addOnVisibilityListener(OnVisibilityListener listener) {
        mListeners.add(listener);
    }

    public void removeOnVisibilityListener(OnVisibilityListener listener) {
        mListeners.remove(listener);
    }
}

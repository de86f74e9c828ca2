/*
 * Drives the reader's action bar and system bars. It tracks which toolbar buttons are visible for
 * a numbered mode and whether the bar is open, and it turns button clicks into handler messages.
 * initView must run first with the activity's options menu, because it creates the view adapter
 * that every visibility and title call goes through. setMode hides all registered buttons, then
 * shows the set for that mode. show and hide switch the system UI flags and the action bar and
 * notify listeners, and mIsOpen makes repeated calls do nothing unless hide is forced.
 */
package com.bn.nook.reader.ui;

import android.app.ActionBar;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SystemToolbar {
    private static final String TAG = SystemToolbar.class.getSimpleName();

    /**
     * Pairs a menu or home item ID with the action string that is posted when that item is
     * clicked.
     */
    private class ToolbarButton {
        int id;
        String action;
    }

    public interface OnVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private ArrayList<OnVisibilityListener> mListeners = new ArrayList<OnVisibilityListener>();
    /**
     * Keyed by item ID and filled by init. reset uses it to hide every button, and buttonClicked
     * uses it to look up clicks.
     */
    private HashMap<Integer, ToolbarButton> mButtons = new HashMap<Integer, ToolbarButton>();
    private Handler mHandler;
    private ReaderActivity mActivity;
    /**
     * Starts true, so a first show() without an earlier hide() only updates the title and returns.
     */
    private boolean mIsOpen;
    /**
     * Current mode number, 0 until a mode method runs. A mode number with no case in setMode
     * leaves it unchanged.
     */
    private int mMode;
    private boolean mIsSideLoaded;
    private boolean mIsUgc;
    private boolean mShowTitle;
    private String mTitle;
    private SystemToolbarView mToolbarView;

    /**
     * Adapter that applies title and button changes to the action bar and to the options menu
     * captured in initView.
     */
    private static interface SystemToolbarView {
        void setTitle(String s);
        void enableTitle(boolean enable);
        void inflate();
        void setButtonVisibility(int id, int visibility);
    }

    public SystemToolbar(ReaderActivity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        mIsOpen = true;
        mMode = 0;
        mShowTitle = false;
        mIsSideLoaded = false;
        mIsUgc = false;
    }

    public void initView(final Menu menu) {
        mToolbarView = new SystemToolbarView() {

            @Override
            public void inflate() {
                // In appliance mode the menu is not inflated. findItem then returns null and menu
                // button changes are skipped, while the home entry still reaches the action bar.
                if (!EpdUtils.isApplianceMode()) {
                    ActionBar actionBar = mActivity.getActionBar();
                    actionBar.setLogo(R.drawable.transparent);
                    mActivity.getMenuInflater().inflate(R.menu.actions_menu, menu);
                }
            }

            @Override
            public void setButtonVisibility(int id, int visibility) {
                // The home entry is not a menu item, so its up indicator, home display and logo
                // display are switched together on the action bar.
                if (id == android.R.id.home) {
                    ActionBar actionBar = mActivity.getActionBar();
                    actionBar.setDisplayHomeAsUpEnabled((visibility == View.VISIBLE));
                    actionBar.setDisplayShowHomeEnabled((visibility == View.VISIBLE));
                    actionBar.setDisplayUseLogoEnabled((visibility == View.VISIBLE));
                } else {
                    MenuItem item = menu.findItem(id);
                    if (item != null) {
                        item.setVisible(visibility == View.VISIBLE);
                    }
                }
            }

            @Override
            public void setTitle(String s) {
                mActivity.getActionBar().setTitle(s);
            }

            @Override
            public void enableTitle(boolean enable) {
                // The title is shown only when mTitle is non-null, whatever the mode asks for.
                mActivity.getActionBar().setDisplayShowTitleEnabled(mTitle == null ? false : enable);
            }
        };

        // Buttons are registered and any earlier mode is applied again before the title is set.
        init();
        mToolbarView.setTitle(mTitle);
    }

    private void initButton(int id, String action) {
        ToolbarButton button = new ToolbarButton();
        button.id = id;
        button.action = action;
        mButtons.put(button.id, button);
    }

    private void init() {
        mToolbarView.inflate();
        initButton(R.id.toolbar_button_vtoc, "com.bn.nook.drpcommon.vtoc_button.clicked");
        initButton(R.id.toolbar_button_toc, "com.bn.nook.drpcommon.toc_button.clicked");
        initButton(R.id.toolbar_button_text, "com.bn.nook.drpcommon.text_button.clicked");
        initButton(R.id.toolbar_button_info, "com.bn.nook.drpcommon.info_button.clicked");
        initButton(R.id.toolbar_button_webview_back, "com.bn.nook.drpcommon.webview_back_button.clicked");
        initButton(R.id.toolbar_button_webview_forward, "com.bn.nook.drpcommon.webview_forward_button.clicked");
        initButton(R.id.toolbar_button_webview_reload, "com.bn.nook.drpcommon.webview_reload_button.clicked");
        initButton(R.id.toolbar_button_settings, "com.bn.nook.drpcommon.settings_button.clicked");
        initButton(android.R.id.home, "com.bn.nook.drpcommon.done_button.clicked");

        // If a mode was already chosen, for example when initView runs again with a new menu, it
        // is applied again to the freshly inflated items.
        if (mMode != 0) {
            setMode(mMode);
        }
    }

    private void setButtonVisibility(int id, int visibility) {
        mToolbarView.setButtonVisibility(id, visibility);
    }

    private void refresh() {
        reset();
    }

    /**
     * Hides every registered button, home included, and clears the title flag. Each mode method
     * turns on only the buttons it needs, so any button it does not mention stays hidden.
     */
    private void reset() {
        mShowTitle  = false;
        Iterator<Map.Entry<Integer, ToolbarButton>> it = mButtons.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Integer, ToolbarButton> pairs = it.next();
            setButtonVisibility(pairs.getKey(), View.GONE);
        }
    }

    /**
     * Only page and web modes set mShowTitle, so the other modes show no title.
     */
    private void setPageMode() {
        mMode = 1;
        mShowTitle = true;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        // Each mode that offers the info button hides it again for side-loaded or user-created
        // content.
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_toc, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_text, View.GONE);
    }

    private void setArticleMode() {
        mMode = 2;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        // In article mode both contents buttons depend on feature check 27, while page mode always
        // shows them.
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
     * The home and text buttons stay hidden, as reset left them.
     */
    private void setVisualTocMode() {
        mMode = 4;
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
     * Only the home button is shown in this mode.
     */
    private void setScrabbookMode() {
        mMode = 5;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
    }

    private void setTocMode() {
        mMode = 3;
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
     * Shows the three web view navigation buttons and home, with the title enabled.
     */
    private void setWebMode() {
        mMode = 6;
        mShowTitle  = true;
        setButtonVisibility(R.id.toolbar_button_webview_back, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_webview_forward, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_webview_reload, View.VISIBLE);
        setButtonVisibility(android.R.id.home, View.VISIBLE);
    }

    /**
     * Unlike QR article mode, this mode shows no text button, and neither QR mode shows the toc
     * button.
     */
    private void setQRMode() {
        mMode = 7;
        setButtonVisibility(android.R.id.home, View.VISIBLE);
        setButtonVisibility(R.id.toolbar_button_settings, View.VISIBLE);
        if (mIsSideLoaded || mIsUgc) {
            setButtonVisibility(R.id.toolbar_button_info, View.GONE);
        } else {
            setButtonVisibility(R.id.toolbar_button_info, View.VISIBLE);
        }
        setButtonVisibility(R.id.toolbar_button_vtoc, View.VISIBLE);
    }

    private void setQRArticleMode() {
        mMode = 8;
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
     * The mode is applied under the same lock as hide(boolean) and isOpen.
     */
    public synchronized void show(int mode) {
        setMode(mode);
        show();
    }

    private void show() {
        boolean showStatusBar = ReaderActivity.getDrpReaderEngine().getShowStatusBar();
        Log.d(TAG, "show: is open? " + mIsOpen + ", show status bar? " + showStatusBar);

        // The title flag is applied even when the bar is already open, so a mode change still
        // updates the title.
        mToolbarView.enableTitle(mShowTitle);

        if (mIsOpen) {
            return;
        }
        mIsOpen = true;

        // With the status bar enabled the system UI is simply made visible. Otherwise the
        // fullscreen window flag is cleared, and the content is still laid out as if fullscreen.
        if (showStatusBar) {
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        }

        mActivity.getActionBar().show();
        mActivity.setActionBarHomeButtonEnabled(true);
        // Listeners are called in the order they were registered. They must not add or remove
        // listeners during the callback, because the for-each loop would then fail.
        for (OnVisibilityListener listener : mListeners) {
            listener.onVisibilityChanged(true);
        }
        EpdUtils.showStatusBar();
    }

    public boolean hide() {
      return hide(false);
    }

    /**
     * force skips the already-closed check, so the flags and the action bar are applied again. The
     * method returns false only when it did nothing.
     */
    public synchronized boolean hide(boolean force) {
        boolean showStatusBar = ReaderActivity.getDrpReaderEngine().getShowStatusBar();
        Log.d(TAG, "hide: is open? " + mIsOpen + ", show status bar? " + showStatusBar);

        if (!force && !mIsOpen) {
            return false;
        }
        mIsOpen = false;

        // Hiding also hides all buttons and clears the title flag, so the buttons come back only
        // after a mode is set again, for example through show(int).
        reset();

        // Low profile and stable layout apply in both cases; the extra flags below are added only
        // when the status bar is turned off.
        int visibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!showStatusBar) {
            // Hide the nav bar and the status bar; and draw behind them.
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mActivity.getWindow().getDecorView().setSystemUiVisibility(visibility);

        mActivity.getActionBar().hide();
        for (OnVisibilityListener listener : mListeners) {
            listener.onVisibilityChanged(false);
        }

        return true;
    }

    public synchronized boolean isOpen() {
        return mIsOpen;
    }

    /**
     * This method is not synchronized. A mode number with no case here still hides every button
     * through refresh and keeps the previous mMode.
     */
    public void setMode(int mode) {
        refresh();
        switch (mode) {
            case 1:
                setPageMode();
                break;
            case 2:
                setArticleMode();
                break;
            case 3:
                setTocMode();
                break;
            case 4:
                setVisualTocMode();
                break;
            case 5:
                setScrabbookMode();
                break;
            case 6:
                setWebMode();
                break;
            case 7:
                setQRMode();
                break;
            case 8:
                setQRArticleMode();
                break;
        }
    }

    public void buttonClicked(int id) {
        // IDs not registered in init are ignored. For the others, the button's action string is
        // sent as the object of message 948 to the handler given at construction.
        ToolbarButton button = mButtons.get(id);
        if (button == null) {
            return;
        }
        mHandler.obtainMessage(948, button.action).sendToTarget();
    }

    public void addOnVisibilityListener(OnVisibilityListener listener) {
        // Duplicates are kept, so a listener added twice is called twice, and each remove call
        // takes out only one entry.
        mListeners.add(listener);
    }

    public void removeOnVisibilityListener(OnVisibilityListener listener) {
        mListeners.remove(listener);
    }
}

/*
 * Dialog that holds the text settings view from the text_settings layout, set up for EPUB content
 * with a TextSettings built from the add-on manager. show loads the user's settings into the view
 * before the dialog appears. The bundle getter and setter let callers carry the view's settings
 * across a state save and restore. When the layout has no text_settings_view, every method except
 * clear does nothing, and the getter returns null.
 */
package com.bn.nook.reader.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.addons.AddOnManager;
import com.bn.nook.reader.lib.ui.AddOnDialogBase;
import com.bn.nook.reader.lib.ui.TextSettingsView;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.TextSettings;

public class TextSettingsDialog extends AddOnDialogBase {

    private TextSettingsView mTextSettingsView;
    private AddOnManager mManager;

    public TextSettingsDialog(Context context, AddOnManager manager) {
        super(context);

        mManager = manager;

        // The layout is inflated through the reader activity's inflater, taken from the manager,
        // and the dialog is sized to wrap its content.
        View rootView = mManager.getReaderActivity().getLayoutInflater().inflate(R.layout.text_settings, null);
        setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTextSettingsView = (TextSettingsView) findViewById(R.id.text_settings_view);
        if (mTextSettingsView != null) {
            mTextSettingsView.init(TextSettingsView.CONTENT_TYPE.EPUB, new TextSettings(mManager), ReaderCommonUIUtils.TYPEFACE_LIST_CUSTOM_FONT);
        }
    }

    @Override
    public void show() {
        // User settings are loaded before the base show, so the view is already filled in when the
        // dialog appears.
        if (mTextSettingsView != null) {
            mTextSettingsView.loadUserSettings();
        }
        super.show();
    }

    public Bundle getTextSettingsViewSettings() {
        if (mTextSettingsView != null) {
            return mTextSettingsView.getSettings();
        }
        return null;
    }

    public void setTextSettingsViewSettings(Bundle savedInstanceState) {
        if (mTextSettingsView != null) {
            mTextSettingsView.restoreSettings(savedInstanceState);
        }
    }

    public void onReceiveFontInfo() {
        if (mTextSettingsView != null) {
            mTextSettingsView.onReceiveFontInfo();
        }
    }
    
    public void clear() {
    	mTextSettingsView.clear();
    }
    
    @Override
    protected boolean showActionBar() {
    	return false;
    }
}

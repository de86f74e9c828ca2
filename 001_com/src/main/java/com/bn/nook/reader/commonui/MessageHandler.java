package com.bn.nook.reader.commonui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the text settings view's last choice of each kind to its host, after the short delay in
 * which a newer choice replaces it: 101 font, 102 theme, 103 size, 104 line spacing, 105 margin,
 * 106 book defaults, 107 the user's own settings again, 108 justification.
 */
class MessageHandler extends Handler {
    private final TextSettingsView view;

    MessageHandler(TextSettingsView view, byte unused) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        TextSettingsActionInterface host = view.mActionContext;
        if (host == null) {
            return;
        }
        switch (msg.what) {
            case 101:
                host.setFontFamily(msg.arg1);
                break;
            case 102:
                host.setBackgroundTheme(msg.arg1);
                break;
            case 103:
                host.setFontSize(msg.arg1);
                break;
            case 104:
                host.setLineSpacing(msg.arg1);
                break;
            case 105:
                host.setMargin(msg.arg1);
                break;
            case 106:
                host.setBookDefaults();
                break;
            case 107:
                host.restoreBookSettings(view.mFontSizeId, view.mLineSpacingId, view.mFontFamilyId, view.mMarginId,
                        view.mBgId, host.getDefaultJustification());
                break;
            case 108:
                host.setJustification(msg.arg1 == 1);
                break;
            default:
                break;
        }
    }
}

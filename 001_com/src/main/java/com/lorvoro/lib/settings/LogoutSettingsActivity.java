package com.lorvoro.lib.settings;

import com.bn.nook.util.ClearNookDataActivity;

/**
 * The e-paper models' sign-out: the error screen's Sign out erases the device's account data
 * (action com.lorvoro.app.action.ERASE_DEVICE) and starts first-run setup and sign-in again.
 */
public class LogoutSettingsActivity extends ClearNookDataActivity {
}

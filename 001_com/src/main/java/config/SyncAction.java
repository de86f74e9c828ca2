package config;

import com.lorvoro.app.BuildConstants;

/**
 * The package that syncs and screens are addressed to, and the actions that start a sync or
 * offer a connection. Every package name is the app's own.
 */
public final class SyncAction {
    public static final String PACKAGE_NAME = BuildConstants.PACKAGE_NAME;
    public static final String MAIN_PACKAGE = BuildConstants.PACKAGE_NAME;
    public static final String READER_PACKAGE = BuildConstants.PACKAGE_NAME;
    public static final String VIEWER_PACKAGE = BuildConstants.PACKAGE_NAME;
    public static final String packageName = BuildConstants.PACKAGE_NAME;
    public static final String appPackage = BuildConstants.PACKAGE_NAME;
    public static final String PACKAGE_NAME_BUILTIN = BuildConstants.PACKAGE_NAME;

    /**
     * Taken by CloudServiceReceiver
     */
    public static final String DO_SYNC = "com.bn.nook.intent.action.do.sync";

    /**
     * The system's Wi-Fi settings, where the user gets connected
     */
    public static final String CONNECT_ACTION = android.provider.Settings.ACTION_WIFI_SETTINGS;

    private SyncAction() {
    }
}

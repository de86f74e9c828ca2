package applink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Announces app link events, such as "al_nav_in" when the app is opened through an app link, by
 * local broadcast to the app's listeners, with the link's data.
 */
public final class AppLinkEventBroadcaster {
    public static final String ACTION_APP_LINK_EVENT = "applink.action.APP_LINK_EVENT";
    public static final String EXTRA_EVENT_NAME = "event_name";
    public static final String EXTRA_EVENT_ARGS = "event_args";

    private AppLinkEventBroadcaster() {
    }

    public static void sendEvent(Context context, String eventName, Intent intent, Bundle extraData) {
        Bundle args = new Bundle();
        Bundle appLinkData = AppLinkHelper.getAppLinkData(intent);
        if (appLinkData != null) {
            args.putAll(appLinkData);
        }
        if (extraData != null) {
            args.putAll(extraData);
        }
        Intent event = new Intent(ACTION_APP_LINK_EVENT);
        event.putExtra(EXTRA_EVENT_NAME, eventName);
        event.putExtra(EXTRA_EVENT_ARGS, args);
        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
    }
}

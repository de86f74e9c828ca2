/*
 * Reads the app-link bundle from an incoming Intent. When that bundle holds a target URL, it sends
 * a navigation-in event and returns the URL parsed as a Uri.
 */
package applink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public abstract class AppLinkHelper {
	   public static Bundle getAppLinkData(Intent intent) {
	      return intent.getBundleExtra("al_applink_data");
	   }

	   public static Uri getTargetUri(Context context, Intent intent) {
	      Object uri = null;
	      Bundle appLinkData = getAppLinkData(intent);
	      if (appLinkData != null) {
	         String targetUrl = appLinkData.getString("target_url");
	         if (targetUrl != null) {
	            AppLinkEventBroadcaster.sendEvent(context, "al_nav_in", intent, (Bundle)null);
	            uri = Uri.parse(targetUrl);
	         }
	      }

	      // Null comes back when either the bundle or its target_url is missing, and in that case
	      // no event is sent.
	      return (Uri)uri;
	   }
	}

/*
 * Receives strings from JavaScript in the settings web view and turns them into actions on the
 * owning Settings. It hides the loading indicator first, then matches known substrings: login
 * failure, session timeout, redeem success, read now or back to library.
 */
package bn.ereader.app.ui;

import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.DebugLog;
import bn.ereader.util.SessionTracker;

import com.bn.protocol.model.ObjectType;

public class Settings$AccessCodeJavaScriptInterface {

	final Settings settings;

	public Settings$AccessCodeJavaScriptInterface(Settings paramSettings){
		settings = paramSettings;
	}

	public void callFunction(String paramString) {

		if (DebugLog.enabled){
			DebugLog.log("Settings", "AccessCodeJavaScriptInterface callFunction with string : "+paramString);
		}

		Settings.dismissLoading(settings);

		Runnable rn;
		if (!AnalyticsParams.isEmpty(paramString)){
			// Only the first matching substring is acted on, checked in this order. A non-empty
			// string that matches none of them only dismisses the loading indicator.
			if (paramString.contains("error/login_failed")){
				rn = new LoginFailedRunnable(this);
				settings.activity.runOnUiThread(rn);
			} else if (paramString.contains("error/session_timeout")){
				rn = new SessionTimeoutRunnable(this);
				settings.activity.runOnUiThread(rn);
			} else if (paramString.contains("action/redeem_success")){
				AppAnalytics.openLibraryObject(settings.activity, ObjectType.LIBRARYOBJECT);
			} else if (paramString.contains("action/read_now")){
				String url = SessionTracker.extractUrl(paramString);
				if (!AnalyticsParams.isEmpty(url)){
					settings.openBookFromUrl(url);
				}
			} else if (paramString.contains("action/back_to_library")){
				Settings.backToLibrary(settings);
			}
		}
	}
}

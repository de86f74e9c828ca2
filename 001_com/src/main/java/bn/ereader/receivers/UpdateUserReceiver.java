/*
 * Handles sign-in, sign-up and sign-out broadcasts. It clears the cached session, logs an
 * analytics event chosen by the sign-out flag, builds a JSON object of user details for the crash
 * reporter, then refreshes push notification registration.
 */
package bn.ereader.receivers;

import crashreport.core.CrashLog;
import crashreport.core.CrashReporter;
import crashreport.core.SendUserInfoTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.app.SessionManager;
import bn.ereader.config.ProtocolSettings;
import bn.ereader.pushnotif.PushNotifications;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles user sign in, sign up and sign out broadcasts.
 */
public class UpdateUserReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (DebugLog.enabled) {
      DebugLog.log("UpdateUserReceiver", "User signed in/up or sign out");
    }

    //clear cached session data
    SessionManager.clearSession();

    boolean signOff = intent.getBooleanExtra("bn.ereader.extra.sign_out", false);
    // A broadcast with the sign-out flag logs send_log; any broadcast without it logs close_log.
    String eventName = signOff ? "send_log" : "close_log";

    CloudAnalytics.logEvent("Analytics", eventName, null);

    JSONObject uploadData = new JSONObject();
    try {
      // The customer id is always added, as an empty string when none is stored; a JSONException
      // is printed and the later steps still run.
      uploadData.put("customer_id", Preferences.getString("customerid", ""));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Email and server environment are added only while debug logging is enabled.
    if (DebugLog.enabled) {
      try {
        uploadData.put("email", Preferences.getString("email", ""));
        String environment = ProtocolSettings.getServerName();
        uploadData.put("environment", environment);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Hand the user data to the crash reporter, queued if it cannot run yet
    try {
      if (!CrashReporter.getInstance().initialized) {
        CrashLog.logMessage("Crittercism", "Crittercism not initialized yet.  Returning.");
      } else {
        CrashReporter reporter = CrashReporter.getInstance();
        SendUserInfoTask task = new SendUserInfoTask(reporter, uploadData);
        // Offers the task to the startup queue first; if the queue refuses it, it runs on the
        // reporter's executor.
        if (!reporter.startupQueue.offer(task)) {
          reporter.executor.execute(task);
        }
      }
    } catch (ThreadDeath death) {
      // ThreadDeath is rethrown so the catch-all below does not swallow thread termination.
      throw death;
    } catch (Throwable e) {
      CrashLog.logThrowable(e);
    }

    PushNotifications.refreshRegistration();
  }
}

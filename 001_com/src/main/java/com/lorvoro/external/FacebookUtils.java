/*
 * Sets up Facebook SDK diagnostics. initializeFacebook always logs that it was called, and only
 * when D.D is true does it also turn on request and Graph API debug logging and log a Base64 SHA
 * key hash for each signing certificate of this package. setApplicationID passes an app id
 * straight to the SDK.
 */
package com.lorvoro.external;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.bn.nook.cloud.iface.Log;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.lorvoro.encore.D;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookUtils
{
  public static void initializeFacebook(Context context)
  {
    Log.d("NookFb", "initializeFacebook");
    if (D.D) {
      Log.d("NookFb", "Facebook SDK version " + FacebookSdk.getSdkVersion());
      FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
      try
      {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
        // index numbers the logged hashes from 1, so several signatures can be told apart in the
        // log.
        int index = 1;
        MessageDigest md;
        for (Signature signature : info.signatures)
        {
          // A new SHA digest is taken for each signature, so each hash covers only that
          // certificate's bytes.
          md = MessageDigest.getInstance("SHA");
          md.update(signature.toByteArray());
          Log.d("NookFb", "initializeFacebook key-hash #" + index + ":" + Base64.encodeToString(md.digest(), 0));
          index++;
        }
      }
      catch (PackageManager.NameNotFoundException e) {
        Log.d("NookFb", "initializeFacebook package name: " + e.toString());
      }
      catch (NoSuchAlgorithmException e) {
        Log.d("NookFb", "initializeFacebook, sha:" + e.toString());
      }
      catch (Exception e) {
        Log.d("NookFb", "initializeFacebook: " + e.toString());
      }
    }
  }

  public static void setApplicationID(String appId) {
    FacebookSdk.setApplicationId(appId);
  }
}

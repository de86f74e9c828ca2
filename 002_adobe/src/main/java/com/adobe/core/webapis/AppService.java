/*
 * Static calls for app-level endpoints: logging a key/value pair, registering the client to obtain
 * a client token, and reading the installed version code. Each network call builds its URI from a
 * ServerResources path through Utils and its parameters through URIParams, so the client id, user
 * id and token held by AppManager at that moment go along. A ConnectionException is passed to the
 * caller, while other failures are logged and turn into false or null.
 */
package com.adobe.core.webapis;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adobe.app.AppManager;
import com.adobe.core.entity.ClientObject;
import com.adobe.core.exception.ConnectionException;
import com.adobe.mobile_playpanel.MainActivity;
import com.adobe.mobile_playpanel.util.PanelLog;

import java.net.URI;

public class AppService
{
   private static final String TAG = "AppService";

   public static boolean log(String key, String value) throws ConnectionException
   {
      boolean success = false;

      try
      {
         URIParams params = new URIParams();
         params.add(key, value);

         // The pair travels in the query string of a GET, not in a request body.
         URI uri = Utils.buildURI(ServerResources.appLog, params);
         String resp = Utils.getResponseContent(uri);

         // Any non-empty body counts as success; its content is not inspected.
         if (resp != null && !resp.equals("")) {
             success = true;
            }
      }
      catch(ConnectionException ce)
      {
         throw ce;
      }
      catch(Exception e)
      {
         PanelLog.printStackTrace(e);
         success = false;
      }

      return success;
   }

   /**
    * Synchronized on the class, so concurrent registrations run one at a time.
    */
   public static synchronized String setClient(String os, String osv, String clientv, String arch, String manuf, String locale) throws ConnectionException, MainActivity.OutdatedAPIException
   {
      String clientToken = null;

      try
      {
         URIParams params = new URIParams();

         // Null arguments are sent as empty strings, so every key is present in the POST body.
         params.add("os", os != null ? os : "");
         params.add("osv", osv != null ? osv : "");
         params.add("clientv", clientv != null ? clientv : "");
         params.add("arch", arch != null ? arch : "");
         params.add("locale", locale != null ? locale : "");
         params.add("manuf", manuf != null ? manuf : "");
         params.add("netv", "");
         params.add("fpv", "");

         URI uri = Utils.buildURI(ServerResources.appSetClient, null);
         String resp = Utils.postResponseContent(uri, params);

         if(resp != null)
         {
             clientToken = Utils.createFromJson(resp, ClientObject.class).getClientToken();
         }
      }
      catch(ConnectionException ce)
      {
         throw ce;
      }
      // This exception needs to propagate out.
      catch(MainActivity.OutdatedAPIException ce)
      {
         throw ce;
      }
      catch(Exception e)
      {
         // Any other exception is logged and leaves clientToken null.
         PanelLog.e(TAG, e.toString());
      }

      return clientToken;

   }

   public static int getCurrentAppVersion()
   {
      // Stays -1 when the package lookup throws, so callers can tell a failed lookup from a real
      // version code.
      int versionCode = -1;

      try
      {
         AppManager appMgrInstance = AppManager.getInstance();
         PackageManager pm = appMgrInstance.getPackageManager();
         PackageInfo packInfo = pm.getPackageInfo(appMgrInstance.getPackageName(), 0);
         versionCode = packInfo.versionCode;
      }
      catch(Exception e) {}

      return versionCode;
   }
}

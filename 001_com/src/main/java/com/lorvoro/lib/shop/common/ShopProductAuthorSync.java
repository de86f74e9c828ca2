/*
 * Finds every row in the products table whose mainAuthorLastName is null and fetches that
 * product's details from the cloud. The constructor collects the product ids and, if there are
 * any, asks for the cloud request service. When the service connects, an AsyncTask fetches each id
 * in the background, then sets the pref_authorsync_after_upgrade preference to true and shuts the
 * service down. If the query or the service request throws, the preference is set to false
 * instead; if no ids are found, the service is never requested and the preference is left
 * unchanged.
 */
package com.lorvoro.lib.shop.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.util.CrashTracker;

import java.util.ArrayList;

public class ShopProductAuthorSync implements BnCloudRequestSvcManager.ServiceStatus{

  private BnCloudRequestSvcManager mBnCloudRequestSvcManager;
  Cursor shopCursor = null;
  /**
   * Ids of products that lack an author last name; stays null when the query finds none.
   */
  ArrayList<String> list = null;

  public ShopProductAuthorSync(SQLiteDatabase db) {
    try {
      shopCursor = db.query("products", new String[] { "_id" }, "mainAuthorLastName IS NULL", null, null, null, null);
      if (shopCursor != null && shopCursor.getCount() > 0) {
        list = new ArrayList<>();
        boolean hasData = shopCursor.moveToFirst();
        for ( ; hasData; hasData = shopCursor.moveToNext()) {
          String pid = shopCursor.getString(shopCursor.getColumnIndex("_id"));
          list.add(pid);
        }
      }
      // The cursor is closed before the service is requested, because only the copied ids are
      // needed from here on.
      if (shopCursor != null) {
        shopCursor.close();
        shopCursor = null;
      }
      if (list != null && list.size() > 0) {
        // The work continues in onServiceConnectedBnCloudRequestSvc once the service connects,
        // with this object as the callback.
        BnCloudRequestSvcManager.getRequestHandler(NookApplication.getContext(), this);
      }
    } catch (Exception e) {
      CrashTracker.leaveBreadcrumb("ShopProductAuthorSync Cannot get handle on Cloud Request Service");
      Log.e("ShopProductAuthorSync","Cannot get handle on Cloud Request Service");
      PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).edit().putBoolean("pref_authorsync_after_upgrade", false).commit();
    }
  }

  @Override
  public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager avcSmgr) {
    this.mBnCloudRequestSvcManager = avcSmgr;
    onCloudRequestHandlerReady();
  }

  @Override
  public void onServiceDisconnectedBnCloudRequestSvc() {
    release();
  }

  /**
   * The manager reference is cleared in finally, so repeated calls after connect, completion or
   * disconnect shut it down at most once.
   */
  private void release() {
    if(mBnCloudRequestSvcManager != null){
      try {
        mBnCloudRequestSvcManager.shutdown();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        mBnCloudRequestSvcManager = null;
      }

    }
  }

  protected void onCloudRequestHandlerReady(){
    AsyncTask<Void, Void, Void> ast = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // Runs off the main thread and fetches one product at a time through the shared service
        // manager.
        for (String productId : list) {
          QueryHelper.fetchDetailsFromCloud(NookApplication.getContext(), productId, mBnCloudRequestSvcManager);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // The preference is set and the service released only after every fetch call has returned.
        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).edit().putBoolean("pref_authorsync_after_upgrade", true).commit();
        release();
      }
    };
    ast.execute();
  }
}

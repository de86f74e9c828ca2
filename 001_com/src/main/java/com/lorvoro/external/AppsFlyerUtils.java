/*
 * Reports app events to the AppsFlyer SDK, and each public method returns at once unless
 * NookApplication.hasFeature(28) is true. initialize loads the signed-in customer id, turns on SDK
 * debug logging for debug builds and starts tracking. It then hands the advertising id to Urban
 * Airship as the named user, on a background thread. Each event method builds a value map under
 * fixed keys and passes it to trackEvent, which applies the customer id held in the static userId
 * field again before each send; resetCustomerId can be called again to refresh that field.
 */
package com.lorvoro.external;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.UserData;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.util.DeviceUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerUtils
{
  private static final String TAG = AppsFlyerUtils.class.getName();
  /**
   * Last customer id read from the authentication user data, shared by resetCustomerId and
   * trackEvent and kept across calls; it stays null until some user data has been found.
   */
  private static String userId;

  public static void initialize(NookApplication application)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }

    // The customer id is set before startTracking, so the tracking session starts with it.
    resetCustomerId(NookApplication.getContext());
    boolean isAvatar = (DeviceUtils.isHardwareAvatar() || DeviceUtils.isHardwareLCD() || DeviceUtils.isHardwareEpd());

    if (DeviceUtils.isDebugBuild(NookApplication.getContext()))
    {
      AppsFlyerLib.getInstance().setDebugLog(true);
    }

    AppsFlyerLib.getInstance().startTracking(application, "YOUR_APPSFLYER_DEV_KEY");
    setUATag(application);
  }

  public static void resetCustomerId(Context context)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }

    AuthenticationManager authenticationManager = new AuthenticationManager(context);
    UserData userData = authenticationManager.getUserData();

    // When no user data is available, userId keeps whatever it held before, and that value,
    // possibly null, is still passed to the SDK.
    if (userData != null)
    {
      userId = userData.getCustID();
    }

    Log.d(TAG, "User id: " + userId);
    AppsFlyerLib.getInstance().setCustomerUserId(userId);
  }

  public static void trackEventSignin(Context context)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    trackEvent(context, "af_login", null);
  }

  public static void trackEventAccountCreated(Context context)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    trackEvent(context, "af_complete_registration", null);
  }

  public static void trackEventExploreApp(Context context)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    trackEvent(context, "bn_explore", null);
  }

  public static void trackEventSample(Context context, String contentId)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    Map eventValue = new HashMap<String,String>();
    eventValue.put("af_content_id", contentId);
    trackEvent(context, "bn_sample", eventValue);
  }

  public static void trackEventPurchase(Context context, float amount, String currency, String contentId, String contentType)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }

    Map eventValue = new HashMap<String,Object>();
    eventValue.put("af_revenue", new Float(amount));
    eventValue.put("af_currency", currency);
    eventValue.put("af_content_id", contentId);
    eventValue.put("af_content_type", contentType);

    String eventName;
    // The stored hasPurchased flag picks the event name: the first purchase with a positive amount
    // sends bn_first_purchase and sets the flag, and every later one sends af_purchase. For
    // example, amount 0 with no flag sends af_purchase and leaves the flag false, so a later paid
    // purchase still counts as the first.
    boolean hasPurchased = Preferences.getBoolean(context, "hasPurchased", false);
    if (!hasPurchased && (amount > 0.0D))
    {
      eventName = "bn_first_purchase";
      Preferences.put(context, "hasPurchased", true);
    } else {
      eventName = "af_purchase";
    }

    trackEvent(context, eventName, eventValue);
  }

  public static void trackEventWishlist(Context context, String contentId, String productName, String contentType)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    Map eventValue = new HashMap<String,String>();
    eventValue.put("af_content_id", contentId);
    eventValue.put("af_content_type", contentType);
    eventValue.put("bn_title", productName);
    trackEvent(context, "bn_wishlist", eventValue);
  }

  public static void trackEventSearchResult(Context context, String contentId, String searchString, int position)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    Map eventValue = new HashMap<String,Object>();
    eventValue.put("af_content_id", contentId);
    eventValue.put("af_search_string", searchString);
    eventValue.put("bn_result_ranking", new Integer(position));
    trackEvent(context, "af_search", eventValue);
  }

  public static void trackEventShare(Context context, String action, String contentId, String screen, String service)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    Map eventValue = new HashMap<String,String>();
    eventValue.put("af_content_id", contentId);
    eventValue.put("bn_screen", screen);
    eventValue.put("bn_action", action);
    // bn_service is added only when a service is given; the other three keys are always put, even
    // when their values are null.
    if (service != null)
    {
      eventValue.put("bn_service", service);
    }
    trackEvent(context, "af_share", eventValue);
  }

  public static void trackEventReadouts(Context context, String analyticsPayload)
  {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    JSONObject payload;
    // Any missing key makes getString throw JSONException, which the empty catch swallows. So a
    // payload lacking Action selected, Current screen, Wishlist, Article ID or, for screens other
    // than the book one, Topic sends no event.
    try {
      payload = new JSONObject(analyticsPayload);
      String action = payload.getString("Action selected");
      // An action of NA sends no event at all, while a Wishlist of NA only leaves out bn_wishlist.
      if ("NA".equals(action))
      {
        return;
      }

      String event = "bn_readouts";
      String contentName = payload.getString("Current screen");
      Map eventValue = new HashMap<String,String>();
      eventValue.put("bn_action", action);
      String wishlist = payload.getString("Wishlist");
      if (!"NA".equals(wishlist))
      {
        eventValue.put("bn_wishlist", wishlist);
      }
      eventValue.put("bn_article_id", payload.getString("Article ID"));
      // Screen QR_ARTICLE switches the event to bn_readouts_book and leaves out bn_topic; every
      // other screen sends bn_readouts with the topic.
      if ("QR_ARTICLE".equals(contentName))
      {
        event = "bn_readouts_book";
      } else {
        eventValue.put("bn_topic", payload.getString("Topic"));
      }
      trackEvent(context, event, eventValue);
    }
    catch (JSONException e) {
    }
  }
  private static void trackEvent(Context context, String event, Map eventValue) {
    if (!NookApplication.hasFeature(28))
    {
      return;
    }
    // The id is applied again before every event, so events carry the latest value from
    // resetCustomerId; a null id leaves the SDK's current value as it is.
    if (userId != null)
    {
      AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    String message = "Event name: " + event + ", Values: " + (eventValue == null ? "null" : eventValue.toString());
    Log.d(TAG, message);
    AppsFlyerLib.getInstance().trackEvent(context, event, eventValue);
  }

  private static void setUATag(Application application)
  {
    // The advertising id lookup blocks, and the Play services client refuses to run it on the main
    // thread, so it runs on a new thread.
    new Thread()
    {
      @Override
      public void run() {
        AdvertisingIdClient.Info adInfo = null;
        try {
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // A failed lookup only prints the stack trace and leaves adInfo null, which ends the
        // thread here.
        if (adInfo == null)
        {
          Log.d(AppsFlyerUtils.TAG, "advertisingIdInfo is null");
          return;
        }
        // When the user limits ad tracking, the id is not passed on to Urban Airship.
        if (adInfo.isLimitAdTrackingEnabled())
        {
          Log.d(AppsFlyerUtils.TAG, "AdvertiserIDTask: Ad Tracking disabled by user");
          return;
        }

        String id = adInfo.getId();
        Log.d(AppsFlyerUtils.TAG, "id:" + id.toString() + ", " + adInfo.toString() + ", isLimitAdTrackingEnabled" + adInfo.isLimitAdTrackingEnabled());
        UAirship.shared().getNamedUser().setId(id);
      }
    }
    .start();
  }
}

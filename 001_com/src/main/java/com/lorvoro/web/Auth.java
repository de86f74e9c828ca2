/*
 * Builds the JSON session description and the store page URLs loaded by the web views.
 * getSessionInfo gathers customer and device data from the authentication and device helpers into
 * one JSON string. The build*Url methods pick a default base for the running hardware, Quill,
 * other appliance-mode devices or Android, let a non-empty NookProperties entry replace it, and
 * pass the result to buildUrl, which inserts an optional goto parameter before the URL fragment.
 * Shop URLs can also be spread over three A/B variants chosen from the account id.
 */
package com.lorvoro.web;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.DeviceData;
import com.bn.authentication.UserData;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.app.NookProperties;
import com.lorvoro.lib.epdcommon.EpdUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {

    /**
     * Each shop list holds variants a, b and c in that order; buildShopUrl uses index 0 unless the
     * A/B feature spreads accounts over all three indices.
     */
    private static final String[] URL_BASE_SHOP = new String[] { 
            "https://docs.store.example/cloud/shop/ABtest/5.0/android/a/index.html#/android/home/for_me",
            "https://docs.store.example/cloud/shop/ABtest/5.0/android/b/index.html#/android/home/for_me",
            "https://docs.store.example/cloud/shop/ABtest/5.0/android/c/index.html#/android/home/for_me"};

    private static final String[] URL_BASE_SHOP_EPD = new String[] { 
            "https://docs.store.example/cloud/shop/ABtest/5.0/epd/a/index.html#/epd/home/for_me",
            "https://docs.store.example/cloud/shop/ABtest/5.0/epd/b/index.html#/epd/home/for_me",
            "https://docs.store.example/cloud/shop/ABtest/5.0/epd/c/index.html#/epd/home/for_me"};

    private static final String[] URL_BASE_SHOP_QUILL = new String[] { 
        "https://docs.store.example/cloud/shop/ABtest/5.0/epd/a/index.html#/quill/home/for_me",
        "https://docs.store.example/cloud/shop/ABtest/5.0/epd/b/index.html#/quill/home/for_me",
        "https://docs.store.example/cloud/shop/ABtest/5.0/epd/c/index.html#/quill/home/for_me"};

    private static final String[] URL_BASE_SHOP_CATEGORY = new String[] { 
            "https://docs.store.example/cloud/shop/ABtest/5.0/android/a/index.html#/android/home/categories",
            "https://docs.store.example/cloud/shop/ABtest/5.0/android/b/index.html#/android/home/categories",
            "https://docs.store.example/cloud/shop/ABtest/5.0/android/c/index.html#/android/home/categories"};

    private static final String[] URL_BASE_SHOP_CATEGORY_EPD = new String[] { 
            "https://docs.store.example/cloud/shop/ABtest/5.0/epd/a/index.html#/epd/home/categories",
            "https://docs.store.example/cloud/shop/ABtest/5.0/epd/b/index.html#/epd/home/categories",
            "https://docs.store.example/cloud/shop/ABtest/5.0/epd/c/index.html#/epd/home/categories"};

    private static final String[] URL_BASE_SHOP_CATEGORY_QUILL = new String[] { 
        "https://docs.store.example/cloud/shop/ABtest/5.0/epd/a/index.html#/quill/home/categories",
        "https://docs.store.example/cloud/shop/ABtest/5.0/epd/b/index.html#/quill/home/categories",
        "https://docs.store.example/cloud/shop/ABtest/5.0/epd/c/index.html#/quill/home/categories"};

    /**
     * Quick-read lists hold the snack stream page at index 0 and the serial reads page at index 1,
     * matching the serialReads choice in buildQrUrl.
     */
    private static final String[] URL_BASE_QR_PROD = new String[] { 
            "https://docs.store.example/cloud/readouts/5.1/android/index.html#/android/snack_stream",
            "https://docs.store.example/cloud/readouts/5.1/android/index.html#/android/serial_reads"};

    private static final String[] URL_BASE_QR_PROD_EPD = new String[] { 
            "https://docs.store.example/cloud/readouts/5.1/epd/index.html#/epd/snack_stream",
            "https://docs.store.example/cloud/readouts/5.1/epd/index.html#/epd/serial_reads"};
    
    private static final String[] URL_BASE_QR_PROD_QUILL = new String[] { 
        "https://docs.store.example/cloud/readouts/5.1/epd/index.html#/quill/snack_stream",
        "https://docs.store.example/cloud/readouts/5.1/epd/index.html#/quill/serial_reads"};

    /**
     * Any exception from the helpers is logged and whatever keys were already put are still
     * returned, so the result can be partial JSON but never null. The support flags are stored as
     * the strings "true" or "false", not as JSON booleans.
     */
    public static String getSessionInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appVersion", DeviceUtils.getThreeDigitSoftwareVersionFromManifest(context));
            jsonObject.put("customer", readCustomerInfo(context));
            jsonObject.put("device", readDeviceInfo(context));
            jsonObject.put("purchasePopupExists", "true");
            if (NookApplication.hasFeature(77)) {
                jsonObject.put("podcastsSupported", "true");
            } else {
                jsonObject.put("podcastsSupported", "false");
            }
            jsonObject.put("audioBooksSupported", "false");
        } catch (Exception e) {
            Log.e("Nook", "Failed to get user/device info", e);
        }
        return jsonObject.toString();
    }

    /**
     * A JSONException here propagates to getSessionInfo, which drops the customer object and every
     * key after it.
     */
    private static JSONObject readCustomerInfo(Context context) throws JSONException {
        UserData userData = new AuthenticationManager(context).getUserData();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accountId", DeviceManagerInterface.getAccountIdOrDeferredSigninAccountId(context, userData));
        jsonObject.put("customerId", DeviceManagerInterface.getCustomerIdOrDeferredSigninCustomerId(context, userData));
        jsonObject.put("userToken", userData.getToken());
        jsonObject.put("profileId", Profile.getCurrentProfileIdOrDeferredSigninProfileId(context));
        jsonObject.put("childProfile", Profile.isCurrentProfileChild(context));
        jsonObject.put("locale", DeviceUtils.getCurrentLocaleAsString(context));
        jsonObject.put("country", DeviceUtils.getCountryOfResidence(context));
        jsonObject.put("isSignedIn", SystemUtils.isProvisionedDueToSignIn(context));
        jsonObject.put("gpbUrl", DeviceUtils.getCloudServiceUrl(context));
        return jsonObject;
    }

    private static JSONObject readDeviceInfo(Context context) throws JSONException {
        DeviceData devData = new AuthenticationManager(context).getDeviceData();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", devData.getDeviceID());
        jsonObject.put("deviceToken", devData.getToken());
        jsonObject.put("nookModel", DeviceManagerInterface.getModelNumber(context));
        jsonObject.put("os", "android");
        // productDeviceId is only present in appliance mode; other devices send the object without
        // that key.
        if (EpdUtils.isApplianceMode()) {
            jsonObject.put("productDeviceId", DeviceUtils.getCurrentDevice().getProductDeviceId());
        }

        return jsonObject;
    }

    /**
     * Example: a source of base#/frag with goto p gives base?goto=p#/frag; with no goto the split
     * parts are rejoined unchanged, and a source without a fragment gets only ?goto=p appended.
     */
    private static String buildUrl(Context context, String urlSource, String goToUrl) {
        String hashUrl = null;
        String newUrl = urlSource;

        // split off the fragment so the goto parameter can be inserted before it
        if (newUrl.contains("#")) {
            newUrl = urlSource.substring(0, urlSource.indexOf("#"));
            hashUrl = urlSource.substring(urlSource.indexOf("#"), urlSource.length());
            Log.d("Nook", "PrefixHash url: " + newUrl + " Hash Url: " + hashUrl);
        }

        if (goToUrl != null) {
            // A goto value that already contains a fragment is appended directly, without the
            // goto= prefix and without the source's own fragment.
            if (goToUrl.contains("#")) {
                newUrl += goToUrl;
            } else {
                newUrl += "?goto=" + goToUrl;
                if (hashUrl != null) {
                    newUrl += hashUrl;
                }
            }
        } else if (hashUrl != null) {
            newUrl += hashUrl;
        }

        Log.d("Nook", "Load URL : " + newUrl);
        return newUrl;
    }

    /**
     * A non-empty property under configTag replaces the default and shows a long toast naming it;
     * a missing or empty property keeps the default.
     */
    private static String buildUrlBase(Context context, String configTag, String defaultUrlBase) {
        String urlOverride = NookProperties.getPropertyOrNull(context, configTag);
        if (!TextUtils.isEmpty(urlOverride)) {
            Toast.makeText(context, "override url " + urlOverride, Toast.LENGTH_LONG).show();
            return urlOverride;
        }
        return defaultUrlBase;
    }

    /**
     * Appliance mode is checked first and Quill hardware inside it, so a Quill outside appliance
     * mode gets the Android list.
     */
    private static String[] getShopUrlList() {
        if (EpdUtils.isApplianceMode()) {
            if (DeviceUtils.isHardwareQuill()) {
                return URL_BASE_SHOP_QUILL;    
            } else {
                return URL_BASE_SHOP_EPD;
            }
        }
        return URL_BASE_SHOP;
    }

    private static String[] getCategoryUrlList() {
        if (EpdUtils.isApplianceMode()) {
            if (DeviceUtils.isHardwareQuill()) {
                return URL_BASE_SHOP_CATEGORY_QUILL;    
            } else {
                return URL_BASE_SHOP_CATEGORY_EPD;
            }
        }
        return URL_BASE_SHOP_CATEGORY;
    }

    public static String buildShopUrl(Context context, String goToUrl, boolean category) {
        String[] urlList;
        long whichUrl = DeviceManagerInterface.getAccountIdOrDeferredSigninAccountId(context, null);
        String defaultUrlBase;

        if (category) {
            urlList = getCategoryUrlList();
        } else {
            urlList = getShopUrlList();
        }

        // Variant a is the base whenever feature 62 is off.
        defaultUrlBase = urlList[0];
        // A/B testing: pick a variant based on the account id
        if (NookApplication.hasFeature(62)) {
            // The cast binds before %, so the long id is narrowed to int first, and adding 3
            // before the second % keeps negative ids in range. Example: id -7 gives -7 % 3 = -1,
            // then (-1 + 3) % 3 = 2, variant c; id 10 gives 1, variant b.
            whichUrl = ((int) whichUrl % 3 + 3) % 3;
            defaultUrlBase = urlList[(int) whichUrl];
        }

        String shopUrl;
        if (category) {
            // The two shop pages read separate override tags, so each can be redirected on its
            // own.
            shopUrl = buildUrlBase(context, "shopcaturl", defaultUrlBase);
            Log.d("Nook", "Shop category url:" + shopUrl);
        } else {
            shopUrl = buildUrlBase(context, "shopformeurl", defaultUrlBase);
            Log.d("Nook", "Shop foryou url:" + shopUrl);
        }

        return buildUrl(context, shopUrl, goToUrl);
    }

    /**
     * No goto is passed, so buildUrl returns the chosen base unchanged apart from logging.
     */
    public static String buildHomeUrl(Context context) {
        String defaultUrlBaseUrl;
        if (EpdUtils.isApplianceMode()) {
            if (DeviceUtils.isHardwareQuill()) {
                defaultUrlBaseUrl = "https://docs.store.example/cloud/shop/ABtest/5.0/epd/a/index.html#/quill/device-home";    
            } else {
                defaultUrlBaseUrl = "https://docs.store.example/cloud/shop/ABtest/5.0/epd/a/index.html#/epd/device-home";
            }
        } else if (PlatformIface.nookReadsEnabled(context)) {
            // In non-appliance mode the home page depends on whether reads are enabled on the
            // platform.
            defaultUrlBaseUrl = "https://img1.store.example/pimages/zscreens/cloudassets/shop/4.5/android/your-home.html";
        } else {
            defaultUrlBaseUrl = "https://img1.store.example/pimages/zscreens/cloudassets/shop/3.0/current/your-home.html";
        }

        String homeUrl = buildUrlBase(context, "homeurl", defaultUrlBaseUrl);
        Log.d("Nook", "Home url:" + homeUrl);
        return buildUrl(context, homeUrl, null);
    }
    
    private static String[] getQuickReadUrlList() {
        if (EpdUtils.isApplianceMode()) {
            if (DeviceUtils.isHardwareQuill()) {
                return URL_BASE_QR_PROD_QUILL;    
            } else {
                return URL_BASE_QR_PROD_EPD;
            }
        }
        return URL_BASE_QR_PROD;
    }
    

    /**
     * Unlike shop URLs, quick-read URLs have no A/B spread; only the serialReads flag picks the
     * list entry and the override tag.
     */
    public static String buildQrUrl(Context context, String goToUrl, boolean serialReads) {
        String[] urlList;
        String defaultUrlBase;
        String qrUrl;

        urlList = getQuickReadUrlList();

        if (serialReads) {
            defaultUrlBase = urlList[1];
        } else {
            defaultUrlBase = urlList[0];
        }

        if (serialReads) {
            qrUrl = buildUrlBase(context, "qrserialreads", defaultUrlBase);
            Log.d("Nook", "QR Serial urls:" + qrUrl);
        } else {
            qrUrl = buildUrlBase(context, "qrdailypicks", defaultUrlBase);
            Log.d("Nook", "QR Daily urls:" + qrUrl);
        }

        return buildUrl(context, qrUrl, goToUrl);
    }
}

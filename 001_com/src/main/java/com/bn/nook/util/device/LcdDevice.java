/*
 * Describes one of three device models by matching Android system properties (product name plus
 * sales code) and supplying fixed model strings and ids for the match. getDevice tries the three
 * hardware predicates in order and builds an instance from the first one that holds, or returns
 * null when none does. The serial number comes from system properties and gets a user-id suffix
 * for any user other than user 0. onApplicationCreated disables a set of app components that
 * depends on the hardware generation. Demo mode is read from the default shared preferences.
 */
package com.bn.nook.util.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.UsersHelper;
import com.lorvoro.app.BaseUtils;

/**
 * LcdDevice for paperback and paperclip
 */
public class LcdDevice extends AbstractDevice {

  private int mNookDeviceId;
  private String mNookModel;
  private String mSourceId;
  private String mDeviceId;

  /**
   * The first predicate that holds wins. Each predicate also requires the sales code "BNN", so a
   * matching product name with any other code falls through to null, which callers must handle.
   */
  public static LcdDevice getDevice() {
    String nookModel;
    String sourceId;
    String deviceId;
    int nookDeviceId;
    if (isHardwarePaperback()) {
      nookDeviceId = 4194353;
      nookModel = "BNTV450";
      sourceId = "P001000090";
      deviceId = "94";
    }else if (isHardwarePaperback2018()){
      nookDeviceId = 4194369;
      nookModel = "BNTV460";
      sourceId = "P001000092";
      deviceId = "122";
    }else if(isHardwarePaperClip()){
      nookDeviceId = 4194370;
      nookModel = "BNTV650";
      sourceId = "P001000093";
      deviceId = "123";
    } else {
      return null;
    }
    return new LcdDevice(nookModel, sourceId, deviceId, nookDeviceId);
  }

  public LcdDevice(String nookModel, String productSourceId, String productDeviceId,
      int nookDeviceId) {
    mNookModel = nookModel;
    mSourceId = productSourceId;
    mDeviceId = productDeviceId;
    mNookDeviceId = nookDeviceId;
  }

  @Override public int getNookDeviceId() {
    return mNookDeviceId;
  }

  @Override public String getNookModel() {
    return mNookModel;
  }

  @Override public String getProductSourceId(Context context) {
    return mSourceId;
  }

  @Override public String getProductDeviceId() {
    return mDeviceId;
  }

  @Override public String getSerialNumber() {
    // ro.serialno is read first, and ro.nook.serial is read only when that result is null or
    // empty. The fallback result is not checked again.
    String serialNumber =
        BaseUtils.getAndroidSpOrNull("ro.serialno", LcdDevice.class.getSimpleName());
    if (TextUtils.isEmpty(serialNumber)) {
      serialNumber =
          BaseUtils.getAndroidSpOrNull("ro.nook.serial", LcdDevice.class.getSimpleName());
    }

    // Secondary users get a per-user suffix on the serial number
    if (UsersHelper.isCurrentUser0(NookApplication.getContext())) {
      return serialNumber;
    } else {
      // For a secondary user the id is appended, e.g. serial ABC and user 10 give "ABC-U10". Any
      // exception while reading the user id gives null instead of a serial.
      try {
        String suffix = "-U" + UsersHelper.getCurrentUserId(NookApplication.getContext());
        return serialNumber + suffix;
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }
  }

  public static boolean isHardwarePaperback() {
    // All three predicates call equals on the literal, so a missing property (null) gives false
    // rather than an exception.
    return "st16c7bnnxx".equals(DeviceUtils.getAndroidSp_ro_product_name())
        && "BNN".equals(DeviceUtils.getAndroidSp_ro_csc_sales_code());
  }

  public static boolean isHardwarePaperback2018() {
    return "st18c7bnnxx".equals(DeviceUtils.getAndroidSp_ro_product_name())
            && "BNN".equals(DeviceUtils.getAndroidSp_ro_csc_sales_code());
  }

  public static boolean isHardwarePaperClip() {
    return "st18c10bnnxx".equals(DeviceUtils.getAndroidSp_ro_product_name())
        && "BNN".equals(DeviceUtils.getAndroidSp_ro_csc_sales_code());
  }

  @Override public void onApplicationCreated() {
    super.onApplicationCreated();
    PackageManager pm = NookApplication.getContext().getPackageManager();

    // The shop widget provider here and the home activity at the end are disabled on every
    // matching device, whatever the generation.
    NookApplication.disableComponent(pm, "com.lorvoro.home.widget.ShopWidgetProvider");

    // 2018 hardware disables the quick search box and the old profile activity,
    // older hardware disables the search redirect and the V5 profile activity
    if (DeviceUtils.isHardwareLcd2018()){
      NookApplication.disableComponent(pm, "com.lorvoro.quicksearchbox.SearchActivity");
      NookApplication.disableComponent(pm,"com.lorvoro.app.settings.ProfileActivity");
    }else {
      NookApplication.disableComponent(pm, "com.lorvoro.lib.search.SearchRedirectActivity");
      NookApplication.disableComponent(pm, "com.lorvoro.app.settings.ProfileV5Activity");
    }
    NookApplication.disableComponent(pm,"com.lorvoro.app.NookHomeActivity");
  }

  @Override public boolean isDemoMode() {
    SharedPreferences sprefs =
        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext());
    // Returns false when the preference has never been written.
    return sprefs.getBoolean("enable_demo_mode", false);
  }
}

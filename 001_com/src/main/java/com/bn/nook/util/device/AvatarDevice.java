/*
 * Identifies which of six Avatar tablet variants is running by reading the product-name and
 * sales-code system properties. getAvatarDevice turns the first matching check into an instance
 * that carries that variant's model, source id, product device id and numeric id; all getters
 * return these fixed values. onApplicationCreated adds variant-specific component disabling after
 * the base class's widget setup. getWidgetBooksPerRow switches on the stored numeric id to size
 * widget rows.
 */
package com.bn.nook.util.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.UsersHelper;
import com.lorvoro.app.BaseUtils;

/**
 * AvatarDevice holds the behavior and product identification
 * of the Avatar devices.
 * 
 *
 */
public class AvatarDevice extends AbstractDevice {

    private String mSourceId;
    private String mDeviceId;
    private String mNookModel;
    private int mNookDeviceId;
    
    /**
     * The checks run in a fixed order and the first match wins. If none match, the method returns
     * null, so callers must handle null. Example: product name "gts28wifixx" with sales code "BNN"
     * passes isHardwareAvatar8 and gives model "SM-T710", device id "94" and numeric id 0x100021.
     */
    public static AvatarDevice getAvatarDevice() {
        AvatarDevice instance = null;
        if (isHardwareAvatar7()) {
            instance = new AvatarDevice("SGTV100","P001000083", "93", 0x100011);
        }
        else
        if (isHardwareAvatar10()) {
            instance = new AvatarDevice("SGTV300","P001000084", "94", 0x100012);
        }
        else 
        if (isHardwareAvatar8()) {
            instance = new AvatarDevice("SM-T710","P001000086", "94", 0x100021);
        }
        else 
        if (isHardwareAvatar9()) {
            instance = new AvatarDevice("SM-T560NU","P001000087", "94", 0x100022);
        }
        else 
        if (isHardwareAvatar7A()) {
            instance = new AvatarDevice("SM-T280","P001000088", "94", 0x100031);
        }
        else 
        if (isHardwareAvatar8_2016()) {
            instance = new AvatarDevice("SM-T713","P001000089", "94", 0x100032);
        }

        return instance;
    }
    
    public AvatarDevice(String nookModel, String sourceId, String deviceId, int nookDeviceId) {
        mNookModel = nookModel;
        mSourceId = sourceId;
        mDeviceId = deviceId;
        mNookDeviceId = nookDeviceId;
    }

    public int getNookDeviceId() {
        return mNookDeviceId;
    }
    
    public String getNookModel() {
        return mNookModel;
    }

    public String getProductSourceId(Context c) {
        return mSourceId;
    }
    
    public String getProductDeviceId() {
        return mDeviceId;
    }
    
    /**
     * The serial number comes from the "ril.serialnumber" property. For any user other than user
     * 0, "-U" and the user id are appended; for example, user 10 gives the base serial followed by
     * "-U10". If reading the id throws, the method returns null.
     */
    public String getSerialNumber() {
        String serialNumber = BaseUtils.getAndroidSpOrNull("ril.serialnumber", "AvatarDevice");
        if (!UsersHelper.isCurrentUser0(NookApplication.getContext())) {
            try {
                serialNumber += ("-U"+UsersHelper.getCurrentUserId(NookApplication.getContext()));
            } catch (Exception e) {
                e.printStackTrace();
                serialNumber = null;
            }
        }
        return serialNumber;
    }
    
    /**
     * super runs first, so the base class's ActiveShelf enable and its LCD-2018 widget disables
     * are applied before the Avatar-specific disables below.
     */
    public void onApplicationCreated() {
        super.onApplicationCreated();

        PackageManager pm = NookApplication.getContext().getPackageManager();
        
        // Disable components that are not supported on older Avatar hardware
        if (!isHardwareAvatar7AorLater()) { 
            NookApplication.disableApplication(pm, "com.lorvoro.vodplayer");
        }
        
        if (isHardwareAvatar2014()) {
            NookApplication.disableComponent(pm, "com.lorvoro.app.OpenRecentBookActivity");
        }
        
        if (!isHardwareAvatar2014()) {
            NookApplication.disableComponent(pm, "com.lorvoro.home.widget.ShopWidgetProvider");
        }
        
        // These three components are disabled on every Avatar variant, whatever its hardware.
        NookApplication.disableComponent(pm, "com.lorvoro.lib.search.SearchRedirectActivity");
        NookApplication.disableComponent(pm, "com.lorvoro.app.settings.ProfileV5Activity");
        NookApplication.disableComponent(pm, "com.lorvoro.app.NookHomeActivity");
    }

    /**
     * Reads the "enable_demo_mode" flag from the default shared preferences. It is false when the
     * flag was never set.
     */
    public boolean isDemoMode() {
        return PreferenceManager
                .getDefaultSharedPreferences(NookApplication.getContext())
                .getBoolean("enable_demo_mode", false);
    }
    
    /**
     * True only for the variants matched by isHardwareAvatar7 or isHardwareAvatar10.
     */
    public static boolean isHardwareAvatar2014() {
        return isHardwareAvatar7()||isHardwareAvatar10();
    }
    
    /**
     * These first two checks match on product name alone. The other four also require the
     * sales-code property to equal "BNN".
     */
    public static boolean isHardwareAvatar7() {
        return "degaswifiopenbnn".equals(DeviceUtils.getAndroidSp_ro_product_name()); 
    }
    
    public static boolean isHardwareAvatar10() {
        return "matissewifiopenbnn".equals(DeviceUtils.getAndroidSp_ro_product_name());
    }
    
    public static boolean isHardwareAvatar8() {
        return "gts28wifixx".equals(DeviceUtils.getAndroidSp_ro_product_name()) && "BNN".equals(DeviceUtils.getAndroidSp_ro_csc_sales_code());
    }
    
    public static boolean isHardwareAvatar7AorLater() {
        return isHardwareAvatar7A()||isHardwareAvatar8_2016();
    }
    
    public static boolean isHardwareAvatar9() {
        return "gtelwifiue".equals(DeviceUtils.getAndroidSp_ro_product_name()) && "BNN".equals(DeviceUtils.getAndroidSp_ro_csc_sales_code());
    }
    
    public static boolean isHardwareAvatar7A() {
        return "gtexswifixx".equals(DeviceUtils.getAndroidSp_ro_product_name()) && "BNN".equals(DeviceUtils.getAndroidSp_ro_csc_sales_code());
    }
    
    public static boolean isHardwareAvatar8_2016() {
        return "gts28vewifixx".equals(DeviceUtils.getAndroidSp_ro_product_name()) && "BNN".equals(DeviceUtils.getAndroidSp_ro_csc_sales_code());
    }
    
    /**
     * Returns how many book covers fit on one widget row for this device's numeric id, or -1 when
     * that id and column count are not supported. Examples: 0x100022 with 1 column and 4 books
     * gives 2, and with 6 books gives -1. 0x100021 with 2 columns and 5 books gives min(6, 5) = 5.
     * An id without its own case, such as 0x100031, with 7 books gives min(4, 7) = 4.
     */
    public int getWidgetBooksPerRow(int numBooks, int numColumns) {
        int numPerRow = 3;
        // books per row for each device and column count; -1 if the layout is unsupported
        switch (mNookDeviceId) {
            case 0x100012: // T300
                if (numColumns == 1) {
                    numPerRow = 1;
                    break;
                }
                else {
                    return -1;
                }
                
            case 0x100022: // T560
                if (numColumns == 1) {
                    if (numBooks <= 2) {
                        numPerRow = 1;
                    }
                    else if (numBooks <= 4) {
                        numPerRow = 2;
                    }
                    else if (numBooks <= 5) {
                        numPerRow = 3;
                    }
                    else {
                        return -1;
                    }
                    break;
                }
                else {
                    return -1;
                }

            case 0x100011: // T100
                return -1;

            case 0x100021: // T710
                if (numColumns == 1) {
                    if (numBooks <= 2) {
                        numPerRow = 1;
                    }
                    else if (numBooks <= 4) {
                        numPerRow = 2;
                    }
                    else if (numBooks <= 5) {
                        numPerRow = 3;
                    }
                    else if (numBooks <= 6) {
                        numPerRow = 4;
                    }
                    else {
                        return -1;
                    }
                    break;
                }
                else if (numColumns == 2) {
                    if (numBooks <= 2) {
                        numPerRow = 1;
                    }
                    else {
                        numPerRow = Math.min(6, numBooks);
                    }
                    break;
                }

            // 0x100021 with a column count other than 1 or 2 falls through to this default rule: 1
            // per row for up to 2 books, otherwise at most 4.
            default:
                if (numBooks <= 2) {
                    numPerRow = 1;
                }
                else {
                    numPerRow = Math.min(4, numBooks);
                }
                break;
        }
        
        return numPerRow;
    }
}

/*
 * Holds 128 boolean feature flags, filled once in the constructor from the device hardware type
 * and then read through hasFeature or isEnabled. The constructor picks one of two sets depending
 * on whether the hardware is EPD. It refines that set with further hardware checks and, on Avatar
 * or LCD devices, the model year. It then logs every flag. setEnabled changes a flag in memory
 * afterwards. The code gives no meaning for any index.
 */
package com.bn.nook.app;

import android.content.Context;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;

/**
 * FeatureManager callers need to check for enabled feature flag.
 */
public class FeatureManager implements com.lorvoro.lib.nookinterfaces.FeatureManager {
    /**
     * Java starts every entry as false, so only the ids set to true below are on.
     */
    private boolean[] mFeatures; // default all to false

    /**
     * The flags depend only on the device hardware; the context is not kept
     */
    public FeatureManager(Context context) {
        // Valid ids are 0 to 127; any other id makes hasFeature and setEnabled throw
        // ArrayIndexOutOfBoundsException.
        mFeatures = new boolean[128];

        if (DeviceUtils.isHardwareEpd()) {
            mFeatures[8] = true;
            mFeatures[14] = true;
            mFeatures[17] = true;
            mFeatures[23] = true;
            mFeatures[26] = true;
            mFeatures[30] = true;
            mFeatures[29] = true;
            mFeatures[15] = true;
            mFeatures[33] = true;
            mFeatures[13] = true;
            mFeatures[43] = true;
            mFeatures[44] = true;
            mFeatures[45] = true;
            mFeatures[46] = true;
            mFeatures[47] = true;
            mFeatures[49] = true;
            // This assignment to false, and the others in this constructor, only restate the array
            // default, since no earlier line set those ids to true.
            mFeatures[50] = false;
            mFeatures[48] = true;
            mFeatures[52] = false;
            mFeatures[22] = true;
            mFeatures[55] = true;
            mFeatures[63] = true;
            if (DeviceUtils.isHardwareJay() || DeviceUtils.isHardwareQuill()) {
                mFeatures[61] = true;
                mFeatures[64] = true;
                mFeatures[65] = true;
                mFeatures[69] = false;
            }
            mFeatures[68] = true;
            mFeatures[62] = true;
            mFeatures[72] = false;
            mFeatures[73] = true;
            // Quill hardware also enables ids 1 and 27, which the non-EPD branch enables on every
            // device.
            if (DeviceUtils.isHardwareQuill()) {
                mFeatures[77] = true;
                mFeatures[78] = true;
                mFeatures[1] = true;
                mFeatures[27] = true;
            }
            mFeatures[19] = true;
            mFeatures[66] = true;
        } else {
            mFeatures[1] = true;
            mFeatures[4] = true;
            mFeatures[74] = true;
            mFeatures[75] = true;
            mFeatures[76] = true;
            mFeatures[25] = true;
            mFeatures[27] = true;
            mFeatures[48] = true;
            mFeatures[34] = true;
            mFeatures[38] = true;
            mFeatures[41] = true;
            mFeatures[39] = true;
            mFeatures[40] = true;
            mFeatures[15] = true;
            mFeatures[52] = false;
            mFeatures[53] = true;
            mFeatures[16] = true;
            mFeatures[56] = true;
            mFeatures[57] = true;
            mFeatures[62] = true;
            mFeatures[3] = true;
            mFeatures[79] = true;

            // Avatar or LCD hardware gets one extra set and every other non-EPD device gets
            // another; both set id 8.
            if (DeviceUtils.isHardwareAvatar()
                    || DeviceUtils.isHardwareLCD()) {
                mFeatures[2] = true;
                mFeatures[13] = true;
                mFeatures[14] = true;
                mFeatures[22] = true;
                mFeatures[55] = true;
                mFeatures[5] = true;
                mFeatures[59] = true;

                int year = DeviceUtils.getNookDeviceYear();
                // A year of 2016 or later turns id 3 off again after it was set above. For
                // example, year 2017 leaves hasFeature(3) false, and year 2015 leaves it true.
                if (year >= 2016) {    // Model 2016 and later
                    mFeatures[3] = false;
                }
                mFeatures[8] = true;
            } else {
                mFeatures[28] = true;
                mFeatures[8] = true;
                mFeatures[17] = true;
                mFeatures[18] = true;
                mFeatures[20] = true;
                mFeatures[58] = true;
            }
            mFeatures[70] = true;
            // Non-EPD devices end with id 66 off, while EPD devices turn it on a few lines
            // earlier.
            mFeatures[66] = false;
        }

        // Logs each id from 0 to 127 with its value as hasFeature reads it, one entry per id.
        Log.x("FeatureManager", "flags");
        for (int i = 0; i < 128; ++i) {
            Log.x("FeatureManager", "" + i + " " + hasFeature(i));
        }
    }

    @Override
    public boolean hasFeature(int featureId) {
        return mFeatures[featureId];
    }

    /**
     * Returns exactly what hasFeature returns for the same id.
     */
    public boolean isEnabled(int featureId) {
        return hasFeature(featureId);
    }

    /**
     * Turns a flag on or off for the rest of this process
     */
    public void setEnabled(int featureId, boolean enabled) {
        // Writes straight into the array. The hardware defaults are not consulted again, and a new
        // FeatureManager rebuilds them from scratch.
        mFeatures[featureId] = enabled;
    }
}

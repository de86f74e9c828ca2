/*
 * Opens an item described by a JSON string: app products are launched as packages, and other
 * products open in the reader, either by ean or, for sideloaded files, by file path alone. Returns
 * true only when a launch was started.
 */
package com.lorvoro.web;

import android.content.Context;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;

import org.json.JSONObject;

public class Viewer {

    public static boolean openItem(Context context, String itemData) {
        boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject(itemData);
            int productType = jsonObject.optInt("productType", 0); //$NON-NLS-1$
            String ean = jsonObject.optString("ean"); //$NON-NLS-1$
            // getBoolean throws if the key is missing, so that case returns false even for app
            // products.
            boolean isSideloaded = jsonObject.getBoolean("isSideloaded"); //$NON-NLS-1$
            if (productType == 4) { // App product
                Log.d("Web_Viewer", "Open app " + ean); //$NON-NLS-1$ //$NON-NLS-2$
                String packageName = jsonObject.optString("appPackage"); //$NON-NLS-1$
                boolean isNookApp = jsonObject.optBoolean("isNookApp"); //$NON-NLS-1$
                result = LaunchUtils.launchPackage(context, ean, packageName, isNookApp);
            } else {
                String filePath = jsonObject.optString("filePath"); //$NON-NLS-1$
                // Store products open by ean and path even when filePath is empty.
                if (!isSideloaded) {
                    Log.d("Web_Viewer", "Open product, ean: " + ean); //$NON-NLS-1$ //$NON-NLS-2$
                    ReaderUtils.launchReaderByPathAsync(context, ean, filePath);
                    result = true;
                } else if (!TextUtils.isEmpty(filePath)) {
                    Log.d("Web_Viewer", "Open sideload file " + filePath); //$NON-NLS-1$ //$NON-NLS-2$
                    // Sideload file. Set EAN to null
                    ReaderUtils.launchReaderByPathAsync(context, null, filePath);
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e("Web_Viewer", "Failed to open " + itemData, e); //$NON-NLS-1$
        }

        return result;
    }
}

package com.lorvoro.web;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.styleutils.NookStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ResourceManager {

    public static WebResourceResponse createLocalResourceResponse(String url) {
        // Special handling for CRP server.
        String host = Uri.parse(url).getHost();
        // Matches the host itself or any of its subdomains; the leading dot keeps look-alike host
        // names from matching.
        if (host != null && (host.equals("crpadmin.reader.example") || host.endsWith(".crpadmin.reader.example"))) { //$NON-NLS-1$ //$NON-NLS-2$
            return authAndFetch(url);
        } else if (url.startsWith("nook://local_img")) { //$NON-NLS-1$
            try {
                String fileName = url.substring(16, url.lastIndexOf("?")); //$NON-NLS-1$
                String type = url.substring(url.lastIndexOf("=") + 1); //$NON-NLS-1$
                Log.d("Web_ResourceManager", "Loading local file " + fileName + " with type " + type); //$NON-NLS-1$ //$NON-NLS-2$
                // Only files inside the app's files folder, where the covers are kept, are served.
                if (!new File(fileName).getCanonicalPath().startsWith(NookApplication.getContext().getFilesDir().getCanonicalPath() + File.separator)) {
                    return null;
                }
                // API 21 added the constructor that takes a status and headers; it is used here to
                // send a header that lets pages of any origin read the response.
                if (Build.VERSION.SDK_INT >= 21) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Access-Control-Allow-Origin", "*");
                    return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, new FileInputStream(fileName)); //$NON-NLS-1$
                } else {
                    return new WebResourceResponse(type, "UTF-8", new FileInputStream(fileName)); //$NON-NLS-1$
                }
            } catch (Exception e) {
                Log.d("Web_ResourceManager", "Failed to load " + url, e); //$NON-NLS-1$
                return null;
            }
        } else if (url.startsWith("nook://local_font")) { //$NON-NLS-1$
            return createLocalFontResponse(url);
        }
        return null;
    }

    private static WebResourceResponse createLocalFontResponse(String url) {
        try {
            // Only the last path segment is used, looked up under the "fonts/" asset folder.
            String fontName = "fonts/" + url.substring(url.lastIndexOf("/") + 1); //$NON-NLS-1$ //$NON-NLS-2$
            Context activityContext = NookStyle.getFontContext(fontName);

            Log.d("Web_ResourceManager", "Loading local font " + fontName); //$NON-NLS-1$ //$NON-NLS-2$
            if (Build.VERSION.SDK_INT >= 21) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                String type = "application/x-font-ttf"; //$NON-NLS-1$
                return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, activityContext.getAssets().open(fontName)); //$NON-NLS-1$
            } else {
                return new WebResourceResponse("application/x-font-ttf", "UTF-8", activityContext.getAssets().open(fontName)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (Exception e) {
            Log.d("Web_ResourceManager", "Failed to load local asset " + url, e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Sends fixed Basic credentials with 90-second connect and read timeouts. On success the
     * connection stays open because its stream becomes the response body; on an IOException it is
     * disconnected and null is returned.
     */
    private static WebResourceResponse authAndFetch(String url) {
        Log.d("Web_ResourceManager", "authAndFetch " + url); //$NON-NLS-1$ //$NON-NLS-2$
        WebResourceResponse response = null;
        HttpURLConnection connection = null;
        try {
            String credential = "CRP_USER:CRP_PASSWORD"; //$NON-NLS-1$
            String auth_string = "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP); //$NON-NLS-1$
            URL realUrl = new URL(url);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setConnectTimeout(90000);
            connection.setReadTimeout(90000);
            connection.addRequestProperty("Authorization", auth_string); //$NON-NLS-1$
            connection.connect();
            response = new WebResourceResponse(connection.getContentType(), "UTF-8", connection.getInputStream()); //$NON-NLS-1$
        } catch (IOException e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }
}

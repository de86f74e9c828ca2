package com.bn.nook.downloads.provider;

import android.content.Context;
import android.drm.DrmConvertedStatus;
import android.drm.DrmManagerClient;

import com.bn.nook.cloud.iface.Log;

import java.io.RandomAccessFile;

/**
 * Converts an OMA DRM message into the device's protected form through the platform's DRM
 * framework while it downloads; open gives null where the framework cannot convert the type.
 */
class DrmConvertSession {
    private final DrmManagerClient mClient;
    private final int mConvertSessionId;

    private DrmConvertSession(DrmManagerClient client, int convertSessionId) {
        mClient = client;
        mConvertSessionId = convertSessionId;
    }

    static DrmConvertSession open(Context context, String mimeType) {
        DrmManagerClient client = null;
        try {
            client = new DrmManagerClient(context);
            if (client.canHandle("", mimeType)) {
                int session = client.openConvertSession(mimeType);
                if (session >= 0) {
                    return new DrmConvertSession(client, session);
                }
            }
            client.close();
        } catch (RuntimeException e) {
            Log.d("NookDownloadManager", "no DRM conversion for " + mimeType + ": " + e);
            if (client != null) {
                client.close();
            }
        }
        return null;
    }

    /** The converted form of the first len bytes of data, or null when the conversion failed. */
    byte[] convert(byte[] data, int len) {
        byte[] chunk = new byte[len];
        System.arraycopy(data, 0, chunk, 0, len);
        DrmConvertedStatus status = mClient.convertData(mConvertSessionId, chunk);
        return status != null && status.statusCode == DrmConvertedStatus.STATUS_OK ? status.convertedData : null;
    }

    /** Ends the conversion and writes its closing bytes at their offset: 200 when done, 491 if not. */
    int close(String filename) {
        int result = 491;
        DrmConvertedStatus status = mClient.closeConvertSession(mConvertSessionId);
        if (status != null && status.statusCode == DrmConvertedStatus.STATUS_OK && filename != null) {
            try (RandomAccessFile file = new RandomAccessFile(filename, "rw")) {
                if (status.convertedData != null) {
                    file.seek(status.offset);
                    file.write(status.convertedData);
                }
                result = 200;
            } catch (java.io.IOException e) {
                Log.d("NookDownloadManager", "closing the DRM conversion of " + filename + " failed: " + e);
                result = 492;
            }
        }
        mClient.close();
        return result;
    }
}

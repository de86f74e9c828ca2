/*
 * Downloads an image from a URL on a background thread, decodes it, scales it to 300 by 300 pixels
 * and writes it as social_avatar.png under Profile.SOCIAL_AVATAR_PATH, creating that folder first
 * if it is absent. Any failure is only logged, and the task always returns null.
 */
package com.lorvoro.app.oobe.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadSocialProfileImageTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = DownloadSocialProfileImageTask.class.getSimpleName();
    private String mImageUrl;

    public DownloadSocialProfileImageTask(Context context, String url) {
        mImageUrl = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            URL url = new URL(mImageUrl);
            InputStream in = url.openStream();
            Bitmap image;
            // The input stream is closed whether or not decoding succeeds, because only the
            // decoded bitmap is kept.
            try {
                image = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            File targetFolder = new File(Profile.SOCIAL_AVATAR_PATH);
            if (!targetFolder.exists()) {
                targetFolder.mkdirs();
            }
            File targetFile = new File(targetFolder, "social_avatar" + ".png");
            FileOutputStream out = new FileOutputStream(targetFile);
            try {
                Bitmap img = Bitmap.createScaledBitmap(image, 300, 300, true);
                // PNG is lossless, so the quality value 90 is ignored by the compressor.
                img.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
            Log.d(TAG, "Finished downloading social avatar at path " + (targetFile.getAbsolutePath()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}

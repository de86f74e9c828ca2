package com.bn.nook.model;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.lib.R;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sideload.MoveStatus;

/**
 * Moves downloaded titles between the device's storage and the SD card: each file goes to the
 * same place under the other root, and the library then points at the new file. The move's
 * state stands in MoveStatus, and each change is announced; while a move runs, a screen that
 * comes back shows its progress again.
 */
public class MoveFilesManager {

    private static final String TAG = "MoveFilesManager";

    private static final MoveFilesManager sInstance = new MoveFilesManager();

    /** The broadcast that tells a progress screen that the move's status (MoveStatus) changed. */
    public static final String STATUS_UPDATE = "MoveFilesManager.StatusUpdate";

    private final Set<String> mMovingEans = ConcurrentHashMap.newKeySet();
    private ProgressDialog mProgressDialog;
    private WeakReference<Activity> mResumedActivity = new WeakReference<>(null);
    private boolean mTrackingActivities = false;

    public static MoveFilesManager getInstance() {
        return sInstance;
    }

    /**
     * Moves one title. Nothing happens for a title with no file, or one already there.
     */
    public static boolean move(Context context, Product product, boolean toSdCard) {
        return sInstance.moveFile(context, product.getEan(), product.getLocalFilePath(), toSdCard);
    }

    /**
     * @return whether the file of the title with this EAN is being moved now
     */
    public boolean isMoving(String ean) {
        return ean != null && mMovingEans.contains(ean);
    }

    public boolean moveBooksToSDCard(Context context, Collection<String> eans, long totalBytes) {
        return moveBooks(context, eans, totalBytes, true);
    }

    public boolean moveBooksToInternal(Context context, Collection<String> eans, long totalBytes) {
        return moveBooks(context, eans, totalBytes, false);
    }

    /**
     * Shows the progress of the move that is running, over the screen in front.
     */
    public void showMovingProgressDialogIfNecessary() {
        if (!MoveStatus.getInstance().isMoving()) {
            return;
        }
        Activity activity = mResumedActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        mProgressDialog = ProgressDialog.show(activity, null, activity.getString(MoveStatus.getInstance().isMovingToSdCard()
                ? R.string.move_to_sd_card : R.string.moving_contents_to_internal), true, false);
    }

    /**
     * Keeps the screen in front, which the progress is shown over.
     */
    private synchronized void trackActivities(Context context) {
        if (mTrackingActivities) {
            return;
        }
        mTrackingActivities = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        mResumedActivity = new WeakReference<>(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }

    private boolean moveBooks(Context context, Collection<String> eans, long totalBytes, boolean toSdCard) {
        trackActivities(context);
        if (context instanceof Activity) {
            mResumedActivity = new WeakReference<>((Activity) context);
        }
        String root = toSdCard ? LaunchUtils.getSdCardPath(context) : NookApplication.getMainFilePath();
        if (TextUtils.isEmpty(root) || new File(root).getUsableSpace() < totalBytes) {
            Log.d(TAG, "Not enough room on " + root + " for " + totalBytes + " bytes");
            return false;
        }
        MoveStatus status = MoveStatus.getInstance();
        status.start(toSdCard, eans.size(), eans.size());
        boolean moved = true;
        try {
            for (String ean : eans) {
                if (status.isStopping()) {
                    break;
                }
                moved &= moveFile(context, ean, filePathOf(context, ean), toSdCard);
                status.itemMoved(1);
                sendStatusUpdate(context);
            }
        } finally {
            status.setMoving(false);
            sendStatusUpdate(context);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mProgressDialog = null;
                }
            });
        }
        return moved;
    }

    /**
     * Announces a change of the move's status.
     */
    private static void sendStatusUpdate(Context context) {
        context.sendBroadcast(new Intent(STATUS_UPDATE).setPackage(context.getPackageName()));
    }

    private static String filePathOf(Context context, String ean) {
        android.database.Cursor cursor = context.getContentResolver().query(
                PeldaVexStore.Docs.LibraryItems.EXTERNAL_CONTENT_URI, new String[] {"_data"}, "ean=?",
                new String[] {ean}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private boolean moveFile(Context context, String ean, String path, boolean toSdCard) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String fromRoot = toSdCard ? NookApplication.getMainFilePath() : LaunchUtils.getSdCardPath(context);
        String toRoot = toSdCard ? LaunchUtils.getSdCardPath(context) : NookApplication.getMainFilePath();
        if (TextUtils.isEmpty(fromRoot) || TextUtils.isEmpty(toRoot) || !path.startsWith(fromRoot)) {
            return false;
        }
        File from = new File(path);
        File to = new File(toRoot + path.substring(fromRoot.length()));
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        mMovingEans.add(ean);
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.d(TAG, "Could not move " + from + " to " + to + ": " + e);
            return false;
        } finally {
            mMovingEans.remove(ean);
        }
        ContentValues values = new ContentValues();
        values.put("_data", to.getAbsolutePath());
        context.getContentResolver().update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values, "ean=?",
                new String[] {ean});
        return true;
    }
}

package com.bn.nook.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.lib.library.MovingFilesProgressDialogActivity;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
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
 * state stands in MoveStatus, and each change is announced to MovingFilesProgressDialogActivity,
 * which shows the progress and can stop the move.
 */
public class MoveFilesManager {

    private static final String TAG = "MoveFilesManager";

    private static final MoveFilesManager sInstance = new MoveFilesManager();

    /** The broadcast that tells the progress screen that the move's status (MoveStatus) changed. */
    public static final String STATUS_UPDATE = "MoveFilesManager.StatusUpdate";

    private final Set<String> mMovingEans = ConcurrentHashMap.newKeySet();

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
     * Shows the progress of the move that is running again, when a screen comes back while it runs.
     */
    public void showMovingProgressDialogIfNecessary() {
        if (MoveStatus.getInstance().isMoving()) {
            showProgress(NookApplication.getContext());
        }
    }

    /**
     * Opens the progress screen, which follows the move's status and offers to stop it.
     */
    private static void showProgress(Context context) {
        Intent intent = new Intent(context, MovingFilesProgressDialogActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private boolean moveBooks(Context context, Collection<String> eans, long totalBytes, boolean toSdCard) {
        String root = toSdCard ? LaunchUtils.getSdCardPath(context) : NookApplication.getMainFilePath();
        if (TextUtils.isEmpty(root) || new File(root).getUsableSpace() < totalBytes) {
            Log.d(TAG, "Not enough room on " + root + " for " + totalBytes + " bytes");
            return false;
        }
        MoveStatus status = MoveStatus.getInstance();
        status.start(toSdCard, eans.size(), eans.size());
        showProgress(context);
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
        context.sendBroadcast(new Intent("com.lorvoro.lib.library.action.MOVE_PRODUCT").setPackage(context.getPackageName())
                .putExtra("com.lorvoro.lib.library.action.move.product.ean", ean)
                .putExtra("com.lorvoro.lib.library.action.move.product.path", to.getAbsolutePath()));
        return true;
    }
}

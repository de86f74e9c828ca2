/*
 * Turns a manage-content intent into a bundle and then into the ManageContentInterface that drives
 * the selection screen. getManageContentBundle copies the intent extras and adds the action and a
 * localized title. getManageContentInterface reads that action back from the bundle to pick the
 * implementation. For storage, the calls must go through the bundle first. The bundle rewrites
 * MANAGE_STORAGE to one of three move actions, and only those rewritten names are recognized when
 * picking the interface.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvoro.app.lib.R;

public class ManageContentFactory {

    /**
     * Returns null for a null intent. An action not listed in createActionBundle throws
     * UnsupportedOperationException.
     */
    public static Bundle getManageContentBundle(Context context, Intent intent, int moveAction) {
        if (intent != null) {
            return createActionBundle(context, intent, moveAction);
        }
        return null;
    }

    private static Bundle createActionBundle(Context context, Intent intent, int moveAction) {
        String title;
        String action = intent.getAction();
        Bundle bundle = new Bundle();

        if ("com.lorvoro.profiles.MANAGE_CONTENT".equals(action)) {
            title = context.getString(R.string.manage_content);
        } else if ("com.lorvoro.library.MANAGE_ACTIVE_SHELF".equals(action)) {
            title = context.getString(R.string.settings_hide_selected_item);
        }else if ("com.lorvoro.library.SELECT_SHORTCUT_ITEM".equals(action)) {
            title = context.getString(R.string.select_shortcut_title);
        } else if ("com.lorvoro.library.FEEDBACK_PROBLEM_ITEM".equals(action)) {
            title = context.getString(R.string.nook_app_feedback_book_problems);
        } else if ("com.lorvoro.library.FEEDBACK_PROBLEM_SERIES".equals(action)) {
            title = context.getString(R.string.nook_app_feedback_series_problems);
        } else if ("com.lorvoro.library.ASSIGN_TO_SHELF".equals(action)) {
            title = context.getString(R.string.assign_shelf_title);
        } else if ("com.lorvoro.library.MANAGE_SHELF".equals(action)) {
            String shelfName = intent.getStringExtra("SHELF_NAME");
            title = context.getString(R.string.mp_title, shelfName);
        } else if("com.lorvoro.library.MANAGE_STORAGE".equals(action)) {
            // moveAction 1 moves to the SD card, 2 moves from it, and any other value removes the
            // item from the device. For example, 0 rewrites the action to MOVE_TO_CLOUD.
            switch (moveAction) {
                case 1:
                    title = context.getString(R.string.move_to_sd_card);
                    action = "com.lorvoro.library.MOVE_TO_SD";
                    break;
                case 2:
                    title = context.getString(R.string.move_from_sd_card);
                    action = "com.lorvoro.library.MOVE_FROM_SD";
                    break;
                default:
                    title = context.getString(R.string.remove_from_device);
                    action = "com.lorvoro.library.MOVE_TO_CLOUD";
                    break;
            }
        } else {
            throw new UnsupportedOperationException();
        }

        // Extras are copied first, so the action and title keys below overwrite any extras with
        // the same names.
        if (intent.getExtras() != null) {
            bundle.putAll(intent.getExtras());
        }
        bundle.putString("action", action);
        bundle.putString("manage_content_title", title);

        return bundle;
    }

    /**
     * Returns null for a null bundle or an unlisted action, including an unrewritten
     * MANAGE_STORAGE.
     */
    public static ManageContentInterface getManageContentInterface(Bundle bundle) {
        ManageContentInterface contentInf = null;

        String action = null;
        if (bundle != null) {
            action = bundle.getString("action");
        }

        if ("com.lorvoro.profiles.MANAGE_CONTENT".equals(action)) {
            contentInf = new SelectProfileContentInterface(bundle);
        } else if ("com.lorvoro.library.MANAGE_ACTIVE_SHELF".equals(action)) {
            contentInf = new SelectHideRecentInterface();
        } else if ("com.lorvoro.library.SELECT_SHORTCUT_ITEM".equals(action)) {
            contentInf = new SelectShortcutInterface();
        } else if ("com.lorvoro.library.FEEDBACK_PROBLEM_ITEM".equals(action)) {
            contentInf = new SelectFeedbackProductInterface();
        } else if ("com.lorvoro.library.FEEDBACK_PROBLEM_SERIES".equals(action)) {
            // IS_GROUP defaults to false when the bundle lacks it.
            final boolean isGroup = bundle.getBoolean("IS_GROUP", false);
            contentInf = new SelectFeedbackSeriesInterface(isGroup);
        } else if ("com.lorvoro.library.ASSIGN_TO_SHELF".equals(action)) {
            final String ean = bundle.getString("PRODUCT_EAN");
            contentInf = new SelectAssignedShelfInterface(ean);
        } else if ("com.lorvoro.library.MANAGE_SHELF".equals(action)) {
            contentInf = new SelectShelfContentInterface(bundle);
        } else if ("com.lorvoro.library.MOVE_TO_CLOUD".equals(action)) {
            // SUGGESTED_FILES comes from the intent extras copied into the bundle. If the key is
            // missing, the constructor receives null.
            contentInf = new SelectRemoveProductInterface(bundle.getStringArrayList("SUGGESTED_FILES"));
        } else if ("com.lorvoro.library.MOVE_TO_SD".equals(action)) {
            contentInf = new SelectMoveToSDProductInterface(true);
        } else if ("com.lorvoro.library.MOVE_FROM_SD".equals(action)) {
            contentInf = new SelectMoveToSDProductInterface(false);
        }
        return contentInf;
    }

}

/*
 * Turns library management intents into parameter bundles, and those bundles into
 * ContentSelectInterface handlers. createActionBundle parses the intent action and picks a screen
 * title. For the grouped storage, archive and progress actions, it also rewrites the action into a
 * concrete one chosen by the sub-action index. createManageHandler later parses the bundle's
 * "action" entry back into an ActionType and builds the matching handler. Every path turns action
 * strings into types through parseActionType, and the class keeps no state.
 */
package com.lorvoro.lib.library.manage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.util.LaunchUtils;

import com.lorvoro.app.lib.R;

import java.util.ArrayList;

public abstract class ManageIntentHelper {
   /**
    * Returns null for a null intent. pos is passed on as the sub-action index. An intent with an
    * unknown action, or with one of the concrete actions instead of a top-level one, makes
    * buildManageBundle throw UnsupportedOperationException.
    */
   public static Bundle createActionBundle(Context context, Intent intent, int pos) {
      Bundle params = null;
      if (intent != null) {
         params = buildManageBundle(context, intent, pos);
      }

      return params;
   }

   /**
    * Reads the "action" string from the bundle; a bundle from createActionBundle already holds the
    * concrete action for grouped types. Returns null for a null bundle, an unknown action, or
    * ManageStorage, ManageArchive and ManageProgress, which have no case here.
    */
   public static ContentSelectInterface createManageHandler(Bundle params) {
      ContentSelectInterface actionHandler = null;
      if (params != null) {
         ActionType type = getActionTypeFromBundle(params);
         if (type != null) {
            switch(type) {
               case SelectProfileContent:
                  actionHandler = new ProfileTransferInterface(params);
                  break;
               case SelectHideRecent:
                  actionHandler = new HideOnHomeInterface();
                  break;
               case SelectShortcut:
                  actionHandler = new ShortcutManageMode();
                  break;
               case SelectFeedbackProduct:
                  actionHandler = new FeedbackProblemInterface();
                  break;
               case SelectFeedbackSeries:
                  // These keys are read from the bundle, which createActionBundle fills with the
                  // intent's extras. IS_GROUP defaults to false when absent.
                  boolean isGroup = params.getBoolean("IS_GROUP", false);
                  actionHandler = new FeedbackSeriesInterface(isGroup);
                  break;
               case SelectAssignedShelf:
                  // A missing PRODUCT_EAN here, or a missing SUGGESTED_FILES below, is passed on
                  // as null.
                  String bn = params.getString("PRODUCT_EAN");
                  actionHandler = new ShelfSelectionInterface(bn);
                  break;
               case SelectShelfContent:
                  actionHandler = new ShelfSelectContent(params);
                  break;
               case SelectRemoveProduct:
                  ArrayList<String> suggested = params.getStringArrayList("SUGGESTED_FILES");
                  actionHandler = new RemoveProductInterface(suggested);
                  break;
               case SelectMoveToSDProduct:
                  actionHandler = new MoveToSdInterface(true);
                  break;
               case SelectMoveFromSDProduct:
                  actionHandler = new MoveToSdInterface(false);
                  break;
               case SelectArchiveProduct:
                  actionHandler = new ArchiveManageMode(true);
                  break;
               case SelectUnarchiveProduct:
                  actionHandler = new ArchiveManageMode(false);
                  break;
               case SelectMarkAsCompleted:
                  actionHandler = new MarkReadInterface(true);
                  break;
               case SelectMarkAsNotStarted:
                  actionHandler = new MarkReadInterface(false);
                  break;
               case SelectDownloadInterface:
                  actionHandler = new SelectDownloadManager();
            }
         }
      }

      return actionHandler;
   }

   /**
    * Uses the intent action as given, so it can return the grouped ManageStorage, ManageArchive or
    * ManageProgress types, which a bundle from createActionBundle never carries.
    */
   public static ManageIntentHelper.ActionType getActionTypeFromIntent(Intent intent) {
      ActionType type = null;
      if (intent != null) {
         type = parseActionType(intent.getAction());
      }

      return type;
   }

   public static ManageIntentHelper.ActionType getActionTypeFromBundle(Bundle bundle) {
      ActionType type = null;
      if (bundle != null) {
         String action = bundle.getString("action");
         type = parseActionType(action);
      }

      return type;
   }

   /**
    * Null or unrecognised strings return null. Matching is exact, so each prefix matters;
    * MANAGE_PROGRESS is matched under com.lorvoro.lib.library, not com.lorvoro.library.
    */
   public static ManageIntentHelper.ActionType parseActionType(String action) {
      ActionType type = null;
      if ("com.lorvoro.profiles.MANAGE_CONTENT".equals(action)) {
         type = ActionType.SelectProfileContent;
      } else if ("com.lorvoro.library.MANAGE_ACTIVE_SHELF".equals(action)) {
         type = ActionType.SelectHideRecent;
      } else if ("com.lorvoro.library.SELECT_SHORTCUT_ITEM".equals(action)) {
         type = ActionType.SelectShortcut;
      } else if ("com.lorvoro.library.FEEDBACK_PROBLEM_ITEM".equals(action)) {
         type = ActionType.SelectFeedbackProduct;
      } else if ("com.lorvoro.library.FEEDBACK_PROBLEM_SERIES".equals(action)) {
         type = ActionType.SelectFeedbackSeries;
      } else if ("com.lorvoro.library.ASSIGN_TO_SHELF".equals(action)) {
         type = ActionType.SelectAssignedShelf;
      } else if ("com.lorvoro.library.MANAGE_SHELF".equals(action)) {
         type = ActionType.SelectShelfContent;
      } else if ("com.lorvoro.library.MOVE_TO_CLOUD".equals(action)) {
         type = ActionType.SelectRemoveProduct;
      } else if ("com.lorvoro.library.MOVE_TO_SD".equals(action)) {
         type = ActionType.SelectMoveToSDProduct;
      } else if ("com.lorvoro.library.MOVE_FROM_SD".equals(action)) {
         type = ActionType.SelectMoveFromSDProduct;
      } else if ("com.lorvoro.library.MANAGE_STORAGE".equals(action)) {
         type = ActionType.ManageStorage;
      } else if ("com.lorvoro.profiles.MANAGE_ARCHIVE".equals(action)) {
         type = ActionType.ManageArchive;
      } else if ("com.lorvoro.library.MOVE_TO_ARCHIVE".equals(action)) {
         type = ActionType.SelectArchiveProduct;
      } else if ("com.lorvoro.library.MOVE_TO_LIBRARY".equals(action)) {
         type = ActionType.SelectUnarchiveProduct;
      } else if ("com.lorvoro.lib.library.MANAGE_PROGRESS".equals(action)) {
         type = ActionType.ManageProgress;
      } else if ("com.lorvoro.library.MARK_AS_COMPLETED".equals(action)) {
         type = ActionType.SelectMarkAsCompleted;
      } else if ("com.lorvoro.library.MARK_AS_NOT_STARTED".equals(action)) {
         type = ActionType.SelectMarkAsNotStarted;
      } else if ("com.lorvoro.library.SELECT_DOWNLOAD_INTERFACE".equals(action)) {
         type = ActionType.SelectDownloadInterface;
      }

      return type;
   }

   /**
    * Only top-level actions reach a title case: the seven Select actions for profile content,
    * hidden items, shortcuts, both feedback kinds, shelf assignment and shelf content, plus the
    * three grouped Manage actions. Every other parsed type, such as MOVE_TO_SD sent directly,
    * falls to the default and throws, as an unknown action does.
    */
   private static Bundle buildManageBundle(Context context, Intent intent, int subAction) {
      String action = intent.getAction();
      ActionType type = parseActionType(action);
      if (type == null) {
         throw new UnsupportedOperationException();
      } else {
         Bundle params = new Bundle();
         String title = "";
         switch(type) {
            case SelectProfileContent:
               title = context.getString(R.string.manage_content);
               break;
            case SelectHideRecent:
               title = context.getString(R.string.settings_hide_selected_item);
               break;
            case SelectShortcut:
               title = context.getString(R.string.select_shortcut_title);
               break;
            case SelectFeedbackProduct:
               title = context.getString(R.string.nook_app_feedback_book_problems);
               break;
            case SelectFeedbackSeries:
               title = context.getString(R.string.nook_app_feedback_series_problems);
               break;
            case SelectAssignedShelf:
               title = context.getString(R.string.assign_shelf_title);
               break;
            case SelectShelfContent:
               // Without a SHELF_ID extra the title uses create_new_shelf_title, otherwise
               // mp_title. Both format SHELF_NAME, which is null if that extra is missing.
               String shelfName = intent.getStringExtra("SHELF_NAME");
               if (!intent.hasExtra("SHELF_ID")) {
                  title = context.getString(R.string.create_new_shelf_title, new Object[]{shelfName});
               } else {
                  title = context.getString(R.string.mp_title, new Object[]{shelfName});
               }
               break;
            case ManageStorage:
               // This starting value is kept only for sub-action 3, or for 1 when no SD card path
               // is found. The default branch, though written first, covers 0 and any index
               // outside 1 to 3, and it chooses MOVE_TO_CLOUD. For example, subAction 2 gives
               // MOVE_FROM_SD with the move-from-SD title, while subAction 5 gives MOVE_TO_CLOUD.
               action = "com.lorvoro.library.SELECT_DOWNLOAD_INTERFACE";
               switch(subAction) {
                  default:
                     action = "com.lorvoro.library.MOVE_TO_CLOUD";
                     title = context.getString(R.string.remove_from_device);
                     break;
                  case 1:
                     if (LaunchUtils.hasSdCardPath(context)) {
                        action = "com.lorvoro.library.MOVE_TO_SD";
                        title = context.getString(R.string.move_to_sd_card);
                     } else {
                        title = context.getString(R.string.download_to_storage);
                     }
                     break;
                  case 2:
                     action = "com.lorvoro.library.MOVE_FROM_SD";
                     title = context.getString(R.string.move_from_sd_card);
                     break;
                  case 3:
                     title = context.getString(R.string.download_to_storage);
               }
               break;
            case ManageArchive:
               // Index 1 moves items back to the library; any other index, 0 included, moves them
               // to the archive.
               switch(subAction) {
                  case 1:
                     action = "com.lorvoro.library.MOVE_TO_LIBRARY";
                     title = context.getString(R.string.tab_move_to_library);
                     break;
                  default:
                     action = "com.lorvoro.library.MOVE_TO_ARCHIVE";
                     title = context.getString(R.string.tab_move_to_archive);
               }
               break;
            case ManageProgress:
               // Here index 0 marks items completed and any other index marks them not started,
               // unlike the archive mapping where 1 is the special case.
               switch(subAction) {
                  case 0:
                     action = "com.lorvoro.library.MARK_AS_COMPLETED";
                     title = context.getString(R.string.tab_mark_as_completed);
                     break;
                  default:
                     action = "com.lorvoro.library.MARK_AS_NOT_STARTED";
                     title = context.getString(R.string.tab_mark_as_not_started);
               }
               break;
            default:
               throw new UnsupportedOperationException();
         }

         // Extras are copied before action and title are written, so an incoming extra named
         // "action" or "manage_content_title" is overwritten. createManageHandler then reads the
         // rewritten action.
         if (intent.getExtras() != null) {
            params.putAll(intent.getExtras());
         }

         params.putString("action", action);
         params.putString("manage_content_title", title);
         return params;
      }
   }

   /**
    * The three Manage values are grouped actions that buildManageBundle resolves to Select values
    * by sub-action. getActionTypeFromIntent can still return them, but createManageHandler builds
    * no handler for them.
    */
   public static enum ActionType {
      SelectProfileContent,
      SelectHideRecent,
      SelectShortcut,
      SelectFeedbackProduct,
      SelectFeedbackSeries,
      SelectAssignedShelf,
      SelectShelfContent,
      SelectRemoveProduct,
      SelectMoveToSDProduct,
      SelectMoveFromSDProduct,
      ManageStorage,
      ManageArchive,
      SelectArchiveProduct,
      SelectUnarchiveProduct,
      ManageProgress,
      SelectMarkAsCompleted,
      SelectMarkAsNotStarted,
      SelectDownloadInterface;
   }
}

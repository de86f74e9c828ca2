/*
 * Provides the base app widget provider for the flipper widget, building RemoteViews and pushing
 * them to AppWidgetManager. Update broadcasts reach onUpdate, which posts pushWidgetViews to a
 * static single-thread executor and holds the broadcast with goAsync until it ends. Other
 * broadcasts run handleWidgetIntent, which starts the widget service once, resolves a WidgetAction
 * and runs it with this provider as the view builder. The instance field hasItems is set by
 * handleWidgetIntent and read by buildRemoteViews, which picks one of three subclass layouts from
 * that flag and the device's provisioning and sync state.
 */
package com.lorvoro.home.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.lorvoro.app.lib.R;

    public abstract class FlipperWidgetProvider extends AppWidgetProvider implements IRemoteViewBuilder {
        /**
         * Static, so update work from every provider instance runs one task at a time, in the
         * order it was submitted.
         */
        private static final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * An instance field: it only stops repeated service starts through the same provider
         * object.
         */
        private boolean started = false;

        private void startServiceOnce(Context context) {
            if (!started) {
                // The flag is set even when startWidgetService logs a failure, so this instance
                // never retries the start.
                startWidgetService(context);
                started = true;
            }
        }

        private void updateWidgets(Context context, int[] appWidgetIds) {
            pushWidgetViews(context, appWidgetIds);
        }

        /**
         * Null means the last handled intent carried no has-items extra, so buildRemoteViews falls
         * back to shouldShowItems.
         */
        Boolean hasItems = null;
        private void handleWidgetIntent(Context context, Intent intent) {
            // Called first so standard widget broadcasts reach the AppWidgetProvider callbacks
            // before any WidgetAction runs.
            super.onReceive(context, intent);
            Log.d("DPI", context.getResources().getDisplayMetrics().density + "");

            startServiceOnce(context);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            try {
                // If reading the extra throws, the id stays INVALID_APPWIDGET_ID and the action
                // still runs with that id.
                appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            } catch (Exception e) {
                com.bn.nook.cloud.iface.Log.e("FlipperWidgetProvider", "getIntExtra failed: " + e.getMessage());
            }
            // The intent handed to the action names the concrete provider class that received it.
            intent.putExtra("extra_provider_name", this.getClass().getName());
            WidgetAction action;
            // A serialized action in the extras wins over the action string. For example, the
            // library button sends action ENTRY with GO_TO_LIBRARY in the extra, so GO_TO_LIBRARY
            // runs.
            if (intent.getSerializableExtra("extra_widget_action") != null) {
                action = (WidgetAction)intent.getSerializableExtra("extra_widget_action");
            } else {
                action = WidgetAction.getAction(intent.getAction());
            }
            // Reset on every intent so a value from an earlier intent is not reused.
            hasItems = null;
            // hasExtra tells an absent flag apart from an explicit false, since getBooleanExtra
            // alone cannot.
            if (intent.hasExtra("extra_widget_has_items")) {
                hasItems = intent.getBooleanExtra("extra_widget_has_items", false);
            }
            // No action runs when none could be resolved from the intent.
            if (action != null) {
                action.action(appWidgetManager, appWidgetId, this, intent);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Update broadcasts go straight to AppWidgetProvider, which calls onUpdate; that work
            // is posted to the executor, and onUpdate holds the broadcast with goAsync until it ends.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                super.onReceive(context, intent);
                return;
            }
            // goAsync keeps the broadcast open while handleWidgetIntent runs, and the finally
            // block closes it even if handling throws.
            BroadcastReceiver.PendingResult pendingResult = goAsync();
            try {
                int appWidgetId = intent.getIntExtra("appWidgetId",
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                handleWidgetIntent(context, intent);
            } finally {
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        }

        /**
         * Sets the collection's click template. Each item's fill-in intent is merged into this
         * CLICK_BOOK broadcast to the same provider class.
         */
        private void setItemClickTemplate(Context context, int appWidgetId, RemoteViews views, Intent intent) {
            Intent itemClickIntent = new Intent(context, this.getClass());
            itemClickIntent.setAction("com.lorvoro.home.widget.activeshelf.CLICK_BOOK");
            itemClickIntent.putExtra("appWidgetId", appWidgetId);
            itemClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The intent's own URI is stored as its data, so templates for different widget ids do
            // not compare equal even though all use request code 0.
            itemClickIntent.setData(Uri.parse(itemClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent itemClickPendingIntent = PendingIntent.getBroadcast(context, 0, itemClickIntent, ActivityHelper.getPendingIntentFlags(true));
            views.setPendingIntentTemplate(R.id.flipper, itemClickPendingIntent);
        }

        /**
         * Builds a library button that broadcasts to this provider. The GO_TO_LIBRARY extra makes
         * handleWidgetIntent run that action rather than look up the ENTRY action string.
         */
        private void setLibraryButton(Context context, int appWidgetId, RemoteViews views) {
            Intent intent = new Intent(context, getClass());
            intent.setAction("com.lorvoro.home.widget.activeshelf.ENTRY");
            intent.putExtra("appWidgetId", appWidgetId);
            intent.putExtra("com.lorvoro.home.widget.activeshelf.entry", "entry_library");
            intent.putExtra("extra_widget_action",WidgetAction.GO_TO_LIBRARY);
            // The request code matches the nav buttons', but the ENTRY action string keeps this
            // PendingIntent distinct from theirs.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, ActivityHelper.getPendingIntentFlags());
            views.setOnClickPendingIntent(R.id.go_to_library, pendingIntent);
            views.setContentDescription(R.id.go_to_library, context.getResources().getString(R.string.accessibility_go_to_library));
        }

        /**
         * Both buttons use the widget id as request code. Their different action strings are what keep the two
         * PendingIntents distinct, because extras take no part in that match.
         */
        private void setNavButtons(Context context, int appWidgetId, RemoteViews views) {
            Intent prevIntent = new Intent(context, this.getClass());
            prevIntent.setAction("action_show_previous");
            prevIntent.putExtra("appWidgetId", appWidgetId);
            prevIntent.putExtra("extra_widget_action",WidgetAction.SHOW_PREVIOUS);
            PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(context, appWidgetId, prevIntent, ActivityHelper.getPendingIntentFlags());
            views.setOnClickPendingIntent(R.id.previous, pendingPrevIntent);
            views.setContentDescription(R.id.previous, context.getResources().getString(R.string.show_previous));

            Intent nextIntent = new Intent(context, this.getClass());
            nextIntent.setAction("action_show_next");
            nextIntent.putExtra("appWidgetId", appWidgetId);
            nextIntent.putExtra("extra_widget_action",WidgetAction.SHOW_NEXT);
            PendingIntent pendingNextIntent = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, ActivityHelper.getPendingIntentFlags());
            views.setOnClickPendingIntent(R.id.next, pendingNextIntent);
            views.setContentDescription(R.id.next, context.getResources().getString(R.string.show_next));
        }

        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            // Started on the broadcast thread before the update work is queued.
            startServiceOnce(context);
            // Holds the update broadcast open until the queued task calls finish.
            final BroadcastReceiver.PendingResult pendingResult = goAsync();
            executor.submit(() -> {
                try {
                    updateWidgets(context, appWidgetIds);
                } finally {
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            });
        }

        /**
         * Any exception from startService is logged and swallowed, so a failed start never stops
         * the widget update or action that follows.
         */
        private void startWidgetService(Context context) {
            try {
                Intent intent = new Intent(context, NookHomeWidgetService.class);
                com.bn.nook.cloud.iface.Log.d("FlipperWidgetProvider", "WidgetService: startService");
                context.startService(intent);
                com.bn.nook.cloud.iface.Log.d("FlipperWidgetProvider", "WidgetService: startService successfully");
            } catch (Exception e) {
                com.bn.nook.cloud.iface.Log.e("FlipperWidgetProvider", "Failed to start service in executor", e);
            }
        }

        /**
         * A null or empty id array does nothing. Each widget is built and pushed on its own, so an
         * exception for one id is logged and the loop moves on to the next.
         */
        private void pushWidgetViews(Context context, int[] appWidgetIds) {
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                return;
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (int appWidgetId: appWidgetIds) {
                try {
                    RemoteViews views = buildRemoteViews(appWidgetId, context);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (Exception e) {
                    com.bn.nook.cloud.iface.Log.e("FlipperWidgetProvider", "Error updating widget views", e);
                }
            }
        }

        @Override
        public RemoteViews buildRemoteViews(int appWidgetId, Context context) {
            // The intent's has-items flag overrides shouldShowItems when present.
            boolean useRemoteAdapter = hasItems != null ? hasItems : shouldShowItems();
            RemoteViews views;
            // Three cases. Provisioned and showing items gives item views with an adapter.
            // Provisioned with initial sync not done gives no-items views. Anything else gives
            // empty views. For example, provisioned, hasItems false and sync complete falls
            // through to createEmptyViews, and an unprovisioned device always does.
            if (AppSettingsUtils.isDeviceProvisioned(context) && useRemoteAdapter) {
                views = createItemViews(context);
                Intent intent = new Intent(context, getAdapterServiceClass());
                intent.putExtra("appWidgetId", appWidgetId);
                // The adapter intent's data is its own URI with the widget id in it, so adapter
                // intents for different widgets do not compare equal.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(R.id.flipper, intent);
                setNavButtons(context, appWidgetId, views);
                setItemClickTemplate(context, appWidgetId, views, intent);
                setLibraryButton(context, appWidgetId, views);
            } else if (AppSettingsUtils.isDeviceProvisioned(context) && !AppSettingsUtils.isInitialSyncCompleted(context)) {
                views = createNoItemsViews(context);
            } else {
                views = createEmptyViews(context);
            }

            return views;
        }

        /**
         * The three layouts buildRemoteViews chooses between. Only createItemViews gets the
         * adapter and button wiring.
         */
        public abstract RemoteViews createEmptyViews(Context context);

        public abstract RemoteViews createNoItemsViews(Context context);

        public abstract RemoteViews createItemViews(Context context);

        /**
         * The RemoteViewsService subclass that feeds R.id.flipper. It is called only when item
         * views are built.
         */
        protected abstract Class getAdapterServiceClass();

        /**
         * The default of false means items show only when an intent's has-items extra says so.
         */
        protected boolean shouldShowItems() {
            return false;
        }

        /**
         * The widget's views from the layout, with the widget's name in R.id.title and, unless
         * messageId is 0, the message in R.id.message.
         */
        protected RemoteViews createViews(Context context, int layoutId, int titleId, int messageId) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            views.setTextViewText(R.id.title, context.getString(titleId));
            if (messageId != 0) {
                views.setTextViewText(R.id.message, context.getString(messageId));
            }
            return views;
        }
    }

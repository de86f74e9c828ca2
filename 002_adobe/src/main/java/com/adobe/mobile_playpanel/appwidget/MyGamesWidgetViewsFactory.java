/*
 * Reloads the list from LocalGameHelper on creation and on each onDataSetChanged, replacing it as
 * a whole, then builds each cell when asked. A cell shows the Game's title and an icon drawn from
 * the installed package. Its fill-in intent carries the package name and the game as a string, and
 * is merged with the collection's pending-intent template on a click.
 */
package com.adobe.mobile_playpanel.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.adobe.core.entity.ApkInfo;
import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.LocalGameHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the cells of the My Games grid: the stored games that are still installed, each with
 * its icon and title. A click fills in the package name for MyGamesWidgetClickHandlerActivity.
 */
class MyGamesWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    /**
     * Starts empty, so getCount is 0 until loadData runs. It is replaced as a whole, never changed
     * in place.
     */
    private List<Game> games = new ArrayList<Game>();

    public MyGamesWidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        loadData();
    }

    @Override
    public void onDataSetChanged() {
        // The widget host calls this off the main thread, so the blocking store and package
        // lookups in loadData can run here.
        loadData();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.my_games_widget_item);
        Game game = games.get(position);
        // getGame() is non-null here because loadData keeps only games that have one.
        String packageName = game.getGame().getPackageName();
        cell.setTextViewText(R.id.my_games_widget_item_title, game.getGame().getTitle());
        Bitmap icon = loadIcon(packageName);
        // If the package cannot be found, the cell keeps the layout's default image.
        if (icon != null) {
            cell.setImageViewBitmap(R.id.my_games_widget_item_icon, icon);
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(MyGamesWidgetService.PACKAGE_NAME, packageName);
        fillIn.putExtra(MyGamesWidgetService.GAME_OBJECT, game.toString());
        // Only the icon carries the click, not the title.
        cell.setOnClickFillInIntent(R.id.my_games_widget_item_icon, fillIn);
        return cell;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after a reload a cell is identified only by where it sits.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void loadData() {
        LocalGameHelper localGameHelper = LocalGameHelper.getInstance(context);
        List<Game> installed = new ArrayList<Game>();
        List<ApkInfo> stored = localGameHelper.getLocalGames();
        if (stored != null) {
            for (ApkInfo apk : stored) {
                Game game = localGameHelper.getLocalGameObject(apk.getPackageName());
                // contains relies on Game.equals to drop repeats. For example, a store holding A
                // (installed), B (uninstalled) and A again yields [A].
                if (game != null && game.getGame() != null && !installed.contains(game)
                        && GameStatuUti.checkAppInstalled(context, apk.getPackageName())) {
                    installed.add(game);
                }
            }
        }
        // The new list is built first and assigned at the end, so getCount and getViewAt see
        // either the old list or the complete new one.
        games = installed;
    }

    private Bitmap loadIcon(String packageName) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a natural
            // size, and createBitmap rejects sizes of 0 or less. The clamp turns -1 into a 1×1
            // bitmap.
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

/*
 * Supplies the rows of the featured games list. loadData reads the list from StoredFeaturedGames
 * on creation and on each data change; when it is empty and the one-time preference is not yet
 * set, it broadcasts UPDATE_LIST to the provider, which notifies a data change and so calls
 * loadData again. getViewAt builds one row with icon, title, five rating stars and two fill-in
 * intents: an install click on the button and a details click on the icon.
 */
package com.adobe.mobile_playpanel.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.StoredFeaturedGames;

import java.util.List;

class FeaturedGamesWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory  {
  private Context context=null;
  /**
   * Null until loadData runs; getCount treats null as empty.
   */
  private List<FeaturedGamesInfo> gameList=null;
  
  public FeaturedGamesWidgetViewsFactory(Context ctxt,
                                Intent intent) {
    this.context=ctxt;
  }
 
  @Override
  public void onCreate() {
    loadData();      
  }
 
  @Override
  public void onDestroy() {
    // no-op
  }
 
  @Override
  public int getCount() {
    return (gameList == null) ? 0 : gameList.size();
  }
 
  @Override
  public RemoteViews getViewAt(int position) {
    RemoteViews rowViews =
      new RemoteViews(context.getPackageName(), R.layout.featured_games_widget_item);
    
    
    try {
        // A null list or a position out of range throws here; the catch below then returns the row
        // with only its layout defaults.
        FeaturedGamesInfo gameInfo = gameList.get(position);
 
        // Games with no decoded image show the placeholder drawable.
        Bitmap gameBitmap = gameInfo.getGameImageAsBitmap();
        if (gameBitmap != null) {
            rowViews.setImageViewBitmap(R.id.featuredgameIcon, gameBitmap);
        } else {
            rowViews.setImageViewResource(R.id.featuredgameIcon,
                    R.drawable.unloaded_screenshot);
        }

        rowViews.setTextViewText(R.id.featuredGameTitle, gameInfo.getGame().getGame().getTitle());

        // Clear previous state
        rowViews.setImageViewResource(R.id.rating_image_1,
                R.drawable.rating_star_empty_widget);
        rowViews.setImageViewResource(R.id.rating_image_2,
                R.drawable.rating_star_empty_widget);
        rowViews.setImageViewResource(R.id.rating_image_3,
                R.drawable.rating_star_empty_widget);
        rowViews.setImageViewResource(R.id.rating_image_4,
                R.drawable.rating_star_empty_widget);
        rowViews.setImageViewResource(R.id.rating_image_5,
                R.drawable.rating_star_empty_widget);

        double fullrating = gameInfo.getGame().getGame()
                .getAverageRating();
        // The cast truncates, so 3.5 gives rating 3 with a fraction: three full stars and a half
        // star in slot 4; 4.0 gives four full stars and no half.
        int rating = (int) fullrating;
        boolean isFractionRating = fullrating > rating;


        // Ratings under 1 match no case and keep five empty stars, e.g. 0.7; for 5 the fraction is
        // ignored since there is no sixth star.
        switch (rating) {
        case 1:
            rowViews.setImageViewResource(R.id.rating_image_1,
                    R.drawable.rating_star_full_widget);
            if (isFractionRating) {
                rowViews.setImageViewResource(R.id.rating_image_2,
                        R.drawable.rating_star_half_widget);
            }
            break;
        case 2:
            rowViews.setImageViewResource(R.id.rating_image_1,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_2,
                    R.drawable.rating_star_full_widget);
            if (isFractionRating) {
                rowViews.setImageViewResource(R.id.rating_image_3,
                        R.drawable.rating_star_half_widget);
            }
            break;

        case 3:
            rowViews.setImageViewResource(R.id.rating_image_1,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_2,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_3,
                    R.drawable.rating_star_full_widget);
            if (isFractionRating) {
                rowViews.setImageViewResource(R.id.rating_image_4,
                        R.drawable.rating_star_half_widget);
            }
            break;

        case 4:
            rowViews.setImageViewResource(R.id.rating_image_1,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_2,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_3,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_4,
                    R.drawable.rating_star_full_widget);
            if (isFractionRating) {
                rowViews.setImageViewResource(R.id.rating_image_5,
                        R.drawable.rating_star_half_widget);
            }
            break;

        case 5:
            rowViews.setImageViewResource(R.id.rating_image_1,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_2,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_3,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_4,
                    R.drawable.rating_star_full_widget);
            rowViews.setImageViewResource(R.id.rating_image_5,
                    R.drawable.rating_star_full_widget);
            break;
        }

        // launch google play store for installation
        Intent installGameIntent = new Intent();
        Bundle extras = new Bundle();
        String packageName = gameInfo.getGame().getGame().getPackageName();
        
        extras.putString(FeaturedGamesWidgetService.PACKAGE_NAME,
                packageName);
        installGameIntent.putExtras(extras);
        // The install button's intent has only the package name, so the handler takes the store
        // branch.
        rowViews.setOnClickFillInIntent(R.id.btn_featured_games_install, installGameIntent);

        // launch the game details
        Intent gameDetailIntent = new Intent();
        Bundle detailExtras = new Bundle();
        detailExtras.putString(FeaturedGamesWidgetService.PACKAGE_NAME,
                packageName);
        detailExtras.putBoolean(FeaturedGamesWidgetClickInstallHandler.LAUNCH_GAME_DETAILS, true);
        gameDetailIntent.putExtras(detailExtras);
        // The icon's intent adds LAUNCH_GAME_DETAILS true, so the handler opens the details
        // screen.
        rowViews.setOnClickFillInIntent(R.id.featuredgameIcon, gameDetailIntent);

    } catch (Exception e) {
    }

    return(rowViews);
  }
  
  @Override
  public RemoteViews getLoadingView() {
    // Returning null makes the widget use its default loading view.
    return(null);
  }

  @Override
  public int getViewTypeCount() {
    return(1);
  }
 
  @Override
  public long getItemId(int position) {
    // Ids are list positions, reported as stable.
    return(position);
  }
 
  @Override
  public boolean hasStableIds() {
    return(true);
  }
 
  @Override
  public void onDataSetChanged() {
    // Called after the provider's notifyAppWidgetViewDataChanged.
    loadData();      
  }
  
  
  /**
   * Returns the stored value before setting it to true: the first call gives false and stores
   * true, later calls give true.
   */
  private boolean isFeaturedGamesWidgetInitialized() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        
        boolean isFeaturedGamesWidgetInitialized = prefs.getBoolean("featuredWidgetInitialized", false);
        
        // if the value doesn't exist, set it to true
        if (!isFeaturedGamesWidgetInitialized) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("featuredWidgetInitialized", true);
            editor.commit();
        }
        // return the value read from shared preference before it was set to true
        return isFeaturedGamesWidgetInitialized;
    }

  private void loadData() {
    StoredFeaturedGames featuredGameHelper = StoredFeaturedGames.getInstance(context);
    
    gameList = featuredGameHelper.getFeaturedGames();
    
    // if we don't have anything and widget hasn't loaded yet then trigger a request
    if ((gameList == null || gameList.size() == 0)
            // check to make sure the widget has not been initialized before
            && !isFeaturedGamesWidgetInitialized()) {
        // ask the widget provider to refresh the list
        Intent updateListIntent =
                new Intent(context, FeaturedGamesWidgetProvider.class);
        updateListIntent.setAction(BaseAppWidgetProvider.UPDATE_LIST);
        // The provider answers with a data change that calls loadData again; by then the
        // preference is true, so the broadcast is not sent twice.
        context.sendBroadcast(updateListIntent);
    }
    
  }
}

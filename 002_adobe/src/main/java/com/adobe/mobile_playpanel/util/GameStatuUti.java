/*
 * Helpers for showing and launching a game. One fills a rating widget from a feed item's rating
 * count and average. Another checks whether a package is present on the device, and a third starts
 * an installed package through its launch intent. Only getRate needs the lazily created instance;
 * the other two are static.
 */
package com.adobe.mobile_playpanel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.adobe.core.entity.GameFeedItem;
import com.adobe.mobile_playpanel.widget.ReviewsWithRate;

public class GameStatuUti {
	static GameStatuUti gameStatuUti;
	public static GameStatuUti getInstance() {
		if (gameStatuUti == null) {
			gameStatuUti = new GameStatuUti();
		}
		return gameStatuUti;
	}

	public  void getRate(ReviewsWithRate rateView,GameFeedItem gameItem) {
		try {
			// The rating count arrives as a string and is parsed here. If parsing or the call
			// throws, for a null or non-numeric count, the view shows zero ratings with a 0.0
			// average.
			rateView.setText(Integer.parseInt(gameItem.getNumRatings()),gameItem.getAverageRating());
		} catch (Exception e) {
			rateView.setText(0,(float)0.0);
		}
	 
	}

	/**
	 * To determine whether the application has been installed
	 * set packageName of application
     * @return turn install or not
     */
	public static boolean checkAppInstalled(Context context,String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			PackageManager pm = context.getPackageManager();
			// getApplicationInfo throws NameNotFoundException for an unknown package. The
			// GET_UNINSTALLED_PACKAGES flag also matches apps that were uninstalled but kept their
			// data.
			pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	
	/**
	 * To start up the game if have installed
	 * 
	 * @param packageName
	 * @return turn open game or not
	 */
	public static boolean openInstalledGame(Context context,String packageName) {
        boolean result = false;
            // Unlike checkAppInstalled, this method does no install check first. Any failure while
            // resolving or starting the launch intent is logged and reported as false.
            try {
                PackageManager manager = context.getPackageManager();
                Intent launchIntent = new Intent();
                launchIntent = manager.getLaunchIntentForPackage(packageName);
				context.startActivity(launchIntent);
                result = true;
            } catch (Exception e) {
            	PanelLog.e("GameStatuUti", "Error in open game");
                result = false;
            }
		return result;
	}

}

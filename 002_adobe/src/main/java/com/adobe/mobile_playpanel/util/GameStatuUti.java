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

	public  void getRate(ReviewsWithRate rateView,GameFeedItem gfi) {
		try {
			rateView.setText(Integer.parseInt(gfi.getNumRatings()),gfi.getAverageRating());
		} catch (Exception e) {
			rateView.setText(0,(float)0.0);
		}
	 
	}

	/**
	 * To determine whether the application has been installed
	 * set packageName of application
     * @return turn install or not
     */
	public static boolean checkAppInstalled(Context mContext,String strPackageName) {
		if (strPackageName == null || "".equals(strPackageName))
			return false;
		try {
			PackageManager pm = mContext.getPackageManager();
			pm.getApplicationInfo(strPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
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
	public static boolean openInstalledGame(Context mContext,String packageName) {
        boolean result = false;
            try {
                PackageManager manager = mContext.getPackageManager();
                Intent options = new Intent();
                options = manager.getLaunchIntentForPackage(packageName);
				mContext.startActivity(options);
                result = true;
            } catch (Exception e) {
            	PanelLog.e("GameStatuUti", "Error in open game");
                result = false;
            }
		return result;
	}

}

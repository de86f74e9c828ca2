package com.adobe.mobile_playpanel.imp;

import com.adobe.core.entity.ApkInfo;
import com.adobe.core.model.Game;

import java.util.List;

/**
 * Local apks and games, mostly keyed by package name. getUncheckedApkList marks what it returns as
 * checked, while getUncheckedApks does not, so calling getUncheckedApkList twice can return fewer
 * items.
 */
public interface DatabaseInterface {
	/**
	 * Check if an application is already in the database
	 * @param packageName the package name of the apk
	 * @return true if it is already in database
	 */
	public boolean isApkSaved(String packageName);
	
	/**
	 * Pairs with getLocalGameObjectById for lookups that start from a package name.
	 */
	public String getGameIdByPackname(String packageName);
	
	/**
	 * Save an ApkInfo to database as a game
	 * @param apkInfo the apk structure
	 */
	public void saveGame(ApkInfo apkInfo);
	
	/**
	 * Save an apk to database as a game
	 * @param packageName the package name of the apk
	 */
	public void saveGame(String packageName);
	
	public Game getLocalGameObjectById(String gameId);
	   
	public Game getLocalGameObject(String packageName);
	
	/**
	 * Remove an apk by its packagename
	 * @param packageName the package name
	 * @return true if removed
	 */
	public boolean removeAppByPackageName(String packageName);

	
	/**
	 * Same check as the ApkInfo overload, by package name.
	 */
	public boolean judgeGame(String packageName);
	
	
	public boolean judgeGame(ApkInfo apkInfo);
	
	/**
	 * return a list of local games
	 * @return list of apks
	 */
	public List<ApkInfo> getLocalGames();
	
	
	
	/**
	 * Returns Game objects, unlike getLocalGames, which returns ApkInfo.
	 */
	public List<Game> getLocalCachedGame();
	
	/**
	 * return a list that cloud games are not in a table
	 * @return list of uncheckedgames which are not received from the cloud
	 */
	public List<ApkInfo> getUncheckedApks();
	
	/**
	 * return a list of uncheckedgames and mark them as checked
	 * @return list of uncheckedgames
	 */
	public List<ApkInfo> getUncheckedApkList();
	
	
	/**
	 * update a game from cloud
	 * @param apkInfo the apk info
	 */
	
	public boolean UpdateApkInfo(ApkInfo apkInfo);
	
	/**
	 * Check if an application is in the local database
	 * @param packageName the package name of the apk
	 * @return true it has been already in database
	 */
	public boolean isApkChecked(String packageName);
	
	/**
	 * Show all table contents
	 */
	public void showAllDatabase();
}

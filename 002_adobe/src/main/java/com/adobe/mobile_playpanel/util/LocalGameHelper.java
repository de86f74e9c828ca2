/*
 * Acts as a single shared facade over the SQLhelper singleton, typed as DatabaseInterface. Almost
 * every method forwards unchanged to the helper stored at construction. The constructor opens the
 * database once and ignores any failure. The class adds array versions of saveGame and
 * removeAppByPackageName, a getLocalGames that returns null on error, and closeDatabase.
 */
package com.adobe.mobile_playpanel.util;

import android.content.Context;

import com.adobe.core.entity.ApkInfo;
import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.imp.DatabaseInterface;

import java.util.List;

public class LocalGameHelper implements DatabaseInterface{
   /**
    * Created on the first getInstance call with that caller's context; later calls ignore their
    * context.
    */
   static LocalGameHelper localGameHelper;
   DatabaseInterface databaseInterface;
   public static LocalGameHelper getInstance(Context context) {
	   if(localGameHelper ==null){
		   localGameHelper = new LocalGameHelper(context);
	   }
		return localGameHelper;
	}
   private LocalGameHelper(Context context) { 
	   SQLhelper sqLhelper = SQLhelper.getInstance(context);
	   try {
		   // A failure to open is swallowed. The helper is still stored, and later calls reach it
		   // in whatever state it is in.
		   sqLhelper.openDatabase();
	   } catch (Exception e) {
	   }
	   // Stored as the interface type; closeDatabase casts it back to SQLhelper to close it.
	   databaseInterface = sqLhelper;
   }
   
   	@Override
	public boolean judgeGame(String packageName) {

		return databaseInterface.judgeGame(packageName);
	}
	@Override
	public boolean judgeGame(ApkInfo info) {

		return databaseInterface.judgeGame(info);

	}

	@Override
	public void saveGame(String packageName) {

		databaseInterface.saveGame(packageName);

	}
	/**
	 * Each non-null element is saved in array order through the single-item overload, and null
	 * elements are skipped.
	 */
	public void saveGame(ApkInfo[] apkInfos) {
		for(ApkInfo info:apkInfos){
			if (info != null) {
				databaseInterface.saveGame(info);
			}
		}	

	}
	@Override
	public void saveGame(ApkInfo apkInfo) {
		databaseInterface.saveGame(apkInfo);
		
	}
	
	@Override
	public void showAllDatabase() {

		databaseInterface.showAllDatabase();
	}

	@Override
	public List<ApkInfo> getUncheckedApks() {
	
		return databaseInterface.getUncheckedApks();
	}

	@Override
	public boolean UpdateApkInfo(ApkInfo info) {

		return databaseInterface.UpdateApkInfo(info);
	}

	@Override
	public String getGameIdByPackname(String packageName) {

		return databaseInterface.getGameIdByPackname(packageName);
	}

	@Override
	public boolean isApkChecked(String packageName) {
		
		return databaseInterface.isApkChecked(packageName);
	}

	@Override
	public Game getLocalGameObject(String packageName) {
	
		return databaseInterface.getLocalGameObject(packageName);
	}
	@Override
	public Game getLocalGameObjectById(String gameId) {
	
		return databaseInterface.getLocalGameObjectById(gameId);
	}

	@Override
	public List<Game> getLocalCachedGame() {
	
		return databaseInterface.getLocalCachedGame();
	}

	@Override
	public List<ApkInfo> getUncheckedApkList() {
		
		return databaseInterface.getUncheckedApkList();
	}

	@Override
	public List<ApkInfo> getLocalGames() {
		// Returns null, not an empty list, when the lookup throws, so callers must handle null.
		List<ApkInfo> localgames = null;
		try {
			localgames = databaseInterface.getLocalGames();
		} catch (Exception e) {
		}
		
		return localgames;
	}

	@Override
	public boolean isApkSaved(String packageName) {
		
		return databaseInterface.isApkSaved(packageName);
	}
	/**
	 * A null array and null elements are skipped. Each other element is removed by its package
	 * name, and the per-item boolean results are discarded.
	 */
	public void removeAppByPackageName(ApkInfo[] installApks) {
		if(installApks!=null){
			for(ApkInfo info:installApks){
				if(info!=null){
					removeAppByPackageName(info.getPackageName());
				}
			}
		}
		
	}
	@Override
	public boolean removeAppByPackageName(String packageName) {
	
		return databaseInterface.removeAppByPackageName(packageName);
	}
	/**
	 * Closing goes through the concrete SQLhelper and swallows exceptions. This class never
	 * reopens the database afterwards, because the constructor is the only place that opens it.
	 */
	public void closeDatabase(){
		try {
			SQLhelper sqLhelper =(SQLhelper) databaseInterface;
			sqLhelper.closeDatabase();
		} catch (Exception e) {
		}
		
	}
	
	

}

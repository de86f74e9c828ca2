package com.adobe.mobile_playpanel.util;

import android.content.Context;

import com.adobe.core.entity.ApkInfo;
import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.imp.DatabaseInterface;

import java.util.List;

public class LocalGameHelper implements DatabaseInterface{
   static LocalGameHelper localGameHelper;
   DatabaseInterface databaseInterface;
   public static LocalGameHelper getInstance(Context mContext) {
	   if(localGameHelper ==null){
		   localGameHelper = new LocalGameHelper(mContext);
	   }
		return localGameHelper;
	}
   private LocalGameHelper(Context mcontext) { 
	   SQLhelper sqLhelper = SQLhelper.getInstance(mcontext);
	   try {
		   sqLhelper.openDatabase();
	   } catch (Exception e) {
	   }
	   databaseInterface = sqLhelper;
   }
   
   	@Override
	public boolean judgeGame(String pack) {

		return databaseInterface.judgeGame(pack);
	}
	@Override
	public boolean judgeGame(ApkInfo info) {

		return databaseInterface.judgeGame(info);

	}

	@Override
	public void saveGame(String packag) {

		databaseInterface.saveGame(packag);

	}
	public void saveGame(ApkInfo[] apkinfo) {
		for(ApkInfo info:apkinfo){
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
	public String getGameIdByPackname(String packagename) {

		return databaseInterface.getGameIdByPackname(packagename);
	}

	@Override
	public boolean isApkChecked(String packagename) {
		
		return databaseInterface.isApkChecked(packagename);
	}

	@Override
	public Game getLocalGameObject(String pakname) {
	
		return databaseInterface.getLocalGameObject(pakname);
	}
	@Override
	public Game getLocalGameObjectById(String game_id) {
	
		return databaseInterface.getLocalGameObjectById(game_id);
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
		List<ApkInfo> localgames = null;
		try {
			localgames = databaseInterface.getLocalGames();
		} catch (Exception e) {
		}
		
		return localgames;
	}

	@Override
	public boolean isApkSaved(String packagename) {
		
		return databaseInterface.isApkSaved(packagename);
	}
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
	public boolean removeAppByPackageName(String packagename) {
	
		return databaseInterface.removeAppByPackageName(packagename);
	}
	public void closeDatabase(){
		try {
			SQLhelper sqLhelper =(SQLhelper) databaseInterface;
			sqLhelper.closeDatabase();
		} catch (Exception e) {
		}
		
	}
	
	

}

/*
 * Holds one package for listing: its package name, display details, a checked flag, a game flag,
 * an optional Game with its id, and a play counter. Every constructor derives the numeric id from
 * the package name, and compareTo orders entries by package name alone, so two entries with the
 * same name compare as equal whatever their other fields hold.
 */
package com.adobe.core.entity;

import android.graphics.drawable.Drawable;

import com.adobe.core.model.Game;

public class ApkInfo implements Comparable<ApkInfo> {
    /**
     * Set only by setApkId, from packageName.hashCode(); different package names can produce the
     * same value, since string hashes can collide.
     */
    private int apkId;
    private String packageName = "";
    private String appName = "";
    private String versionName = "";
    private int versionCode = 0;
    private Drawable appIcon = null;
    private boolean isGame = false;
    private boolean isChecked = false;
    private Game game;
    private String gameId = "";
    private long gamePlayedCount = 0;

    public ApkInfo(String packageName) {
        this.packageName = packageName;
        setApkId();
    }
    /**
     * Builds a checked game entry; game and game.getGame() must both be non-null, because the
     * package name and gameId are both read from the latter.
     */
    public ApkInfo(Game game) {
        this.setGame(game);
        packageName = game.getGame().getPackageName();
        // Must come after the packageName assignment, or the id would be hashed from the field's
        // default instead of the game's package.
        setApkId();
        setChecked(true);
        setGame(true);
        gameId = game.getGame().getId();
    }
    public ApkInfo(String packageName, boolean isChecked, boolean isGame) {
        this.packageName = packageName;
        setApkId();
        setChecked(isChecked);
        setGame(isGame);
    }
    public String getPackageName() {
        return packageName;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public int getApkId(){
        return apkId;
    }

    /**
     * Throws NullPointerException when packageName is null, so each constructor fails on a null
     * name.
     */
    private void setApkId(){
        apkId = packageName.hashCode();
    }
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public boolean isGame() {
        return isGame;
    }

    public void setGame(boolean isGame) {
        this.isGame = isGame;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public long getGamePlayedCount() {
        return gamePlayedCount;
    }

    public void setGamePlayedCount(long gamePlayedCount) {
        this.gamePlayedCount = gamePlayedCount;
    }

    public void incrementGamePlayedCount() {
        this.gamePlayedCount = this.gamePlayedCount + 1 ;
    }

    @Override
    public int compareTo(ApkInfo another) {
        int result = packageName.compareTo(another.getPackageName());
        return result;
    }
}

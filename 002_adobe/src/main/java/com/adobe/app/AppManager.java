/*
 * Acts as the Android application object and a process-wide static store. onCreate records the
 * instance and the default shared preferences, and many static methods read them, so those methods
 * need onCreate to have run first. It derives and stores device and client identifiers, and it
 * keeps the login session with its token encrypted to a private file. It also holds user and
 * setting values backed by preferences. Server game lists pass through setGameList, setLiveFeeds
 * and setTrendingGame, which index each Game by id in gameHash and by package name in
 * packageNameHash, so lookups elsewhere return the same shared objects.
 */
package com.adobe.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;

import com.adobe.mobile_playpanel.R;
import com.adobe.core.entity.ApkInfo;
import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.entity.LiveFeedItem;
import com.adobe.core.entity.UserItem;
import com.adobe.core.entity.UserSettingItem;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.GamesService;
import com.adobe.core.webapis.Utils;
import com.adobe.mobile.Config;
import com.adobe.mobile_playpanel.NewSettingFragment;
import com.adobe.mobile_playpanel.util.ApkUti;
import com.adobe.mobile_playpanel.util.CodecHelper;
import com.adobe.mobile_playpanel.util.ComparatorFeaturedGame;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.LocalGameHelper;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.StoredFeaturedGames;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Bus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class AppManager extends android.support.multidex.MultiDexApplication {

    /**
     * shuffleGamesList adds this to each Adobe featured rank, so those ranks start at 51 (50 + 1).
     */
    public static final int MAX_PARTNER_ADS_COUNT = 50;
    private static final String TAG = "AppManager";
    public static final String PROPERTY_CLIENT_ID = "clientid";
    private static final String PROPERTY_CLIENT_TOKEN = "clientToken";
    private static final String PROPERTY_RANDOM_DEVICE_ID = "RandomDeviceIdentifier";
    private static final int RANDOM_STR_LENGTH = 16;
    public static final String ENABLE_MY_GAMES = "EnableMyGames";
    public static final String SHOW_ALL_TABS = "ShowAllTabs";
    private static String clientID;
    private static StoredFeaturedGames featuredGamesHelper;
    private static AppManager instance;
    private static String clientToken;
    private static LocalGameHelper localGameHelper;
    private static EnvEnum DefaultEnv = EnvEnum.Production;
    private static Session sessionInstance;
    /**
     * Null until onCreate assigns the default shared preferences, so the static methods that read
     * it cannot work before then.
     */
    private static SharedPreferences preferences = null;
    private static UserItem user;
    private static UserSettingItem userSettingItem;
    public static Bus sBus;
    private static ArrayList<String> installedGame = new ArrayList<>();
    private Gson gson;
    /**
     * Games keyed by feed item id; setLiveFeeds and setTrendingGame reuse an entry found here
     * instead of creating a second Game for the same id.
     */
    private static HashMap<String, Game> gameHash = new HashMap<>();
    /**
     * Games keyed by package name; setGameList and the feed setters overwrite entries, while
     * setGameByPackageName(String, Game) replaces an existing one only to carry its ad client
     * forward.
     */
    private static HashMap<String, Game> packageNameHash = new HashMap<>();
    private List<LiveFeedItem> acLists;
    private List<Game> trendingGamesList;
    private List<Game> featuredGameList;
    private List<Game> mPartnerAds;
    private List<Game> mAdobeFeaturedGames;
    public static boolean sIsTablet;
    /**
     * An empty string means the ID has not been read yet; getAndroidId reloads it from
     * Settings.Secure while it stays empty.
     */
    private static String androidId = "";
    /**
     * Null means not yet computed; doesDeviceHaveExcessiveApps then fixes it to true or false for
     * the life of the process.
     */
    private static Boolean hasExcessiveApps = null;



    /**
     * Joins many Build fields with the Android ID and client ID, hashes the UTF-8 bytes with
     * SHA-256 and formats the 32 key bytes as 64 uppercase hex digits. The same device and client
     * ID give the same result, which setSession passes to CodecHelper.encrypt. Any exception falls
     * back to returning the client ID itself.
     */
    public static String getCryptKey() {
        StringBuffer buf = new StringBuffer();
        buf.append(Build.BOARD);
        buf.append(Build.BRAND);
        buf.append(Build.CPU_ABI);
        buf.append(Build.DEVICE);
        buf.append(Build.DISPLAY);
        buf.append(Build.HOST);
        buf.append(Build.ID);
        buf.append(Build.MANUFACTURER);
        buf.append(Build.MODEL);
        buf.append(Build.PRODUCT);
        buf.append(Build.TAGS);
        buf.append(Build.TYPE);
        buf.append(Build.USER);
        buf.append(AppManager.getAndroidId());
        buf.append(getClientID());
        byte[] key;
        byte[] digest;
        SecretKeySpec secrectKeySpec;
        StringBuffer sb = new StringBuffer();
        try {
            key = buf.toString().getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            digest = sha.digest(key);
            secrectKeySpec = new SecretKeySpec(digest, "AES");
            // %02X keeps a leading zero, so byte 0x0A becomes "0A" and each byte adds exactly two
            // characters.
            for (byte b : secrectKeySpec.getEncoded()) {
                sb.append(String.format("%02X", b));
            }
        } catch (Exception e) {
            PanelLog.printStackTrace(e);
            return getClientID();
        }
        return sb.toString();
    }

    /**
     * Returns the cached ID, else the one stored under PROPERTY_CLIENT_ID, else creates one. A new
     * ID is the 32 hex characters of a random UUID without dashes, followed by the 40 hex
     * characters of its SHA-1 digest, 72 in all, and is saved with a synchronous commit. If
     * preferences is not set yet, the resulting exception is caught and null is returned.
     */
    public static String getClientID() {
        if (clientID != null) {
            return clientID;
        }
        try {
            MessageDigest md = null;

            if (preferences.contains(PROPERTY_CLIENT_ID)) {
                clientID = preferences.getString(PROPERTY_CLIENT_ID, "");
            }
            else {
                String uuid = UUID.randomUUID().toString().replace("-", "");
                md = MessageDigest.getInstance("SHA-1");
                byte[] shabis = uuid.getBytes();
                shabis = md.digest(shabis);
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < shabis.length; i++) {
                    // OR-ing 0x100 forces three hex digits and substring(1, 3) keeps the last two,
                    // so byte 0x0A gives "10a" and then "0a", keeping the leading zero.
                    sb.append(Integer.toHexString((shabis[i] & 0xff) | 0x100).substring(1, 3));
                }
                clientID = uuid + sb.toString();
                //Save
                preferences.edit().putString(PROPERTY_CLIENT_ID, clientID).commit();
            }
        } catch (Exception e) {
            PanelLog.printStackTrace(e);
            // Leaving the field null makes the next call try again instead of caching a failure.
            clientID = null;
        }
        return clientID;
    }

    /**
     * Returns the Google advertising ID, or null when Play Services is missing or failing, the
     * call is rejected, or the user has limited ad tracking. getAdvertisingIdInfo blocks and
     * refuses the main thread, which shows up here as the caught IllegalStateException, so callers
     * need a background thread.
     */
    public String getAndroidAdId() {
        String adId = null;
        AdvertisingIdClient.Info info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(this.getApplicationContext());
        } catch (IOException e) {
            PanelLog.e(TAG, e.toString());
        } catch (GooglePlayServicesNotAvailableException e) {
            PanelLog.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            PanelLog.e(TAG, e.toString());
        } catch (GooglePlayServicesRepairableException e) {
            PanelLog.e(TAG, e.toString());
        }
        if (info != null && !info.isLimitAdTrackingEnabled()) {
            adId = info.getId();
        }
        return adId;
    }

    /**
     * Returns the 16-character alphanumeric value saved under PROPERTY_RANDOM_DEVICE_ID. On first
     * use it builds one from a 62-character alphabet, using a Random seeded with the Android ID
     * hash plus the current time, and saves it with apply. Later calls return the stored value.
     */
    public String generateRandomString() {
        String randomString = preferences.getString(PROPERTY_RANDOM_DEVICE_ID, null);
        if (randomString == null || randomString.isEmpty()) {
            StringBuffer randStr = new StringBuffer();
            char tempChar;
            String allowedValues = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
            int valuesLen = allowedValues.length();
            int randIndex;
            Date time = new Date();
            Random randomGen = new Random(androidId.hashCode() + time.getTime());

            for(int i = 0; i < RANDOM_STR_LENGTH; i++)
            {
                randIndex = randomGen.nextInt(valuesLen);
                tempChar = allowedValues.charAt(randIndex);
                randStr.append(tempChar);
            }
            randomString = randStr.toString();
            preferences.edit().putString(PROPERTY_RANDOM_DEVICE_ID, randomString).apply();
        }
        return randomString;
    }

    /**
     * Returns the live list, so changes made by a caller are seen by later readers.
     */
    public static ArrayList<String> getInstalledGame() {
        return installedGame;
    }

    /**
     * Appends without checking, so the same package can appear more than once.
     */
    public static void setInstalledGame(String packageGame) {
        if (installedGame != null) {
            installedGame.add(packageGame);
        }
    }

    public static EnvEnum getDefaultEnv() {
        return DefaultEnv;
    }

    public static void setDefaultEnv(EnvEnum defaultEnv) {
        DefaultEnv = defaultEnv;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance and preferences are assigned first because the static getters, getAndroidId
        // and the helpers created below depend on them.
        AppManager.instance = this;
        Config.setContext(getApplicationContext());
        Config.setDebugLogging(AppConfigParams.isLoggingEnabled());
        preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        localGameHelper = LocalGameHelper.getInstance(this);
        featuredGamesHelper = StoredFeaturedGames.getInstance(this);
        // Shared by getFeaturedGameList and getTrendingGameList to parse cached JSON; dates in
        // that JSON are read with this pattern.
        gson =
                new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd hh:mm:ss")
                        .create();

        // Loaded eagerly here; getAndroidId reads Settings.Secure again only if this stays empty.
        androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppManager.sIsTablet = this.getResources().getBoolean(R.bool.isTablet);
        ImageLoader.getInstance(this);

        // Sends a broadcast with this action string each time the process starts.
        Intent intent = new Intent();
        intent.setAction("com.adobe.mobile_playpanel.services.BootCompletedReceiver");
        this.sendBroadcast(intent);

    }

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Caches the token in memory and saves it with apply, so the disk write is asynchronous while
     * getClientToken sees the new value at once.
     */
    public static void setClientToken(String clientTokenString) {


        clientToken = clientTokenString;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROPERTY_CLIENT_TOKEN, clientToken);
        editor.apply();

    }

    /**
     * Falls back to the stored value only on first read, and returns null when no token was ever
     * set.
     */
    public static String getClientToken() {
        if (clientToken != null) {

            return clientToken;
        }
        if (preferences.contains(PROPERTY_CLIENT_TOKEN)) {
            clientToken = preferences.getString(PROPERTY_CLIENT_TOKEN, "");
        }
        return clientToken;
    }

    public static LoginType getLoginType() {
        return sessionInstance != null ? sessionInstance.getType() : LoginType.Dummy;
    }

    /**
     * Replaces the in-memory session, then encrypts the access token with the device-derived
     * getCryptKey and writes it to the private file "crypted", overwriting earlier contents. A
     * write failure is only logged, so the session stays set in memory either way.
     */
    public static void setSession(String id, String access_token, LoginType type) {
        sessionInstance = new Session(id, access_token, type);
        String encrypted = CodecHelper.encrypt(access_token, getCryptKey());
        try {
            FileOutputStream out = instance.openFileOutput("crypted", Context.MODE_PRIVATE);
            out.write(encrypted.getBytes());
            out.close();
        } catch (Exception e) {
            PanelLog.printStackTrace(e);
        }
    }

    /**
     * Keeps both source lists for shuffleGamesList and builds featuredGameList from them. Adobe
     * games come first when GamesService.getFirstGameSentFromServer() is 0, and partner ads come
     * first otherwise. Each game with a non-empty package name overwrites its packageNameHash
     * entry, so a later duplicate wins, and the combined list is written to the featured games
     * database. The method returns early if either list is null or both are empty, and an
     * exception stops it without rethrowing, leaving any fields already assigned.
     */
    public void setGameList(List<Game> adobeFeatured, List<Game> partnerAds ) {
        try {
            if ((adobeFeatured == null) || (partnerAds == null) || (adobeFeatured.size() == 0 && partnerAds.size() == 0))
                return;

            mPartnerAds = partnerAds;
            mAdobeFeaturedGames = adobeFeatured;
            featuredGameList = new ArrayList<>();
            if (GamesService.getFirstGameSentFromServer() == 0) {
                featuredGameList.addAll(adobeFeatured);
                featuredGameList.addAll(partnerAds);
            }
            else{
                featuredGameList.addAll(partnerAds);
                featuredGameList.addAll(adobeFeatured);
            }
            // Index the games by package name
            for (Game game : featuredGameList) {
                String packageName = game.getGame().getPackageName();
                if (packageName != null && !packageName.isEmpty()) {
                    packageNameHash.put(packageName, game);
                }
            }

            if (featuredGamesHelper != null && featuredGameList != null && featuredGameList.size() > 0) {
                featuredGamesHelper.updateFeaturedGamesDB(getApplicationContext(), featuredGameList);
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Returns the in-memory list, or on first use parses the HomeScreenCache_Featured preference
     * with gson. If the key is absent, the "{}" default is a JSON object rather than an array, so
     * parsing throws and the catch returns null.
     */
    public List<Game> getFeaturedGameList() {
        try{
            if (featuredGameList == null) {
                String json = preferences.getString("HomeScreenCache_Featured", "{}");
                featuredGameList = gson.fromJson(json, new TypeToken<List<Game>>() { }.getType());

            }
            return featuredGameList;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Fills an empty featuredGameList from the StoredFeaturedGames database and registers each
     * game's package name through setGameByPackageName, so existing ad clients are kept. Returns
     * true only when the list ends up non-empty.
     */
    public boolean isFeaturedGameReady()
    {
        if(featuredGameList==null|| featuredGameList.isEmpty())
        {
            StoredFeaturedGames featuredgamelocalhelper = StoredFeaturedGames.getInstance(this);
            List<FeaturedGamesInfo> featuredGames = featuredgamelocalhelper.getFeaturedGames();
            if(featuredGames!=null)
            {

                featuredGameList = new ArrayList<>();
                for(FeaturedGamesInfo featuredGame: featuredGames)
                {
                    featuredGameList.add(featuredGame.getGame());
                    setGameByPackageName(featuredGame.getGame().getGame().getPackageName(), featuredGame.getGame());
                }
            }
        }

        if(featuredGameList==null||featuredGameList.isEmpty())
            return false;

        return true;
    }
    /**
     * Rebuilds the featured list only while it is empty. With three or more Adobe games it rotates
     * their ranks and sorts them with ComparatorFeaturedGame, then passes them with the partner
     * ads back to setGameList. The trending list, if present, is shuffled on every call.
     */
    public void shuffleGamesList(){
        if (featuredGameList == null || featuredGameList.isEmpty())
        {

            try
            {
                if(mAdobeFeaturedGames != null)
                {
                    int size = mAdobeFeaturedGames.size();
                    if(size>=3)
                    {
                        for(int i = 0; i < size; i++)
                        {
                            Game game =  mAdobeFeaturedGames.get(i);
                            // The rank is (i + size - 2) % size + 51; for size 4, indexes 0 to 3
                            // get 53, 54, 51 and 52, so the last two games take the two lowest
                            // ranks.
                            game.getGame().setRank((i+size-2)%size +  MAX_PARTNER_ADS_COUNT + 1);
                        }
                        ComparatorFeaturedGame fgComparator = new ComparatorFeaturedGame();
                        Collections.sort(mAdobeFeaturedGames, fgComparator);
                    }

                }
            }
            catch(Exception ex)
            {

            }
            // Runs even when mAdobeFeaturedGames is null or has fewer than three games;
            // setGameList returns early on null input.
            setGameList(mAdobeFeaturedGames, mPartnerAds);
        }
        if (trendingGamesList != null) {
            Collections.shuffle(trendingGamesList);
        }

    }

    /**
     * True once setLiveFeeds has stored a non-null list, even if that list is empty.
     */
    public boolean isActivityReady() {
        if (acLists != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True once setTrendingGame or getTrendingGameList has assigned the list, even if it is empty.
     */
    public boolean isTrendingGameReady()
    {
        if(trendingGamesList != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Returns null when the id was never registered through setGame, setGameFeedItem or the feed
     * setters.
     */
    public static Game getGameById(String gameid) {
        if(gameHash!=null && gameHash.containsKey(gameid))
        {
            return gameHash.get(gameid);
        }
        return null;
    }

    /**
     * Returns null when no game is indexed under the package name.
     */
    public static Game getGameByPackageName(String packageName) {
        if(packageNameHash!=null && packageNameHash.containsKey(packageName))
        {
            return packageNameHash.get(packageName);
        }
        return null;
    }

    /**
     * Registers each non-null ApkInfo under its own package name; a null array does nothing.
     */
    public static void setGameByPackageName(ApkInfo[] apks) {
        if (apks != null) {
            for(ApkInfo apkInfo_2: apks){
                if (apkInfo_2 != null) {
                    AppManager.setGameByPackageName(apkInfo_2.getPackageName(), apkInfo_2.getGame());
                }
            }
        }
    }

    /**
     * Ignores null arguments and adds the game when its package name is new. For a known name, the
     * new game replaces the stored one only if the stored game has an ad client, which is first
     * copied onto the new game; otherwise the stored entry stays. For example, if the stored game
     * has ad client A, a new game for that package takes its place and keeps A.
     */
    public static void setGameByPackageName(String packageName, Game game) {
        if(packageName==null || game == null)
            return;

        if(packageNameHash==null)
        {
            packageNameHash = new HashMap<>();
        }
        if(!packageNameHash.containsKey(packageName))
        {
            packageNameHash.put(packageName, game);

        }
        else
        {
            Game storedGame = packageNameHash.get(packageName);
            if(game.getGame()!=null && storedGame!=null
                    && storedGame.getGame()!=null
                    && storedGame.getGame().getAdClient()!=null)
            {
                game.getGame().setAdClient(storedGame.getGame().getAdClient());
                packageNameHash.put(packageName, game);
            }
        }
    }

    /**
     * The signed-in user's access token, or null without a session.
     */
    public static String getToken() {
        return sessionInstance != null ? sessionInstance.getAccessToken() : null;
    }

    /**
     * The signed-in user's id; without a session, the client's user id that the web API knows.
     */
    public static String getUserID() {
        return sessionInstance != null ? sessionInstance.getId() : "p" + getClientID();
    }

    public static boolean isSessionAvailable() {

        return sessionInstance != null;
    }

    /**
     * Drops the session, deletes the encrypted token file that setSession wrote, and removes the
     * cached home screen lists and stored user from preferences. The in-memory lists stay as they
     * are.
     */
    public static void clearSession() {
        sessionInstance = null;
        instance.deleteFile("crypted");
        instance.cleanCache();
    }

    /**
     * Stores user.toString() so getUser_2 can parse it back with Utils.createFromJson; a null user
     * clears only the in-memory copy and leaves the stored JSON in place.
     */
    public static void setUser(UserItem user) {
        AppManager.user = user;
        if (user != null) {
            preferences.edit().putString("user_json_object", user.toString()).commit();
        }

    }

    /**
     * Returns the cached user, else parses the stored JSON, with "{}" used when none was saved,
     * and caches the result.
     */
    public static UserItem getUser_2() {

        if (user != null) return user;
        String user_json_code = preferences.getString("user_json_object", "{}");
        user = Utils.createFromJson(user_json_code, UserItem.class);
        return user;
    }

    /**
     * Wraps the feed item in a new Game and stores it under the item's id, replacing any existing
     * entry for that id.
     */
    public static void setGameFeedItem(GameFeedItem feedItem) {
        if(gameHash==null)
            gameHash = new HashMap<>();
        Game game = new Game();
        game.setGame(feedItem);
        AppManager.gameHash.put(feedItem.getId(), game);
    }

    /**
     * Keyed by game.getGame().getId(), so the game must carry a feed item.
     */
    public static void setGame(Game game) {
        if(gameHash==null)
            gameHash = new HashMap<>();
        AppManager.gameHash.put(game.getGame().getId(), game);
    }

    /**
     * A null list clears the activity list. Otherwise new ids are added to gameHash, and games
     * with a package name are indexed and saved through localGameHelper. The list is then copied
     * into acLists, and its toString is written under HomeScreenCache_Activity with commit.
     */
    public void setLiveFeeds(List<LiveFeedItem> listData) {
        if (listData == null) {
            if (acLists != null) {
                acLists = null;
            }
            return;
        }
        for (LiveFeedItem item : listData) {
            GameFeedItem feedItem = item.getGame();
            String packageName = feedItem.getPackageName();
            Game game;
            if (!gameHash.containsKey(feedItem.getId())) {
                game = new Game();
                game.setGame(feedItem);
                gameHash.put(item.getGame().getId(), game);
            }
            else{
                game = gameHash.get(feedItem.getId());
                // Swapping in the stored feed item makes the list item and the gameHash entry
                // refer to the same object, so each id has one shared Game.
                item.setGame(game.getGame());
            }

            if (packageName != null) {
                packageNameHash.put(packageName, game);
                ApkInfo foundItem = new ApkInfo(game);
                localGameHelper.saveGame(foundItem);
            }
        }
        if (acLists == null) {
            acLists = new ArrayList<>();
        }
        else {
            acLists.clear();
        }

        acLists.addAll(listData);

        preferences.edit().putString("HomeScreenCache_Activity", acLists.toString()).commit();
    }
    /**
     * Merges games the same way as setLiveFeeds, reusing gameHash entries and indexing package
     * names. Nothing is saved locally or to preferences here; the items are only copied into
     * trendingGamesList.
     */
    public void setTrendingGame(List<Game> listData) {
        if (listData == null) {
            if (trendingGamesList != null) {
                trendingGamesList = null;
            }
            return;
        }
        for (Game item : listData) {
            GameFeedItem feedItem = item.getGame();
            String packageName = feedItem.getPackageName();
            Game game;
            if (!gameHash.containsKey(feedItem.getId())) {
                game = new Game();
                game.setGame(feedItem);
                gameHash.put(item.getGame().getId(), game);
            }
            else{
                game = gameHash.get(feedItem.getId());
                item.setGame(game.getGame());

            }

            if (packageName != null) {
                packageNameHash.put(packageName, game);
                ApkInfo foundItem = new ApkInfo(game);
            }
        }
        if (trendingGamesList == null) {
            trendingGamesList = new ArrayList<>();
        }
        else {
            trendingGamesList.clear();
        }
        trendingGamesList.addAll(listData);
    }


    /**
     * Uses the same lazy load and null result as getFeaturedGameList, but reads
     * HomeScreenCache_Trending.
     */
    public List<Game> getTrendingGameList() {
        try{
            if (trendingGamesList == null) {
                String json = preferences.getString("HomeScreenCache_Trending", "{}");
                trendingGamesList = gson.fromJson(json, new TypeToken<List<Game>>() { }.getType());

            }
            return trendingGamesList;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    public List<LiveFeedItem> getActivityList() {
        return null;
    }

    /**
     * -1 signals that no time was ever recorded under this name.
     */
    public static long getLastUpdateTime(String name) {
        return preferences.getLong(name, -1);
    }

    /**
     * Stores the current time in milliseconds since the epoch with a synchronous commit.
     */
    public static void setLastUpdateTime(String name) {
        setLastUpdateTime(name, System.currentTimeMillis());
    }

    public static void setLastUpdateTime(String name, long time) {
        preferences.edit().putLong(name, time).commit();
    }


    /**
     * Built once from the two stored notification flags, each defaulting to true, and then reused;
     * later preference changes reach it only through setUserSettingItem.
     */
    public static UserSettingItem getUserSettingItem() {
        if (userSettingItem == null) {
            userSettingItem = new UserSettingItem();
            userSettingItem.setAllowNotification(
                    preferences.getBoolean(NewSettingFragment.ALLOW_UPDATE_GAME, true));
            userSettingItem.setReceiveLocalNotifications(
                    preferences.getBoolean(NewSettingFragment.ALLOW_RECEIVE_NOTIFICATIONS, true));
        }
        return userSettingItem;
    }

    /**
     * Copies the values into the cached item through updateIteself, then writes both notification
     * flags, each with its own synchronous commit.
     */
    public static void setUserSettingItem(UserSettingItem item) {
        if(item!=null)
        {
            getUserSettingItem().updateIteself(item);
            preferences.edit()
                    .putBoolean(NewSettingFragment.ALLOW_UPDATE_GAME,
                            item == null ? true : item.isAllowNotification())
                    .commit();
            preferences.edit()
                    .putBoolean(NewSettingFragment.ALLOW_RECEIVE_NOTIFICATIONS,
                            item == null ? true : item.getReceiveLocalNotifications())
                    .commit();
        }
        else
        {
            getUserSettingItem().updateIteself(item);
            preferences.edit()
                    .putBoolean(NewSettingFragment.ALLOW_UPDATE_GAME,
                            item == null ? true : item.isAllowNotification())
                    .commit();
            preferences.edit()
                    .putBoolean(NewSettingFragment.ALLOW_RECEIVE_NOTIFICATIONS,
                            item == null ? true : item.getReceiveLocalNotifications())
                    .commit();
        }

    }

    /**
     * True until getUserSettingItem has created the cached item.
     */
    public static boolean isAllowUpdate() {
        return userSettingItem == null ? true : userSettingItem.isAllowNotification();
    }

    public static boolean isAllowShare() {
        return userSettingItem == null ? true : userSettingItem.isAllowActivityShare();
    }


    /**
     * Removes the three home screen caches and the stored user JSON, committing each removal
     * separately.
     */
    public void cleanCache() {

        preferences.edit().remove("HomeScreenCache_Featured").commit();
        preferences.edit().remove("HomeScreenCache_Activity").commit();
        preferences.edit().remove("HomeScreenCache_Trending").commit();
        preferences.edit().remove("user_json_object").commit();
    }

    /**
     * Needs onCreate to have run, because it reads through getInstance().
     */
    public static String getAndroidId() {
        if (androidId.equalsIgnoreCase("")) {
            androidId = Settings.Secure.getString(getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static void updateSharedPrefForAllowingPopularGames(boolean isSet) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NewSettingFragment.ALLOW_POPULAR_GAMES, isSet);
        editor.apply();
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean getSharedPrefsForAllowPopularGames() {
        return preferences.getBoolean(NewSettingFragment.ALLOW_POPULAR_GAMES, true);
    }

    // The result is computed once and cached for later calls.
    public static boolean doesDeviceHaveExcessiveApps(Context context) {
        if (hasExcessiveApps != null) {
            return hasExcessiveApps;
        }
        // Counts installed apps through ApkUti using the application instance; the context
        // argument is used only for the preference write.
        try {
            List<ApkInfo> installedApks = ApkUti.getInstallApkInfos(instance);
            int installedAppCount = installedApks.size();
            PanelLog.d("AppManager", "Total installed apps " + installedAppCount);
            // Above AppConfigParams.getMaxSupportedApps(), MyGamesPercentage is set to 0 and true
            // is cached.
            if (installedAppCount > AppConfigParams.getMaxSupportedApps()) {
                SharedPreferences sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(
                                context.getApplicationContext());
                SharedPreferences.Editor sharededPrefEdit = sharedPref.edit();
                sharededPrefEdit.putInt("MyGamesPercentage", 0);
                sharededPrefEdit.commit();
                hasExcessiveApps = true;
                return hasExcessiveApps;
            }
        }
        catch (Exception e) {

        }
        // Reached when the count is within the limit or any exception occurs, and false is then
        // cached for later calls.
        hasExcessiveApps = false;
        return hasExcessiveApps;
    }
}

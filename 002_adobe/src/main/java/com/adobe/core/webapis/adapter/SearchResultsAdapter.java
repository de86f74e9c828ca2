/*
 * Turns JSON search responses into Java objects: parseSearchResult builds a SearchResultWrapper of
 * GameFeedItem entries, and parseSearchSuggestions builds a list of title and icon pairs. Both
 * methods are static, keep no state of their own, and never throw on bad input. A malformed root
 * yields an empty result, and a malformed entry is skipped without stopping the loop.
 * parseSearchResult also drops games that need a newer API level than the device. As a side
 * effect, it registers every kept game in AppManager under its package name.
 */
package com.adobe.core.webapis.adapter;

import android.os.Build;

import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.model.Game;
import com.adobe.mobile_playpanel.util.VersionUtl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsAdapter {

    public static class SearchResultWrapper {
        public List<GameFeedItem> gameList;
        /**
         * Taken from hits.found; it stays 0 when the root or hits object cannot be parsed.
         */
        public int totalResults = 0;

        // number of results fetched in the last query. this could be smaller
        // than totalResults
        public int resultsFetched = 0;
    }

    public static class SearchSuggestionsWrapper {
        public String suggestionTitle;
        public String iconUrl;
    }

    /**
     * Example: found 42 with ten hits, one requiring a higher API level and one missing "price",
     * gives totalResults 42, resultsFetched 10 and a gameList of 8. gameList is never null on
     * return.
     */
    public static SearchResultWrapper parseSearchResult(String searchResultString) {
        SearchResultWrapper wrapper = new SearchResultWrapper();
        int currentVersion = Build.VERSION.SDK_INT;
        ArrayList<GameFeedItem> searchResultList = new ArrayList<GameFeedItem>();
        int totalFound = 0;

        try {
            JSONObject rootResponseObj = new JSONObject(searchResultString);
            JSONObject hitsObj = rootResponseObj.getJSONObject("hits");
            totalFound = hitsObj.getInt("found");
            JSONArray hitArray = hitsObj.getJSONArray("hit");
            int fetchedCount = hitArray.length();
            wrapper.resultsFetched = fetchedCount;
            for (int i = 0; i < fetchedCount; i++) {
                try {
                    JSONObject searchitemobject = hitArray.getJSONObject(i);
                    String androidID = searchitemobject.getString("id");
                    JSONObject game = searchitemobject.getJSONObject("fields");
                    GameFeedItem gameitem = new GameFeedItem();

                    // These getString calls run before the OS check, so a hit missing numratings,
                    // avgrating or minos is dropped by the inner catch whatever its OS level.
                    String numratings = game.getString("numratings");
                    String avgratings = game.getString("avgrating");
                    String minOS = game.getString("minos");
                    boolean isGreaterOSGame = false;
                    // minos is turned into an API level by VersionUtl and compared with the
                    // running device's SDK_INT; a game needing a higher level is left out of both
                    // the list and the cache.
                    if (VersionUtl.getAPIversion(VersionUtl.getVersionString(minOS)) > currentVersion)
                        isGreaterOSGame = true;

                    if (!isGreaterOSGame) {

                        gameitem.setId(androidID);
                        gameitem.setNumRatings(numratings);
                        gameitem.setAverageRating(avgratings);
                        gameitem.setMinOS(minOS);
                        gameitem.setScreenshotURL(game.getString("screenshoturl"));

                        try {
                            // screenshotlist is the only optional field here; every other
                            // getString below throws on a missing key and discards the whole game.
                            JSONArray screenshotlist = game.getJSONArray("screenshotlist");
                            int screenshotCount = screenshotlist.length();
                            ArrayList<String> screenshots = new ArrayList<String>();
                            for (int j = 0; j < screenshotCount; j++)
                                screenshots.add(screenshotlist.getString(j));
                            gameitem.setScreenshotList(screenshots);
                        } catch (Exception e) {
                            // We do not want to stop fetching other games
                            // data just because the screenshotlist entry is
                            // missing for this game
                        }

                        gameitem.setPublisherName(game.getString("publishername"));
                        gameitem.setDescription(game.getString("description"));
                        gameitem.setIconURL(game.getString("iconurl"));
                        gameitem.setMinDownloads(game.getString("mindownloads"));

                        gameitem.setLongTitle(game.getString("longtitle"));

                        gameitem.setPublisherDescription(game.getString("publisherdescription"));
                        gameitem.setGenre(game.getString("genre"));
                        gameitem.setTitle(game.getString("titleandroid"));
                        gameitem.setPackageName(game.getString("gameurl")); // REVIEW
                                                                            // mapping
                                                                            // for
                                                                            // package
                                                                            // name
                        gameitem.setPrice(game.getString("price"));

                        String videoURL = game.getString("videourl");
                        // A blank or whitespace-only video URL leaves the item's video URL unset
                        // rather than storing an empty string.
                        if ((videoURL == null) || (videoURL.trim().length() == 0))
                            ;
                        else
                            gameitem.setVideoURL(videoURL);

                        searchResultList.add(gameitem);
                        // Cache the data in appmanager

                        Game indexedGame = new Game();
                        indexedGame.setGame(gameitem);
                        // The game is cached only after it has been added to the list, keyed by
                        // the package name that was set from gameurl.
                        AppManager.setGameByPackageName(gameitem.getPackageName(), indexedGame);

                    }

                } catch (Exception e) {
                    // We do not want to stop fetching other games data just
                    // because we couldn't prepare a GameFeedItem for this
                    // particular game
                }
            }

        } catch (Exception e) {
        }

        wrapper.gameList = searchResultList;
        wrapper.totalResults = totalFound;
        return wrapper;
    }

    /**
     * Reads suggest.suggestions; each entry needs both suggestion and iconURL or it is skipped.
     * The result is an empty list, never null, when the root cannot be parsed.
     */
    public static List<SearchSuggestionsWrapper> parseSearchSuggestions(String searchSuggestionsString) {
        ArrayList<SearchSuggestionsWrapper> suggestions = new ArrayList<SearchSuggestionsWrapper>();

        try {
            JSONObject rootResponseObj = new JSONObject(searchSuggestionsString);
            JSONObject suggestObj = rootResponseObj.getJSONObject("suggest");
            JSONArray suggestionArray = suggestObj.getJSONArray("suggestions");
            int suggestionCount = suggestionArray.length();
            for (int i = 0; i < suggestionCount; i++) {
                try {
                    JSONObject suggObj = suggestionArray.getJSONObject(i);
                    SearchSuggestionsWrapper oneSuggestion = new SearchSuggestionsWrapper();
                    oneSuggestion.suggestionTitle = suggObj.getString("suggestion");
                    oneSuggestion.iconUrl = suggObj.getString("iconURL");
                    // Every "=w300" in the icon URL becomes "=w60", so a URL ending "=w300" ends
                    // "=w60"; URLs without it are kept unchanged.
                    oneSuggestion.iconUrl = oneSuggestion.iconUrl.replace("=w300", "=w60");
                    suggestions.add(oneSuggestion);
                } catch (Exception e) {
                }

            }
        } catch (Exception e) {
        }

        return suggestions;
    }
}

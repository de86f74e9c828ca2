/*
 * Lists relative paths of server resources, grouped by area; each public path is a private group
 * prefix joined to a name, so commentsAdd becomes comments/add/. Callers pass these compile-time
 * constants to Utils.buildURI, and URIParams also matches one of them by substring.
 */
package com.adobe.core.webapis;

public final class ServerResources {
    private static final String authBaseURL = "auth/";
    public static final String authLoginFB = authBaseURL + "loginFB/";
    /**
     * Unlike most paths, authLoginCompleteFB and authLoginCompleteAI end without a slash.
     */
    public static final String authLoginCompleteFB = authBaseURL + "loginCompleteFB";
    public static final String authLoginAI = authBaseURL + "loginAI/";
    public static final String authLoginCompleteAI = authBaseURL + "loginCompleteAI";
    /**
     * authLogout resolves to auth/logoutIMS/, and AuthService.Logout puts authLogoutComplete into
     * its external logout request as the redirect target.
     */
    public static final String authLogout = authBaseURL + "logoutIMS/";
    public static final String authLogoutComplete = authBaseURL + "logoutComplete/";

    private static final String appBaseURL = "app/";
    public static final String appGetCountry = appBaseURL + "getCountry/";
    public static final String appSetClient = appBaseURL + "setClient/";
    /**
     * URIParams tests the path it is given for this string with contains, so renaming it or
     * embedding it in another path changes which requests leave out the user id and token.
     */
    public static final String appVerify = appBaseURL + "verify/";
    public static final String appLog = appBaseURL + "log/";
    /**
     * adImpressionsComplete sits under the app/ prefix, not ads/.
     */
    public static final String adImpressionsComplete = appBaseURL + "adImpressionsComplete/";

    private static final String userBaseURL = "user/";
    public static final String userGetGames = userBaseURL + "getGames/";
    public static final String userGetGameRating = userBaseURL + "getGameRating/";
    public static final String userGetInfo = userBaseURL + "getInfo/";
    public static final String userGetStats = userBaseURL + "getStats/";
    public static final String userGetSettings = userBaseURL + "getSettings/";
    public static final String userSetSettings = userBaseURL + "setSettings/";
    public static final String userSetFeedback = userBaseURL + "setFeedback/";
    public static final String userSetGameRating = userBaseURL + "setGameRating/";
    public static final String userSetPlayedFromBrowser = userBaseURL + "setPlayedFromBrowser/";
    public static final String userSetManyPlayedFromBrowser = userBaseURL + "setManyPlayedFromBrowser/";
    public static final String userSetPlayedFromConnexions = userBaseURL + "setPlayedFromConnexions/";
    /**
     * The field name differs from its path: userSetPlayedFromSearch resolves to
     * user/setSearchedGame/.
     */
    public static final String userSetPlayedFromSearch = userBaseURL + "setSearchedGame/";
    public static final String userGetTrendingGames = userBaseURL + "getTrendingGames/";
    public static final String userSetBookmarkedGame = userBaseURL + "setBookmarkedGame/";
    public static final String userDeleteBookmarkedGame = userBaseURL + "deleteBookmarkedGame/";
    public static final String userGetLiveFeed = userBaseURL + "getLiveFeed/";

    private static final String gameBaseURL = "games/";
    public static final String gameInstall = gameBaseURL + "install/";
    public static final String gameAdd = gameBaseURL + "add/";
    public static final String gameAddMany = gameBaseURL + "addMany/";
    public static final String gameGetStats = gameBaseURL + "getStats/";
    public static final String gameSearch = gameBaseURL + "getSearchResult/";

    private static final String commentsBaseURL = "comments/";
    public static final String commentsAdd = commentsBaseURL + "add/";
    public static final String commentsEdit = commentsBaseURL + "edit/";
    public static final String commentsDelete = commentsBaseURL + "delete/";
    /**
     * CommentService reads commentsGetForGame with a GET query, while it posts form bodies to the
     * other comment paths.
     */
    public static final String commentsGetForGame = commentsBaseURL + "getForGame/";
    public static final String commentsReportAbuse = commentsBaseURL + "reportAbuse/";

    private static final String adsBaseURL = "ads/";
    public static final String adsFetch = adsBaseURL + "fetch/";

    /**
     * The private constructor keeps the class from being instantiated; it only holds constants.
     */
    private ServerResources() {}
}

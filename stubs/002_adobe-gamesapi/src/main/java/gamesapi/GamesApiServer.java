// Stand-in for the games web API that 002_adobe talks to: a small server on the JDK's HttpServer.
// It registers clients and keeps each client's games, ratings, comments, played games, settings
// and feedback in memory, and computes featured, trending, popular, search, suggestion and ad
// answers from the games data file it ships (gamesapi/games.json) and from what the clients sent.
package gamesapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Each request runs on a daemon thread of the pool: handle merges the query and, for POST, the
 * form body into one map, answers media/ paths with a generated PNG before any check, answers 410
 * when an X-Api-Level header is below minApiLevel, and otherwise calls route while holding the
 * server's lock, which guards the shared lists and comment counter. Only app/setClient, app/verify
 * and the two ads/track paths skip the check that clientid and token match the token setClient
 * issued; a failed check gives 401. An Integer answer gives that status with an ok or error body,
 * null gives 404, and any RuntimeException gives 400.
 */
public final class GamesApiServer {
    /** The API level that clients send in this header; older levels are answered with 410. */
    public static final String API_LEVEL_HEADER = "X-Api-Level";
    private static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final List<JsonObject> games = new ArrayList<>();
    private final int notificationFrequency;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, Integer> adClicks = new ConcurrentHashMap<>();
    private final Map<String, Integer> adImpressions = new ConcurrentHashMap<>();
    private final Map<String, Integer> installs = new ConcurrentHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Play> plays = new ArrayList<>();
    private volatile double minApiLevel;
    private int nextCommentId = 1;

    static final class Client {
        final String id;
        final String token = UUID.randomUUID().toString().replace("-", "");
        final Map<String, String> device = new LinkedHashMap<>();
        final Set<String> games = new LinkedHashSet<>();
        final Set<String> bookmarked = new LinkedHashSet<>();
        final Map<String, Integer> ratings = new LinkedHashMap<>();
        final Map<String, String> settings = new LinkedHashMap<>();
        final List<String> feedback = new ArrayList<>();
        boolean verified;

        Client(String id) {
            this.id = id;
        }
    }

    static final class Comment {
        String id;
        String gameId;
        String clientId;
        String text;
        Date time;
        int abuseReports;
    }

    static final class Play {
        String gameId;
        String clientId;
        String source;
        Date time;
    }

    private GamesApiServer(int port, double minApiLevel) throws IOException {
        this.minApiLevel = minApiLevel;
        try (Reader in = new InputStreamReader(GamesApiServer.class.getResourceAsStream("/gamesapi/games.json"), StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(in).getAsJsonObject();
            notificationFrequency = data.get("notificationFrequency").getAsInt();
            for (JsonElement game : data.getAsJsonArray("games")) {
                games.add(game.getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gamesapi");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a server on the loopback address; port 0 picks a free port. */
    public static GamesApiServer start(int port) throws IOException {
        GamesApiServer s = new GamesApiServer(port, 0);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        GamesApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("games API stand-in at " + s.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Clients that send an older API level than this get 410 Gone on every call. */
    public void setMinApiLevel(double level) {
        minApiLevel = level;
    }

    public synchronized int adClicks(String adId) {
        return adClicks.getOrDefault(adId, 0);
    }

    public synchronized int adImpressions(String source) {
        return adImpressions.getOrDefault(source, 0);
    }

    public int registeredClients() {
        return clients.size();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("media/")) {
                send(exchange, 200, "image/png", png(path));
                return;
            }
            String level = exchange.getRequestHeaders().getFirst(API_LEVEL_HEADER);
            if (level != null && parseDouble(level, 0) < minApiLevel) {
                sendJson(exchange, 410, error("API level " + level + " is no longer served"));
                return;
            }
            Object answer;
            synchronized (this) {
                answer = route(path, p, base(exchange));
            }
            if (answer instanceof Integer) {
                int status = (Integer) answer;
                sendJson(exchange, status, status == 200 ? ok() : error(path));
            } else if (answer == null) {
                sendJson(exchange, 404, error("no such resource: " + path));
            } else {
                sendJson(exchange, 200, (JsonObject) answer);
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private Object route(String path, Map<String, String> p, String base) {
        switch (path) {
            case "app/setClient": return setClient(p);
            case "app/verify": return verify(p);
            case "ads/track/click": return track(adClicks, p.get("ad"));
            case "ads/track/impression": return track(adImpressions, p.get("ad"));
            default: break;
        }
        Client client = authorised(p);
        if (client == null) {
            return 401;
        }
        switch (path) {
            case "app/log": return ok();
            case "app/adImpressionsComplete": return impressionsComplete(p);
            case "ads/fetch": return adsFetch(client, base);
            case "user/getGames": return userGames(client, p, base);
            case "user/getTrendingGames": return trending(p, base);
            case "user/getGameRating": return gameRating(client, p);
            case "user/setGameRating": return setGameRating(client, p);
            case "user/getInfo": return userInfo(client);
            case "user/setSettings": client.settings.putAll(p); return 200;
            case "user/setFeedback": return feedback(client, p);
            case "user/setPlayedFromBrowser": return played(client, p.get("gameid"), "browser");
            case "user/setPlayedFromConnexions": return played(client, p.get("gameid"), "playpanel");
            case "user/setSearchedGame": return played(client, p.get("gameid"), "search");
            case "user/setManyPlayedFromBrowser": return playedMany(client, p.get("gameinfo"));
            case "user/setBookmarkedGame": return bookmark(client, p.get("gameid"), true);
            case "user/deleteBookmarkedGame": return bookmark(client, p.get("gameid"), false);
            case "user/getLiveFeed": return liveFeed(p, base);
            case "games/install": return install(client, p);
            case "games/addMany": return addMany(client, p.get("urls"), base);
            case "games/getStats": return stats(p.get("gameid"));
            case "games/getSearchResult": return search(p, base);
            case "comments/add": return addComment(client, p);
            case "comments/edit": return editComment(client, p);
            case "comments/delete": return deleteComment(client, p);
            case "comments/reportAbuse": return reportAbuse(p);
            case "comments/getForGame": return commentsForGame(p.get("gameid"));
            case "auth/logoutIMS": return 200;
            default: return null;
        }
    }

    // ---------------------------------------------------------------- clients

    private JsonObject setClient(Map<String, String> p) {
        String id = p.get("clientid");
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("clientid missing");
        }
        Client client = clients.computeIfAbsent(id, Client::new);
        for (String key : new String[] {"os", "osv", "clientv", "arch", "manuf", "locale"}) {
            client.device.put(key, p.getOrDefault(key, ""));
        }
        JsonObject o = new JsonObject();
        o.addProperty("clientToken", client.token);
        return o;
    }

    private Object verify(Map<String, String> p) {
        Client client = clients.get(p.getOrDefault("clientid", ""));
        if (client == null || !client.token.equals(p.get("clienttoken"))) {
            return 401;
        }
        client.verified = true;
        JsonObject o = new JsonObject();
        o.addProperty("clientUserID", "p" + client.id);
        return o;
    }

    private Client authorised(Map<String, String> p) {
        Client client = clients.get(p.getOrDefault("clientid", ""));
        if (client == null || !client.token.equals(p.get("token"))) {
            return null;
        }
        return client;
    }

    // ---------------------------------------------------------------- games

    private JsonObject game(String idOrPackage) {
        for (JsonObject g : games) {
            if (g.get("id").getAsString().equals(idOrPackage) || g.get("packageName").getAsString().equals(idOrPackage)) {
                return g;
            }
        }
        return null;
    }

    private static String str(JsonObject g, String key) {
        return g.get(key).isJsonNull() ? null : g.get(key).getAsString();
    }

    private static String absolute(String base, String url) {
        return url == null || url.isEmpty() || url.startsWith("http") ? url : base + url.replaceFirst("^/", "");
    }

    private int playCount(String gameId, Date since) {
        int n = 0;
        for (Play play : plays) {
            if (play.gameId.equals(gameId) && (since == null || !play.time.before(since))) {
                n++;
            }
        }
        return n;
    }

    /** Average and count over the data file's ratings and every client's rating. */
    private double[] rating(JsonObject g) {
        double sum = g.get("averageRating").getAsDouble() * g.get("numRatings").getAsInt();
        int count = g.get("numRatings").getAsInt();
        for (Client c : clients.values()) {
            Integer r = c.ratings.get(str(g, "id"));
            if (r != null) {
                sum += r;
                count++;
            }
        }
        return new double[] {count == 0 ? 0 : sum / count, count};
    }

    /** A game as the app's GameFeedItem. */
    private JsonObject feedItem(JsonObject g, String base) {
        double[] rating = rating(g);
        JsonObject o = new JsonObject();
        o.addProperty("id", str(g, "id"));
        o.addProperty("packageName", str(g, "packageName"));
        o.addProperty("title", str(g, "title"));
        o.addProperty("longTitle", str(g, "longTitle"));
        o.addProperty("description", str(g, "description"));
        o.addProperty("publisherName", str(g, "publisherName"));
        o.addProperty("publisherDescription", str(g, "publisherDescription"));
        o.addProperty("genre", str(g, "genre"));
        o.addProperty("iconURL", absolute(base, str(g, "iconURL")));
        JsonArray shots = new JsonArray();
        for (JsonElement s : g.getAsJsonArray("screenshots")) {
            shots.add(absolute(base, s.getAsString()));
        }
        o.add("screenshotList", shots);
        o.addProperty("screenshotURL", shots.size() > 0 ? shots.get(0).getAsString() : null);
        String video = str(g, "videoURL");
        if (video != null && !video.isEmpty()) {
            o.addProperty("videoURL", video);
        }
        o.addProperty("androidURL", "https://play.google.com/store/apps/details?id=" + str(g, "packageName"));
        o.addProperty("gameURL", str(g, "packageName"));
        o.addProperty("price", str(g, "price"));
        o.addProperty("averageRating", String.format(Locale.US, "%.1f", rating[0]));
        o.addProperty("numRatings", String.valueOf((int) rating[1]));
        o.addProperty("minOS", str(g, "minOS"));
        o.addProperty("minDownloads", str(g, "minDownloads"));
        return o;
    }

    private JsonObject wrapped(JsonObject g, String base) {
        JsonObject o = new JsonObject();
        o.add("game", feedItem(g, base));
        return o;
    }

    private JsonArray list(List<JsonObject> list, String base) {
        JsonArray a = new JsonArray();
        for (JsonObject g : list) {
            a.add(wrapped(g, base));
        }
        return a;
    }

    private int popularity(JsonObject g) {
        return g.get("plays").getAsInt() + playCount(str(g, "id"), null);
    }

    /** Popular (h): by all plays; bookmarked (b): the client's; featured (f): the featured games. */
    private JsonObject userGames(Client client, Map<String, String> p, String base) {
        List<JsonObject> result = new ArrayList<>();
        String fields = p.getOrDefault("fields", "");
        if (fields.equals("b")) {
            for (String id : client.bookmarked) {
                if (game(id) != null) result.add(game(id));
            }
        } else if (fields.equals("f")) {
            for (JsonObject g : games) {
                if (g.get("featured").getAsBoolean()) result.add(g);
            }
        } else {
            result.addAll(games);
            result.sort(Comparator.comparingInt(this::popularity).reversed());
            result = result.subList(0, Math.min(5, result.size()));
        }
        JsonObject o = new JsonObject();
        o.add("usergames", list(result, base));
        return o;
    }

    /** Games played since the timestamp, most played first; ties go to the better rated. */
    private JsonObject trending(Map<String, String> p, String base) {
        Date since = parseDate(p.get("timestamp"));
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject g : games) {
            if (!g.get("featured").getAsBoolean()) result.add(g);
        }
        result.sort(Comparator.<JsonObject>comparingInt(g -> playCount(str(g, "id"), since)).reversed()
                .thenComparing(Comparator.<JsonObject>comparingDouble(g -> rating(g)[0]).reversed()));
        JsonObject o = new JsonObject();
        o.add("trendinggames", list(result, base));
        return o;
    }

    private JsonObject gameRating(Client client, Map<String, String> p) {
        JsonObject o = new JsonObject();
        o.addProperty("userRating", client.ratings.getOrDefault(p.getOrDefault("gameid", ""), 0));
        return o;
    }

    private int setGameRating(Client client, Map<String, String> p) {
        JsonObject g = game(p.getOrDefault("gameid", ""));
        int r = (int) parseDouble(p.get("rating"), -1);
        if (g == null || r < 1 || r > 5) {
            return 400;
        }
        client.ratings.put(str(g, "id"), r);
        return 200;
    }

    private JsonObject userInfo(Client client) {
        JsonObject user = new JsonObject();
        user.addProperty("id", "p" + client.id);
        user.addProperty("name", "Player " + client.id.substring(0, Math.min(6, client.id.length())));
        JsonObject o = new JsonObject();
        o.add("user", user);
        return o;
    }

    private int played(Client client, String gameId, String source) {
        JsonObject g = gameId == null ? null : game(gameId);
        if (g == null) {
            return 404;
        }
        Play play = new Play();
        play.gameId = str(g, "id");
        play.clientId = client.id;
        play.source = source;
        play.time = new Date();
        plays.add(play);
        client.games.add(play.gameId);
        return 200;
    }

    /** gameinfo is a JSON object whose keys are game ids or package names. */
    private int playedMany(Client client, String gameInfo) {
        JsonObject info = JsonParser.parseString(gameInfo == null ? "{}" : gameInfo).getAsJsonObject();
        int status = 404;
        for (String key : info.keySet()) {
            if (played(client, key, "browser") == 200) {
                status = 200;
            }
        }
        return status;
    }

    /** Keeps the client's feedback: its type, title and text; the text must not be empty. */
    private int feedback(Client client, Map<String, String> p) {
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) {
            return 400;
        }
        client.feedback.add(p.getOrDefault("type", "") + ": " + p.getOrDefault("title", "") + ": " + content);
        return 200;
    }

    private int bookmark(Client client, String gameId, boolean add) {
        JsonObject g = gameId == null ? null : game(gameId);
        if (g == null) {
            return 404;
        }
        if (add) client.bookmarked.add(str(g, "id")); else client.bookmarked.remove(str(g, "id"));
        return 200;
    }

    private JsonObject liveFeed(Map<String, String> p, String base) {
        Date since = parseDate(p.get("timestamp"));
        JsonArray activities = new JsonArray();
        for (int i = plays.size() - 1; i >= 0; i--) {
            Play play = plays.get(i);
            if (since != null && play.time.before(since)) continue;
            JsonObject a = new JsonObject();
            a.addProperty("type", "played");
            a.addProperty("count", playCount(play.gameId, since));
            a.addProperty("timestamp", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(play.time));
            a.add("game", feedItem(game(play.gameId), base));
            a.add("user", userInfo(clients.get(play.clientId)).get("user"));
            activities.add(a);
        }
        JsonObject o = new JsonObject();
        o.add("activities", activities);
        return o;
    }

    private int install(Client client, Map<String, String> p) {
        String gameId = p.getOrDefault("gameid", "");
        JsonObject g = game(gameId);
        String key = p.getOrDefault("source", "android") + ":" + (g != null ? str(g, "id") : gameId);
        installs.merge(key, 1, Integer::sum);
        if (g != null) client.games.add(str(g, "id"));
        return 200;
    }

    /** Matches the client's installed packages against the games; known ones join its games. */
    private JsonObject addMany(Client client, String urls, String base) {
        JsonArray result = new JsonArray();
        JsonArray requested = urls == null || urls.isEmpty() ? new JsonArray() : JsonParser.parseString(urls).getAsJsonArray();
        for (JsonElement e : requested) {
            String url = e.getAsJsonObject().get("url").getAsString();
            JsonObject entry = new JsonObject();
            entry.addProperty("url", url);
            JsonObject g = null;
            for (JsonObject candidate : games) {
                if (str(candidate, "packageName").equals(url)) g = candidate;
            }
            if (g != null) {
                entry.addProperty("code", "200");
                entry.add("game", feedItem(g, base));
                client.games.add(str(g, "id"));
            } else {
                entry.addProperty("code", "404");
            }
            result.add(entry);
        }
        JsonObject o = new JsonObject();
        o.add("games", result);
        return o;
    }

    private Object stats(String gameId) {
        JsonObject g = gameId == null ? null : game(gameId);
        if (g == null) {
            return 404;
        }
        double[] rating = rating(g);
        int min = 5, max = 0, commentCount = 0;
        for (Client c : clients.values()) {
            Integer r = c.ratings.get(str(g, "id"));
            if (r != null) {
                min = Math.min(min, r);
                max = Math.max(max, r);
            }
        }
        for (Comment c : comments) {
            if (c.gameId.equals(str(g, "id"))) commentCount++;
        }
        JsonObject s = new JsonObject();
        s.addProperty("averageRating", rating[0]);
        s.addProperty("numRatings", (int) rating[1]);
        s.addProperty("minRating", max == 0 ? 0 : min);
        s.addProperty("maxRating", max);
        s.addProperty("commentCount", commentCount);
        JsonObject o = new JsonObject();
        o.add("gamestats", s);
        return o;
    }

    // ---------------------------------------------------------------- search

    private boolean matches(JsonObject g, String q, boolean titleOnly) {
        String query = q.toLowerCase(Locale.ROOT);
        if (str(g, "title").toLowerCase(Locale.ROOT).contains(query)) return true;
        return !titleOnly && (str(g, "description").toLowerCase(Locale.ROOT).contains(query)
                || str(g, "publisherName").toLowerCase(Locale.ROOT).contains(query)
                || str(g, "genre").toLowerCase(Locale.ROOT).contains(query));
    }

    /** Search pages through the matches with qstart and qsize; suggest gives matching titles. */
    private JsonObject search(Map<String, String> p, String base) {
        String q = p.getOrDefault("qstr", "").trim();
        boolean titleOnly = "true".equals(p.get("qtitleOnly"));
        List<JsonObject> hits = new ArrayList<>();
        if (!q.isEmpty()) {
            for (JsonObject g : games) {
                if (matches(g, q, titleOnly)) hits.add(g);
            }
        }
        hits.sort(Comparator.comparingInt(this::popularity).reversed());
        JsonObject o = new JsonObject();
        if ("suggest".equals(p.get("qtype"))) {
            JsonArray suggestions = new JsonArray();
            for (JsonObject g : hits.subList(0, Math.min(10, hits.size()))) {
                JsonObject s = new JsonObject();
                s.addProperty("suggestion", str(g, "title"));
                s.addProperty("iconURL", absolute(base, str(g, "iconURL")));
                suggestions.add(s);
            }
            JsonObject suggest = new JsonObject();
            suggest.add("suggestions", suggestions);
            o.add("suggest", suggest);
            return o;
        }
        int start = Math.max(0, (int) parseDouble(p.get("qstart"), 0));
        int size = Math.max(0, (int) parseDouble(p.get("qsize"), 30));
        JsonArray hitArray = new JsonArray();
        for (int i = start; i < Math.min(hits.size(), start + size); i++) {
            JsonObject g = hits.get(i);
            JsonObject item = feedItem(g, base);
            JsonObject fields = new JsonObject();
            fields.addProperty("numratings", item.get("numRatings").getAsString());
            fields.addProperty("avgrating", item.get("averageRating").getAsString());
            fields.addProperty("minos", str(g, "minOS"));
            fields.add("screenshoturl", item.get("screenshotURL"));
            fields.add("screenshotlist", item.get("screenshotList"));
            fields.addProperty("publishername", str(g, "publisherName"));
            fields.addProperty("description", str(g, "description"));
            fields.add("iconurl", item.get("iconURL"));
            fields.addProperty("mindownloads", str(g, "minDownloads"));
            fields.addProperty("longtitle", str(g, "longTitle"));
            fields.addProperty("publisherdescription", str(g, "publisherDescription"));
            fields.addProperty("genre", str(g, "genre"));
            fields.addProperty("titleandroid", str(g, "title"));
            fields.addProperty("gameurl", str(g, "packageName"));
            fields.addProperty("price", str(g, "price"));
            fields.addProperty("videourl", str(g, "videoURL"));
            JsonObject hit = new JsonObject();
            hit.addProperty("id", str(g, "id"));
            hit.add("fields", fields);
            hitArray.add(hit);
        }
        JsonObject h = new JsonObject();
        h.addProperty("found", hits.size());
        h.addProperty("start", start);
        h.add("hit", hitArray);
        o.add("hits", h);
        return o;
    }

    // ---------------------------------------------------------------- comments

    private int addComment(Client client, Map<String, String> p) {
        JsonObject g = game(p.getOrDefault("gameid", ""));
        String text = p.getOrDefault("comment", "").trim();
        if (g == null || text.isEmpty()) {
            return 400;
        }
        Comment c = new Comment();
        c.id = "c" + nextCommentId++;
        c.gameId = str(g, "id");
        c.clientId = client.id;
        c.text = text;
        c.time = new Date();
        comments.add(c);
        return 200;
    }

    private Comment comment(String id) {
        for (Comment c : comments) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    private int editComment(Client client, Map<String, String> p) {
        Comment c = comment(p.getOrDefault("commentid", ""));
        if (c == null || !c.clientId.equals(client.id)) return 403;
        c.text = p.getOrDefault("comment", c.text);
        return 200;
    }

    private int deleteComment(Client client, Map<String, String> p) {
        Comment c = comment(p.getOrDefault("commentid", ""));
        if (c == null || !c.clientId.equals(client.id)) return 403;
        comments.remove(c);
        return 200;
    }

    private int reportAbuse(Map<String, String> p) {
        Comment c = comment(p.getOrDefault("commentid", ""));
        if (c == null) return 404;
        c.abuseReports++;
        return 200;
    }

    private JsonObject commentsForGame(String gameId) {
        JsonObject g = gameId == null ? null : game(gameId);
        JsonArray list = new JsonArray();
        for (Comment c : comments) {
            if (g == null || !c.gameId.equals(str(g, "id"))) continue;
            Client author = clients.get(c.clientId);
            JsonObject item = new JsonObject();
            item.addProperty("id", c.id);
            item.addProperty("text", c.text);
            item.addProperty("timestamp", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(c.time));
            Integer r = author.ratings.get(c.gameId);
            item.addProperty("userRating", r == null ? "0" : String.valueOf(r));
            item.add("user", userInfo(author).get("user"));
            list.add(item);
        }
        JsonObject o = new JsonObject();
        o.add("comments", list);
        return o;
    }

    // ---------------------------------------------------------------- ads

    /** The featured games that carry an ad source, with beacons back to this server. */
    private JsonObject adsFetch(Client client, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject g : games) {
            if (!g.get("featured").getAsBoolean() || g.get("adSource").isJsonNull()) continue;
            String source = str(g, "adSource");
            String id = str(g, "id");
            JsonObject ad = new JsonObject();
            ad.addProperty("id", id);
            ad.addProperty("title", str(g, "title"));
            ad.addProperty("bundleID", str(g, "packageName"));
            ad.addProperty("videoURL", str(g, "videoURL"));
            ad.addProperty("description", str(g, "description"));
            ad.addProperty("iconURL", absolute(base, str(g, "iconURL")));
            ad.addProperty("averageRating", String.format(Locale.US, "%.1f", rating(g)[0]));
            ad.addProperty("price", str(g, "price"));
            ad.addProperty("minOS", str(g, "minOS"));
            ad.addProperty("minDownloads", str(g, "minDownloads"));
            ad.addProperty("publisherName", str(g, "publisherName"));
            JsonArray shots = new JsonArray();
            for (JsonElement s : g.getAsJsonArray("screenshots")) shots.add(absolute(base, s.getAsString()));
            ad.add("screenshots", shots);
            ad.addProperty("url", source.equals("adobe") ? str(g, "packageName")
                    : "https://play.google.com/store/apps/details?id=" + str(g, "packageName"));
            ad.addProperty("impressionTrackURL", base + "ads/track/impression?ad=" + id);
            ad.addProperty("clickTrackURL", base + "ads/track/click?ad=" + id);
            ad.addProperty("source", source);
            ad.addProperty("js", "");
            list.add(ad);
        }
        JsonObject ads = new JsonObject();
        ads.addProperty("notificationFrequency", notificationFrequency);
        ads.add("list", list);
        JsonObject o = new JsonObject();
        o.add("ads", ads);
        return o;
    }

    private int track(Map<String, Integer> counts, String adId) {
        if (adId == null || game(adId) == null) {
            return 404;
        }
        counts.merge(adId, 1, Integer::sum);
        return 200;
    }

    /** impressions is {"source":[{},{}],...}: one object per impression of that source. */
    private JsonObject impressionsComplete(Map<String, String> p) {
        JsonObject impressions = JsonParser.parseString(p.getOrDefault("impressions", "{}")).getAsJsonObject();
        int total = 0;
        for (String source : impressions.keySet()) {
            int n = impressions.getAsJsonArray(source).size();
            adImpressions.merge(source, n, Integer::sum);
            total += n;
        }
        JsonObject o = ok();
        o.addProperty("recorded", total);
        return o;
    }

    // ---------------------------------------------------------------- plumbing

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return o;
    }

    private static double parseDouble(String s, double fallback) {
        try {
            return s == null ? fallback : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Date parseDate(String s) {
        try {
            return s == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 32 x 32 image in one colour taken from the path, so each picture looks different. */
    private static byte[] png(String path) throws IOException {
        int rgb = path.hashCode();
        int size = 32;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}

/*
 * Each request goes through execute, which opens one HttpURLConnection, sets the timeouts and
 * headers, sends any form, reads the status and body, and disconnects. The public methods differ
 * only in what they return from that status and body. One Gson instance serves createFromJson and
 * toJsonString, and the user agent is static state that applies to every later request.
 */
package com.adobe.core.webapis;

import com.adobe.app.AppConfigParams;
import com.adobe.app.AppManager;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.exception.NoConnectionException;
import com.adobe.core.exception.TimeOutException;
import com.adobe.mobile_playpanel.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * HTTP and JSON transport of the games web API. Every request carries the client's API level; the
 * server answers 410 when that level is no longer served, which is raised as
 * MainActivity.OutdatedAPIException (thrown by the content posts and posted on AppManager.sBus
 * for all calls). A request that cannot reach the server throws ConnectionException.
 */
public final class Utils {
    private static final String API_LEVEL_HEADER = "X-Api-Level";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setDateFormat(ServerInfo.DATE_FORMAT).create();
    /**
     * An empty value means no User-Agent header is set. The setter maps null to empty, so the
     * isEmpty check in execute never meets null.
     */
    private static String sBrowserUserAgent = "";

    private Utils() {}

    public static String getBrowserUserAgent() {
        return sBrowserUserAgent;
    }

    public static void setBrowserUserAgent(String browserUserAgent) {
        sBrowserUserAgent = browserUserAgent != null ? browserUserAgent : "";
    }

    /**
     * The server's base URL followed by the resource path and, when given, the parameters as a
     * query string.
     */
    public static URI buildURI(String resource, URIParams params) {
        String query = params != null ? params.toString() : "";
        // For example, resource "games/list" with params giving "page=2" becomes base +
        // "games/list?page=2". Null params, or params that print as empty, add no '?'. URI.create
        // rejects characters not allowed in a URI, so params must print as encoded text.
        return URI.create(AppConfigParams.getServerBaseUrl() + resource + (query.isEmpty() ? "" : "?" + query));
    }

    /** GET; the body of a 200 answer, else null. */
    public static String getResponseContent(URI uri) throws ConnectionException {
        // A null form makes execute send a GET.
        Response response = execute(uri, null);
        // Any other status, including 410 and error codes, yields null, so the caller cannot tell
        // an error body from a missing one.
        return response.status == HttpURLConnection.HTTP_OK ? response.body : null;
    }

    /** POST of the parameters as a form; the body of a 200 answer, else null. */
    public static String postResponseContent(URI uri, URIParams params)
            throws ConnectionException, MainActivity.OutdatedAPIException {
        // Null params become an empty string, so this is still a POST, with an empty body.
        Response response = execute(uri, params != null ? params.toString() : "");
        // On this path a 410 both throws here and is posted on the bus inside execute.
        if (response.status == MainActivity.OutdatedAPIException.OUTDATED_API_RESPONSE) {
            throw new MainActivity.OutdatedAPIException();
        }
        return response.status == HttpURLConnection.HTTP_OK ? response.body : null;
    }

    /** POST of the parameters as a form; the HTTP status of the answer. */
    public static int postResponseStatus(URI uri, URIParams params) throws ConnectionException {
        // The status is returned as it is. The body is still read and then dropped.
        return execute(uri, params != null ? params.toString() : "").status;
    }

    public static <T> T createFromJson(String json, Class<T> type) {
        // Gson returns null for null input and throws JsonSyntaxException for malformed JSON.
        return GSON.fromJson(json, type);
    }

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }

    private static Response execute(URI uri, String form) throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            // The same limit applies to connecting and to each read. Either one running out
            // surfaces as SocketTimeoutException and becomes TimeOutException.
            connection.setConnectTimeout(ServerInfo.TIMEOUT);
            connection.setReadTimeout(ServerInfo.TIMEOUT);
            connection.setRequestProperty(API_LEVEL_HEADER, AppConfigParams.getApiLevel());
            if (!sBrowserUserAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", sBrowserUserAgent);
            }
            // A non-null form selects POST. Otherwise the connection keeps its default GET.
            if (form != null) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length must be the byte count, not the character count. "é" is one char but
                // two UTF-8 bytes, so a wrong length would cut the body short or stall it.
                connection.setFixedLengthStreamingMode(body.length);
                // Closing the output stream completes the body before the response code is asked
                // for.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            Response response = new Response();
            // getResponseCode sends the request if it has not been sent yet; for a GET, this is
            // where it goes out.
            response.status = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead. getErrorStream may return null when there is no body, which the next line
            // handles.
            InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in != null ? read(in) : null;
            // The event is posted only once a bus exists. Before that, a 410 reaches only callers
            // that check the status.
            if (response.status == MainActivity.OutdatedAPIException.OUTDATED_API_RESPONSE && AppManager.sBus != null) {
                AppManager.sBus.post(new MainActivity.OutdatedAPIException());
            }
            return response;
        } catch (SocketTimeoutException e) {
            // The specific socket exceptions are caught before IOException because they are
            // subclasses of it and would otherwise be caught there.
            throw new TimeOutException(uri.toString(), e);
        } catch (UnknownHostException | ConnectException e) {
            throw new NoConnectionException(uri.toString(), e);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from toURL when the URI is not absolute, for example
            // when the base URL is empty. It is reported as a connection failure as well.
            throw new ConnectionException(uri.toString(), e);
        } finally {
            // Disconnects whenever a connection was opened, on success and on every exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    /**
     * Holds one answer so that execute can return both values and close the connection before the
     * callers decide.
     */
    private static final class Response {
        int status;
        String body;
    }
}

/*
 * Stand-in for the documents server of 001_com (the host that the app's BNDOCS_URL setting names):
 * under DOCS_PATH, VERSION/manifest.json lists each document of documents.tsv with the URL of its
 * page on this server, and VERSION/NAME.html is that page, a plain page with the document's title
 * and the country and locale that the app filled into the URL. Anything else is 404.
 */
package cloudapi;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class DocumentPages {

    /** The folder of the document manifests, one folder per app version below it. */
    static final String DOCS_PATH = "/services/cms/doc/modern/android/";

    private final Map<String, String> titles = new LinkedHashMap<>();

    DocumentPages() throws IOException {
        for (String[] row : CloudApiServer.readTable("documents.tsv")) {
            titles.put(row[0], row[1]);
        }
    }

    void serve(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(DOCS_PATH.length()).split("/");
        String body = null;
        String type = "text/html; charset=utf-8";
        if (path.length == 2 && path[1].equals("manifest.json")) {
            String folder = "http://" + exchange.getRequestHeaders().getFirst("Host") + DOCS_PATH + path[0] + "/";
            StringBuilder json = new StringBuilder("{");
            titles.keySet().forEach(name -> json.append(json.length() > 1 ? "," : "").append('"').append(name)
                    .append("\":{\"url\":\"").append(folder).append(name).append(".html?cor={cor}&loc={loc}\"}"));
            body = json.append('}').toString();
            type = "application/json";
        } else if (path.length == 2 && path[1].endsWith(".html") && titles.containsKey(path[1].replace(".html", ""))) {
            String title = titles.get(path[1].replace(".html", ""));
            String query = exchange.getRequestURI().getQuery();
            body = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                    + (query == null ? "" : query.replace("&", ", ")) + "</p></body></html>";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

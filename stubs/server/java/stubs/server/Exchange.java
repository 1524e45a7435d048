/*
 * Wraps one exchange of the JDK's built-in HTTP server. Reading helpers give the method, the
 * lower-cased Host without its port, the raw path, the headers, the bearer token and the query or
 * form parameters. The send, file and json methods write the answer. The request body is read once
 * and cached in m_body, so body, json and params can each be called again. An empty answer is sent
 * with length -1, which the JDK server takes as no body. json(int, Object) writes a JsonElement
 * with toString and any other value through Gson.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** One request to the stand-in and its answer. */
public final class Exchange {

    private static final Gson GSON = new Gson();

    private final HttpExchange m_exchange;
    private String m_body;

    Exchange(HttpExchange exchange) {
        m_exchange = exchange;
    }

    public String method() {
        return m_exchange.getRequestMethod();
    }

    /** The host the request was sent to, without the port. */
    public String host() {
        String host = m_exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    public String path() {
        return m_exchange.getRequestURI().getRawPath();
    }

    public String header(String name) {
        return m_exchange.getRequestHeaders().getFirst(name);
    }

    /** The bearer token of the Authorization header, or null. */
    public String bearer() {
        String auth = header("Authorization");
        return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
    }

    /** A claim of the bearer token's JWT payload (not verified), or null. */
    public String claim(String name) {
        String[] parts = bearer() == null ? new String[0] : bearer().split("\\.");
        try {
            JsonElement value = JsonParser.parseString(new String(java.util.Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject().get(name);
            return value != null && !value.isJsonNull() ? value.getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The query parameters, decoded; also the form fields of a url-encoded body. */
    public Map<String, String> params() throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(m_exchange.getRequestURI().getRawQuery(), params);
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body(), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public String body() throws IOException {
        if (m_body == null) {
            m_body = new String(m_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        return m_body;
    }

    /** The body parsed as JSON (JsonNull if empty). */
    public JsonElement json() throws IOException {
        String body = body();
        return body.isEmpty() ? com.google.gson.JsonNull.INSTANCE : JsonParser.parseString(body);
    }

    public void send(int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        m_exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        m_exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = m_exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Answers with a file's bytes, last modified at {@code lastModified} (seconds); a HEAD request gets its headers only. */
    public void file(String contentType, byte[] bytes, long lastModified) throws IOException {
        m_exchange.getResponseHeaders().set("Content-Type", contentType);
        m_exchange.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.Instant.ofEpochSecond(lastModified).atZone(java.time.ZoneOffset.UTC)));
        if ("HEAD".equals(method())) {
            m_exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            m_exchange.sendResponseHeaders(200, -1);
            return;
        }
        m_exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = m_exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers with {@code value} as JSON (a JsonElement or any object Gson can write). */
    public void json(int status, Object value) throws IOException {
        send(status, "application/json", value instanceof JsonElement ? value.toString() : GSON.toJson(value));
    }
}

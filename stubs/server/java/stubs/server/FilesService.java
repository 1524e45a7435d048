package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the plain file hosts the app downloads from (not the vendor's servers): the web resources that the
 * chayns API lists (data/chayns/resources.json) on frontend.example, Last-Modified being their listed timestamp, and
 * the radio stream's playlists on radio.example; the files are data/files/&lt;host&gt;/&lt;path&gt;. A client that accepts
 * gzip gets the file gzipped, as a web server would send it.
 */
final class FilesService {

    private static final Map<String, String> TYPES = Map.of("js", "text/javascript; charset=utf-8", "css", "text/css; charset=utf-8",
            "m3u", "audio/x-mpegurl", "pls", "audio/x-scpls");

    private final Store m_store;

    private FilesService(Store store) {
        m_store = store;
    }

    static void register(BackendServer server) {
        FilesService service = new FilesService(server.store());
        server.route("frontend.example", "/", service::handle);
        server.route("radio.example", "/", service::handle);
    }

    private void handle(Exchange ex) throws IOException {
        Path file = Paths.get(System.getProperty("stub.data", "stubs/server/data"), "files", ex.host()).resolve(ex.path().substring(1)).normalize();
        String extension = file.toString().substring(file.toString().lastIndexOf('.') + 1);
        if (!file.startsWith(Paths.get(System.getProperty("stub.data", "stubs/server/data"), "files")) || !Files.isRegularFile(file)) {
            ex.send(404, "text/plain", "no file " + ex.path());
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", TYPES.getOrDefault(extension, "application/octet-stream"));
        for (JsonElement r : m_store.data("chayns/resources").getAsJsonObject().getAsJsonArray("resources")) {
            JsonObject resource = r.getAsJsonObject();
            String url = resource.has("downloadUrl") ? resource.get("downloadUrl").getAsString() : resource.get("url").getAsString();
            if (url.replaceAll("\\?.*", "").equals("https://" + ex.host() + ex.path())) {
                headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Instant.ofEpochSecond(resource.get("timestamp").getAsLong()).atOffset(ZoneOffset.UTC)));
            }
        }
        byte[] body = Files.readAllBytes(file);
        String accepted = ex.header("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            headers.put("Content-Encoding", "gzip");
        }
        ex.send(200, headers, body);
    }
}

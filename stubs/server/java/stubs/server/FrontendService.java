package stubs.server;

import com.google.gson.JsonElement;

import java.io.IOException;

/**
 * Stand-in for the web frontend host frontend.example (not the vendor's server): the files of data/frontend/ under
 * their path, each last modified at the timestamp that the web resources list (data/chayns/resources.json) gives the
 * resource of that URL, as ResourceService checks before it caches a resource.
 */
final class FrontendService {

    private final Store m_store;

    private FrontendService(Store store) {
        m_store = store;
    }

    static void register(BackendServer server) {
        server.route("frontend.example", "/", new FrontendService(server.store())::handle);
    }

    private void handle(Exchange ex) throws IOException {
        byte[] bytes = m_store.file("frontend" + ex.path());
        if (bytes == null) {
            ex.send(404, "text/plain", "no file " + ex.path());
            return;
        }
        long lastModified = 0;
        String url = "https://frontend.example" + ex.path();
        for (JsonElement resource : m_store.data("chayns/resources").getAsJsonObject().getAsJsonArray("resources")) {
            String download = resource.getAsJsonObject().has("downloadUrl") ? resource.getAsJsonObject().get("downloadUrl").getAsString() : "";
            if (url.equals(resource.getAsJsonObject().get("url").getAsString()) || url.equals(download.split("\\?")[0])) {
                lastModified = resource.getAsJsonObject().get("timestamp").getAsLong();
            }
        }
        String type = ex.path().endsWith(".js") ? "application/javascript; charset=utf-8" : ex.path().endsWith(".css") ? "text/css; charset=utf-8" : "application/octet-stream";
        ex.file(type, bytes, lastModified);
    }
}

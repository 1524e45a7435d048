package stubs.server;

import java.io.IOException;

/**
 * Stand-in for the radio stream's host radio.example (not the vendor's server): the playlists of data/radio/ under
 * their path, as AudioStreamService reads them before it plays the stream.
 */
final class RadioService {

    private final Store m_store;

    private RadioService(Store store) {
        m_store = store;
    }

    static void register(BackendServer server) {
        server.route("radio.example", "/", new RadioService(server.store())::handle);
    }

    private void handle(Exchange ex) throws IOException {
        byte[] bytes = m_store.file("radio" + ex.path());
        if (bytes == null) {
            ex.send(404, "text/plain", "no file " + ex.path());
            return;
        }
        ex.file(ex.path().endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl", bytes, 0);
    }
}

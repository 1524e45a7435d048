package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the app version check of sub25.vendor.example (not the vendor's server): the form that
 * ClientVersionChecker posts (appname, vintern = version code, …) is answered in its plain-text format from
 * data/versioncheck.json: RESULT=STOP below minimumVersion, RESULT=WARNING below currentVersion, else RESULT=OK (with the
 * intro text and its timestamp when the file has one).
 */
final class VersionCheckService {

    private final Store m_store;

    private VersionCheckService(Store store) {
        m_store = store;
    }

    static void register(BackendServer server) {
        server.route("sub25.vendor.example", "/iphonerep/versioncheck/versioncheck.aspx", new VersionCheckService(server.store())::handle);
    }

    private void handle(Exchange ex) throws IOException {
        Map<String, String> form = ex.params();
        int version;
        try {
            version = Integer.parseInt(form.get("vintern"));
        } catch (RuntimeException e) {
            ex.send(400, "text/plain", "RESULT=ERROR");
            return;
        }
        JsonObject check = m_store.data("versioncheck").getAsJsonObject();
        String answer;
        if (version < check.get("minimumVersion").getAsInt()) {
            answer = "RESULT=STOP\nTEXT=" + check.get("stopText").getAsString();
        } else if (version < check.get("currentVersion").getAsInt()) {
            answer = "RESULT=WARNING\nTEXT=" + check.get("warningText").getAsString();
        } else if (check.has("introText")) {
            answer = "RESULT=OK\nINTROTEXT=" + check.get("introText").getAsString() + "#END\nINTROTEXTTS=" + check.get("introTimestamp").getAsString();
        } else {
            answer = "RESULT=OK";
        }
        ex.send(200, "text/plain", answer);
    }
}

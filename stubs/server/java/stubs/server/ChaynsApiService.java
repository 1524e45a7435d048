package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the chayns API that ChaynsAPIClient calls (not the vendor's server): the paths of ChaynsService below
 * {@code /<api version>/<siteID>/<locationID>} on the hosts of chayns_api_URL and chayns_api_URL_DEBUG. It answers
 * from data/chayns/*.json in the envelope {@code {"success", "data", "timestamp"}}; what is posted (device token and
 * push settings, user push settings, myChayns push) is stored and answered back. The user's data needs a bearer token;
 * the user is the one the token names (its PersonID, as the sign-in stand-in issued it).
 */
final class ChaynsApiService {

    private final Store m_store;

    private ChaynsApiService(Store store) {
        m_store = store;
    }

    static void register(BackendServer server) {
        ChaynsApiService service = new ChaynsApiService(server.store());
        server.route("api.example", "/", service::handle);
        server.route("api-debug.example", "/", service::handle);
    }

    private void handle(Exchange ex) throws IOException {
        String[] parts = ex.path().split("/");
        if (parts.length < 5) {
            fail(ex, 404, "no endpoint " + ex.path());
            return;
        }
        String[] p = Arrays.copyOfRange(parts, 4, parts.length);
        String call = ex.method() + " " + String.join("/", p);
        boolean user = p[0].equals("user");
        if (user && ex.bearer() == null) {
            fail(ex, 401, "token required");
            return;
        }
        switch (call.replaceAll("/\\d+", "/#")) {
            case "GET device/settings":
                JsonObject device = m_store.data("chayns/settings").getAsJsonObject().getAsJsonObject("device");
                copy("chayns/device/pushSettings", device, "pushSettings");
                copy("chayns/device/token", device, "token");
                ok(ex, device, 0);
                return;
            case "PUT device/pushsettings":
                save(ex, "chayns/device/pushSettings", ex.json());
                return;
            case "POST device/token":
                save(ex, "chayns/device/token", ex.json().getAsJsonObject().get("token"));
                return;
            case "GET location/settings":
                JsonObject location = m_store.data("chayns/settings").getAsJsonObject().getAsJsonObject("location");
                copy("chayns/location/forceLogin", location, "forceLogin"); // as the site's admin set it
                ok(ex, location, 0);
                return;
            case "GET locations/#/tapps":
                ok(ex, tapps().get("tapps"), tapps().get("timestamp").getAsInt());
                return;
            case "GET tapps/#":
                JsonObject tapp = find(tapps().getAsJsonArray("tapps"), "id", p[1]);
                if (tapp == null) {
                    fail(ex, 404, "no tapp " + p[1]);
                } else {
                    JsonArray one = new JsonArray();
                    one.add(tapp);
                    ok(ex, one, tapps().get("timestamp").getAsInt());
                }
                return;
            case "GET locations/#/suffixes":
                ok(ex, tapps().get("suffixes"), 0);
                return;
            case "GET tapps/#/suffix":
                JsonArray suffixes = new JsonArray();
                for (JsonElement s : tapps().getAsJsonArray("suffixes")) {
                    if (s.getAsJsonObject().get("tappId").getAsString().equals(p[1])) {
                        suffixes.add(s);
                    }
                }
                ok(ex, suffixes, 0);
                return;
            case "GET user":
                JsonElement person = m_store.data("chayns/user").getAsJsonObject().getAsJsonObject("users").get(String.valueOf(ex.claim("PersonID")));
                if (person == null) {
                    fail(ex, 404, "unknown user");
                } else {
                    ok(ex, person, 0);
                }
                return;
            case "GET user/pushsettings":
                JsonElement saved = m_store.get("chayns/user/pushSettings");
                ok(ex, saved != null ? saved : m_store.data("chayns/user").getAsJsonObject().get("pushSettings"), 0);
                return;
            case "PUT user/pushsettings":
                save(ex, "chayns/user/pushSettings", ex.json());
                return;
            case "GET chaynsid/#/area":
                ok(ex, m_store.data("chayns/chaynsid").getAsJsonObject().get("area"), 0);
                return;
            case "GET chaynsid/content/#":
            case "GET chaynsid/caption/#":
                String list = p[1].equals("content") ? "contents" : "captions";
                JsonObject item = find(m_store.data("chayns/chaynsid").getAsJsonObject().getAsJsonArray(list), "id", p[2]);
                if (item == null) {
                    fail(ex, 404, "no " + p[1] + " " + p[2]);
                } else {
                    ok(ex, item, 0);
                }
                return;
            case "GET locations/#/resources":
                JsonObject resources = m_store.data("chayns/resources").getAsJsonObject();
                int timestamp = 0;
                for (JsonElement r : resources.getAsJsonArray("resources")) {
                    timestamp = Math.max(timestamp, r.getAsJsonObject().get("timestamp").getAsInt());
                }
                ok(ex, resources, timestamp);
                return;
            case "GET locations/#/ads":
                ok(ex, m_store.data("chayns/ads").getAsJsonObject().get("ads"), 0);
                return;
            case "GET beacons/#":
                ok(ex, m_store.data("chayns/ads").getAsJsonObject().get("beacons"), 0);
                return;
            case "GET mychayns/push/#":
                JsonElement push = m_store.get("chayns/mychayns/push");
                ok(ex, push != null ? push : m_store.data("chayns/mychayns"), 0);
                return;
            case "PUT mychayns/push":
                save(ex, "chayns/mychayns/push", ex.json());
                return;
            default:
                fail(ex, 404, "no endpoint " + call);
        }
    }

    private JsonObject tapps() {
        return m_store.data("chayns/tapps").getAsJsonObject();
    }

    private void copy(String key, JsonObject into, String name) {
        if (m_store.get(key) != null) {
            into.add(name, m_store.get(key));
        }
    }

    /** The object whose {@code field} is {@code value}, searched through the nested "tapps" too. */
    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (o.get(field).getAsString().equals(value)) {
                return o;
            }
            JsonObject inner = o.has("tapps") ? find(o.getAsJsonArray("tapps"), field, value) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private void save(Exchange ex, String key, JsonElement value) throws IOException {
        m_store.put(key, value);
        ok(ex, null, 0);
    }

    private static void ok(Exchange ex, JsonElement data, int timestamp) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        if (data != null) {
            answer.add("data", data);
        }
        if (timestamp > 0) {
            answer.addProperty("timestamp", timestamp);
        }
        ex.json(200, answer);
    }

    private static void fail(Exchange ex, int status, String error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("error", error);
        ex.json(status, answer);
    }
}

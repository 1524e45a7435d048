/*
 * Keeps each button's registrations as one JSON array in the Store under repeatedActions/ followed
 * by the identifier. The identifier comes from the path after Button/, or else from the body.
 * handle is synchronized, so the read, change and put of that array never interleave between
 * requests. A new registration first drops any earlier one for the same click type. Click types
 * are matched by JSON equality, so a numeric 1 and a string "1" do not match.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stand-in for the repeated-actions service of the Flic buttons (not the vendor's server), on
 * api.vendor.example/repeatedActions/v1/: a button (its identifier) is registered for an action of
 * data/repeatedActions.json per click type; a click executes the actions registered for it. Needs a bearer token.
 * <ul>
 * <li>POST Button/ {identifier, actionId, clickType, overrideBehaviour}: registers, answers the button's registrations;</li>
 * <li>DELETE Button/&lt;identifier&gt; {identifier, clickType}: removes that click type's registration;</li>
 * <li>POST execute/ {identifier, clickType}: answers the actions executed (404 if none is registered).</li>
 * </ul>
 */
final class RepeatedActionsService {

    private static final String PREFIX = "/repeatedActions/v1/";

    private final Store m_store;

    private RepeatedActionsService(Store store) {
        m_store = store;
    }

    static void register(BackendServer server) {
        server.route("api.vendor.example", PREFIX, new RepeatedActionsService(server.store())::handle);
    }

    private synchronized void handle(Exchange ex) throws IOException {
        if (ex.bearer() == null) {
            ex.send(401, "text/plain", "token required");
            return;
        }
        String path = ex.path().substring(PREFIX.length());
        JsonObject body = ex.json().isJsonObject() ? ex.json().getAsJsonObject() : new JsonObject();
        String identifier = path.startsWith("Button/") && path.length() > 7 ? path.substring(7) : string(body, "identifier");
        if (identifier == null) {
            ex.send(400, "text/plain", "identifier required");
            return;
        }
        String key = "repeatedActions/" + identifier;
        JsonArray registrations = m_store.get(key) != null ? m_store.get(key).getAsJsonArray() : new JsonArray();
        String call = ex.method() + " " + (path.startsWith("Button/") ? "Button/" : path);
        switch (call) {
            case "POST Button/":
                JsonObject action = action(body.get("actionId"));
                if (action == null) {
                    ex.send(404, "text/plain", "no action " + body.get("actionId"));
                    return;
                }
                remove(registrations, body.get("clickType"));
                JsonObject registration = new JsonObject();
                registration.addProperty("identifier", identifier);
                registration.add("actionId", action.get("actionId"));
                registration.add("clickType", body.get("clickType"));
                registration.add("overrideBehaviour", body.get("overrideBehaviour"));
                registrations.add(registration);
                m_store.put(key, registrations);
                ex.json(200, registrations);
                return;
            case "DELETE Button/":
                if (!remove(registrations, body.get("clickType"))) {
                    ex.send(404, "text/plain", "not registered");
                    return;
                }
                m_store.put(key, registrations);
                JsonObject removed = new JsonObject();
                removed.addProperty("identifier", identifier);
                removed.add("clickType", body.get("clickType"));
                ex.json(200, removed);
                return;
            case "POST execute/":
                JsonArray executed = new JsonArray();
                for (JsonElement r : registrations) {
                    if (r.getAsJsonObject().get("clickType").equals(body.get("clickType"))) {
                        executed.add(action(r.getAsJsonObject().get("actionId")));
                    }
                }
                if (executed.size() == 0) {
                    ex.send(404, "text/plain", "no action for this click");
                    return;
                }
                ex.json(200, executed);
                return;
            default:
                ex.send(404, "text/plain", "no endpoint " + ex.path());
        }
    }

    private JsonObject action(JsonElement actionId) {
        for (JsonElement a : m_store.data("repeatedActions").getAsJsonObject().getAsJsonArray("actions")) {
            if (a.getAsJsonObject().get("actionId").equals(actionId)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean remove(JsonArray registrations, JsonElement clickType) {
        for (int i = 0; i < registrations.size(); i++) {
            if (registrations.get(i).getAsJsonObject().get("clickType").equals(clickType)) {
                registrations.remove(i);
                return true;
            }
        }
        return false;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}

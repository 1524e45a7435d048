package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stand-in for the account service's Airdentify resource (api.vendor.example/AccountService/v1.0/Airdentify, not the
 * vendor's server): GET ?PersonId= answers the person's Airdentify range {"range"}, PATCH {"range"} sets it. Only the
 * signed-in person (the PersonID of the bearer token) may read or set their own; ranges start from
 * data/airdentify.json (else 0) and what is set is kept for the server's life.
 */
final class AccountService {

    private final Store m_store;

    private AccountService(Store store) {
        m_store = store;
    }

    static void register(BackendServer server) {
        server.route("api.vendor.example", "/AccountService/v1.0/Airdentify", new AccountService(server.store())::handle);
    }

    private void handle(Exchange ex) throws IOException {
        String person = ex.params().get("PersonId");
        if (ex.claim("PersonID") == null) {
            ex.json(401, message("token required"));
            return;
        }
        if (person == null || !person.equals(ex.claim("PersonID"))) {
            ex.json(403, message("not your person"));
            return;
        }
        if (ex.method().equals("PATCH")) {
            JsonElement body = ex.json();
            if (!body.isJsonObject() || !body.getAsJsonObject().has("range")) {
                ex.json(400, message("range required"));
                return;
            }
            m_store.put("airdentify/" + person, body.getAsJsonObject().get("range"));
        } else if (!ex.method().equals("GET")) {
            ex.json(405, message(ex.method()));
            return;
        }
        JsonElement range = m_store.get("airdentify/" + person);
        if (range == null) {
            range = m_store.data("airdentify").getAsJsonObject().getAsJsonObject("ranges").get(person);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("range", range != null ? range.getAsInt() : 0);
        ex.json(200, answer);
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("error", text);
        return message;
    }
}

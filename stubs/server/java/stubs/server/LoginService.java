/*
 * Routes each call under /v2/ by its exact path. Sign-in and renewal give a random UUID as the
 * long token, which is kept in the Store under login/long/ with the user's alias. Short, id and
 * device tokens are HS256 JWTs that jwt builds and verify checks. Renewal and invalidtoken mark a
 * token under login/revoked/, and from then on userOfLongToken and verify refuse it. An id token
 * needs a short JWT that is still valid, while short tokens need a long token and device tokens a
 * listed device token. The signing key exists only in this instance, so JWTs issued before a
 * restart fail verification. Any case that breaks out of the switch answers 401.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the sign-in service of auth.chayns.net (not the vendor's server): signs in the users and devices of
 * data/login.json, answers an opaque long token for a user and password (or a provider's access token the file
 * lists), renews it, and answers JWT-shaped short, id and device access tokens (HS256 with a key made at start)
 * whose payload holds the user's claims. Revoked, renewed, unknown or expired tokens get 401.
 */
public final class LoginService {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final Store m_store;
    private final JsonObject m_data;
    private final byte[] m_key = new byte[32];

    private LoginService(Store store) {
        m_store = store;
        m_data = store.data("login").getAsJsonObject();
        new SecureRandom().nextBytes(m_key);
    }

    public static void register(BackendServer server) {
        LoginService service = new LoginService(server.store());
        server.route("auth.chayns.net", "/v2/", service::handle);
    }

    private void handle(Exchange ex) throws IOException {
        JsonObject body = ex.json().isJsonObject() ? ex.json().getAsJsonObject() : new JsonObject();
        String bearer = ex.bearer();
        JsonObject user;
        switch (ex.path()) {
            case "/v2/login":
                user = signIn(body);
                if (user != null) {
                    answer(ex, longToken(user), -1);
                    return;
                }
                break;
            case "/v2/login/renew":
                user = userOfLongToken(bearer);
                if (user != null) {
                    revoke(bearer);
                    answer(ex, longToken(user), -1);
                    return;
                }
                break;
            case "/v2/token":
                user = userOfLongToken(bearer);
                if (user != null) {
                    answer(ex, jwt(user, "short", body), m_data.get("shortTokenSeconds").getAsInt());
                    return;
                }
                break;
            case "/v2/idtoken":
                JsonObject payload = verify(bearer);
                if (payload != null && "short".equals(payload.get("type").getAsString())) {
                    answer(ex, jwt(find("users", "alias", payload.get("sub").getAsString()), "id", body), -1);
                    return;
                }
                break;
            case "/v2/devicetoken":
                user = find("devices", "deviceToken", bearer);
                if (user != null) {
                    answer(ex, jwt(user, "device", body), m_data.get("shortTokenSeconds").getAsInt());
                    return;
                }
                break;
            case "/v2/invalidtoken":
                revoke(body.has("token") ? body.get("token").getAsString() : null);
                ex.json(200, new JsonObject());
                return;
            default:
                ex.send(404, "text/plain", "unknown call " + ex.path());
                return;
        }
        ex.send(401, "text/plain", "unauthorized");
    }

    private JsonObject signIn(JsonObject body) {
        String loginType = body.has("loginType") ? body.get("loginType").getAsString() : "";
        if ("Tobit".equals(loginType)) {
            JsonObject user = body.has("alias") ? find("users", "alias", body.get("alias").getAsString()) : null;
            boolean match = user != null && body.has("password") && MessageDigest.isEqual(
                    user.get("password").getAsString().getBytes(StandardCharsets.UTF_8),
                    body.get("password").getAsString().getBytes(StandardCharsets.UTF_8));
            return match ? user : null;
        }
        // a provider's sign-in (Facebook, Google, Azure): its access token as the data file lists it for a user
        for (JsonElement e : m_data.getAsJsonArray("users")) {
            JsonObject tokens = e.getAsJsonObject().getAsJsonObject("providerTokens");
            if (tokens != null && tokens.has(loginType) && body.has("accessToken")
                    && tokens.get(loginType).getAsString().equals(body.get("accessToken").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject find(String list, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : m_data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String longToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        m_store.put("login/long/" + token, user.get("alias"));
        return token;
    }

    private JsonObject userOfLongToken(String token) {
        JsonElement alias = token == null ? null : m_store.get("login/long/" + token);
        return alias == null || m_store.get("login/revoked/" + token) != null ? null : find("users", "alias", alias.getAsString());
    }

    private void revoke(String token) {
        if (token != null && !token.isEmpty()) {
            m_store.remove("login/long/" + token);
            m_store.put("login/revoked/" + token, new JsonPrimitive(true));
        }
    }

    private String jwt(JsonObject subject, String type, JsonObject request) {
        JsonObject payload = subject.getAsJsonObject("claims").deepCopy();
        long now = System.currentTimeMillis() / 1000;
        payload.addProperty("type", type);
        payload.addProperty("sub", subject.has("alias") ? subject.get("alias").getAsString() : subject.get("deviceToken").getAsString());
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + m_data.get("shortTokenSeconds").getAsLong());
        payload.addProperty("jti", UUID.randomUUID().toString());
        for (String field : new String[]{"locationId", "siteId"}) {
            if (request.has(field)) {
                payload.add(field, request.get(field));
            }
        }
        String signed = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(payload.toString());
        return signed + "." + B64.encodeToString(sign(signed));
    }

    /** The payload of a JWT that this service signed, that has not expired and is not revoked; else null. */
    private JsonObject verify(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || m_store.get("login/revoked/" + token) != null
                || !MessageDigest.isEqual(B64.encodeToString(sign(parts[0] + "." + parts[1])).getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        JsonObject payload = com.google.gson.JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return payload.get("exp").getAsLong() > System.currentTimeMillis() / 1000 ? payload : null;
    }

    private static String encode(String json) {
        return B64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(m_key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token, and for how many seconds it may be used without renewal (maxAge, for short-lived tokens). */
    private static void answer(Exchange ex, String token, int maxAgeSeconds) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        if (maxAgeSeconds > 0) {
            answer.addProperty("maxAge", maxAgeSeconds);
        }
        ex.json(200, answer);
    }
}

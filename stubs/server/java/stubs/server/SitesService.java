/*
 * Serves four routes from one instance, and each request reads data/sites.json again through
 * Store.data. Search keeps the sites whose lower-cased name or whose siteId contains the
 * lower-cased query. It sorts them by haversine distance only when lat and lng are both given,
 * then pages them with skip (default 0) and take (default 20). Nearby filters by radius (default
 * 5000 metres) and always sorts. Favourites are an array of integer locationIds per PersonID in
 * the Store. favourites(String) returns a deep copy, so a change counts only once it is put back.
 * A POST removes the id before adding it, so the id appears once, at the end.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the site directory services (not the vendor's servers), all on the sites of data/sites.json:
 * a site's settings (sitesettings.example), the site search (search.example), the sites nearby (data.example) and the
 * signed-in person's favourite sites (favourites.example, kept for the server's life and shown in the search).
 */
final class SitesService {

    private static final String FAVOURITES = "/dataagg/v1.0/favourites/location";

    private final Store m_store;

    private SitesService(Store store) {
        m_store = store;
    }

    static void register(BackendServer server) {
        SitesService service = new SitesService(server.store());
        server.route("sitesettings.example", "/v0.5/", service::siteSettings);
        server.route("search.example", "/SiteSearchApi/location/search/", service::search);
        server.route("data.example", "/dataagg/v1.0/location/nearby", service::nearby);
        server.route("favourites.example", FAVOURITES, service::favourites);
    }

    /** GET /v0.5/{locationId}/locationsettings/raw?fields=a,b: the site's settings of those names. */
    private void siteSettings(Exchange ex) throws IOException {
        String[] path = ex.path().split("/");
        JsonObject site = path.length == 5 && path[3].equals("locationsettings") ? site("locationId", path[2]) : null;
        if (site == null) {
            ex.json(404, error("no site " + ex.path()));
            return;
        }
        JsonObject settings = new JsonObject();
        String fields = ex.params().getOrDefault("fields", "");
        for (Map.Entry<String, JsonElement> entry : site.entrySet()) {
            for (String field : fields.split(",")) {
                if (field.trim().equalsIgnoreCase(entry.getKey())) {
                    settings.add(entry.getKey(), entry.getValue());
                }
            }
        }
        ex.json(200, settings);
    }

    /** GET /SiteSearchApi/location/search/{query}/?skip&take[&lat&lng]: the sites whose name or id holds the query. */
    private void search(Exchange ex) throws IOException {
        String rest = ex.path().substring("/SiteSearchApi/location/search/".length());
        String query = URLDecoder.decode(rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest, StandardCharsets.UTF_8)
                .toLowerCase(Locale.ROOT);
        Map<String, String> params = ex.params();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : sites()) {
            JsonObject site = e.getAsJsonObject();
            if (site.get("locationName").getAsString().toLowerCase(Locale.ROOT).contains(query) || site.get("siteId").getAsString().contains(query)) {
                found.add(site);
            }
        }
        boolean withPosition = params.containsKey("lat") && params.containsKey("lng");
        if (withPosition) {
            found.sort(Comparator.comparingDouble(site -> distance(site, params.get("lat"), params.get("lng"))));
        }
        JsonArray favourites = favourites(ex.claim("PersonID"));
        JsonArray answer = new JsonArray();
        for (JsonObject site : page(found, params)) {
            JsonObject result = new JsonObject();
            result.add("LocationId", site.get("locationId"));
            result.add("LocationName", site.get("locationName"));
            result.add("SiteId", site.get("siteId"));
            result.addProperty("IsFavourite", favourites.contains(site.get("locationId")));
            if (withPosition) {
                result.addProperty("distance", Math.round(distance(site, params.get("lat"), params.get("lng"))));
            }
            answer.add(result);
        }
        ex.json(200, answer);
    }

    /** GET /dataagg/v1.0/location/nearby?lat&longi&radius&skip&take: the sites within radius metres, nearest first. */
    private void nearby(Exchange ex) throws IOException {
        Map<String, String> params = ex.params();
        if (!params.containsKey("lat") || !params.containsKey("longi")) {
            ex.json(400, error("lat and longi required"));
            return;
        }
        double radius = Double.parseDouble(params.getOrDefault("radius", "5000"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : sites()) {
            if (distance(e.getAsJsonObject(), params.get("lat"), params.get("longi")) <= radius) {
                found.add(e.getAsJsonObject());
            }
        }
        found.sort(Comparator.comparingDouble(site -> distance(site, params.get("lat"), params.get("longi"))));
        JsonArray locations = new JsonArray();
        for (JsonObject site : page(found, params)) {
            JsonObject location = new JsonObject();
            location.add("id", site.get("locationId"));
            location.add("name", site.get("locationName"));
            location.add("siteId", site.get("siteId"));
            locations.add(location);
        }
        JsonObject answer = new JsonObject();
        answer.add("locations", locations);
        ex.json(200, answer);
    }

    /** POST .../favourites/location {"id"} adds the site to the person's favourites, DELETE .../{id} removes it. */
    private void favourites(Exchange ex) throws IOException {
        String person = ex.claim("PersonID");
        if (person == null) {
            ex.json(401, error("token required"));
            return;
        }
        JsonArray favourites = favourites(person);
        String id;
        if (ex.method().equals("POST") && ex.path().equals(FAVOURITES)) {
            JsonElement body = ex.json();
            id = body.isJsonObject() && body.getAsJsonObject().has("id") ? body.getAsJsonObject().get("id").getAsString() : null;
        } else if (ex.method().equals("DELETE") && ex.path().startsWith(FAVOURITES + "/")) {
            id = ex.path().substring(FAVOURITES.length() + 1);
        } else {
            ex.json(405, error(ex.method() + " " + ex.path()));
            return;
        }
        if (id == null || site("locationId", id) == null) {
            ex.json(404, error("no site " + id));
            return;
        }
        JsonPrimitive locationId = new JsonPrimitive(Integer.parseInt(id));
        favourites.remove(locationId);
        if (ex.method().equals("POST")) {
            favourites.add(locationId);
        }
        m_store.put("favourites/" + person, favourites);
        ex.json(200, favourites);
    }

    private JsonArray favourites(String person) {
        JsonElement favourites = person != null ? m_store.get("favourites/" + person) : null;
        return favourites != null ? favourites.getAsJsonArray().deepCopy() : new JsonArray();
    }

    private JsonArray sites() {
        return m_store.data("sites").getAsJsonObject().getAsJsonArray("sites");
    }

    private JsonObject site(String field, String value) {
        for (JsonElement e : sites()) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<JsonObject> page(List<JsonObject> sites, Map<String, String> params) {
        int skip = Math.min(sites.size(), Integer.parseInt(params.getOrDefault("skip", "0")));
        int take = Integer.parseInt(params.getOrDefault("take", "20"));
        return sites.subList(skip, Math.min(sites.size(), skip + take));
    }

    /** Metres between the site and the position (haversine). */
    private static double distance(JsonObject site, String lat, String lng) {
        double lat1 = Math.toRadians(site.get("latitude").getAsDouble());
        double lat2 = Math.toRadians(Double.parseDouble(lat));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(lng) - site.get("longitude").getAsDouble());
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}

// TEST STAND-IN, not a real server: a local replacement for the app's web site (www.smokehouse-portal.example:
// /apps/bbq/*.php, /wp-login.php) and for Foursquare's v2 venues API (api.foursquare.com), both on port 80
// of the address that stubs/hosts gives them (127.0.0.1), and the site on 443 over TLS too, with the key
// that the build makes and the tests trust (javax.net.ssl.trustStore). The site's login is TLS only.
// Answers are computed from in-memory state seeded from stubs/site-data.json; the host names reach it through
// -Djdk.net.hosts.file=stubs/hosts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request goes through handle, which reads the whole body and answers a plain-HTTP request to
 * either login path with a 301. Otherwise it runs route while holding LOCK, so the pool threads
 * read and change the shared maps and lists one at a time, and any exception thrown there becomes
 * a 500 reply. route sends Foursquare paths on by prefix, then matches method and path together,
 * and falls back to stored user photos or a 404. The web login ties the two login paths together:
 * a matching form post stores a random token for the user and returns it in a tm_visitor cookie,
 * and login4.php later turns that token back into the user's details. A user's check-ins are their
 * buzz items that name a venue, so posting or deleting buzz also moves the counts, score, rank
 * title and leaderboard derived from them. Site actions answer "1" or "0", an empty list answers
 * "null", and Foursquare answers wrap their result in a meta code and a response object.
 */
public final class SiteServer {
    private static final String DATA_FILE = "stubs/site-data.json";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] VENUE_FIELDS = {"venueId", "name", "address", "city", "state", "phone", "hours",
            "header", "description", "tmRating", "website", "otherUrl", "longitude", "latitude", "foursquareId",
            "source", "snob", "snobLink"};
    private static final String[] FS_FIELDS = {"id", "name", "location", "contact", "stats", "categories"};
    private static final int[] RANKS = {1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 80, 90, 100, 200};
    private static final String[] TITLES = {"Casual Enthusiast", "Enthusiast", "Serious Enthusiast", "Pit Pundit",
            "Meat Head", "Smoker", "BBQ Nut", "BBQ Hound", "BBQ Fiend", "BBQ Addict", "BBQ Junkie", "Connoisseur",
            "Doctor of BBQ", "Rib Wizard", "Grand Master", "High Priest", "Guru", "Oracle"};
    private static final double SEARCH_RADIUS_MILES = 25;

    private static final Object LOCK = new Object();
    private static boolean started;

    // State (guarded by LOCK). Buzz items and comments share one id sequence.
    private static final Map<String, JSONObject> venues = new LinkedHashMap<>();
    private static final List<JSONObject> fsVenues = new ArrayList<>();
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final List<JSONObject> buzz = new ArrayList<>();
    private static final List<JSONObject> comments = new ArrayList<>();
    private static final Map<String, byte[]> photos = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static int nextId = 1;

    private record Reply(int code, String type, byte[] body, String cookie) {}

    /** Starts the server once per JVM; a port already bound (by another class loader's copy) counts as started. */
    public static synchronized void start() {
        if (started) return;
        try {
            // Binds where stubs/hosts points the site's name (127.0.0.1 there).
            InetAddress address = InetAddress.getByName("www.smokehouse-portal.example");
            HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
            HttpsServer tls = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            load(new JSONObject(Files.readString(Path.of(DATA_FILE), StandardCharsets.UTF_8)));
            for (HttpServer s : List.of(server, tls)) {
                s.createContext("/", SiteServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> daemon(new Thread(r, "site-stub"))));
            }
            // The dispatcher threads inherit the daemon flag of the thread that starts the servers.
            Thread starter = daemon(new Thread(() -> {
                server.start();
                tls.start();
            }, "site-stub-start"));
            starter.start();
            starter.join();
            started = true;
        } catch (BindException e) {
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    /** The site's key, from the store that the build makes and the tests trust. */
    private static SSLContext tlsContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // The default provider (Conscrypt under Robolectric): the JDK's own TLS engine fails there,
        // as it asks Conscrypt for EC parameters that Conscrypt does not take.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static Thread daemon(Thread t) {
        t.setDaemon(true);
        return t;
    }

    private static void load(JSONObject seed) throws Exception {
        synchronized (LOCK) {
            for (JSONObject v : list(seed.getJSONArray("venues"))) venues.put(v.getString("venueId"), v);
            fsVenues.addAll(list(seed.getJSONArray("foursquare")));
            for (JSONObject u : list(seed.getJSONArray("users"))) users.put(u.getString("id"), u);
            buzz.addAll(list(seed.getJSONArray("buzz")));
            comments.addAll(list(seed.getJSONArray("comments")));
            for (JSONObject o : buzz) nextId = Math.max(nextId, o.getInt("id") + 1);
            for (JSONObject o : comments) nextId = Math.max(nextId, o.getInt("id") + 1);
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply r;
            String path = ex.getRequestURI().getPath();
            if (!(ex instanceof HttpsExchange) && (path.equals("/wp-login.php") || path.equals("/apps/bbq/login4.php"))) {
                // The login takes no plain HTTP: a browser follows this to https, a post stops here.
                ex.getResponseHeaders().set("Location", "https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
                r = text(301, "moved to https");
            } else {
                try {
                    synchronized (LOCK) {
                        r = route(ex.getRequestMethod(), path,
                                form(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Content-Type"), body);
                    }
                } catch (Exception e) {
                    r = text(500, "error: " + e);
                }
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            if (r.cookie() != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (Exception ignored) { // the client went away
        } finally {
            ex.close();
        }
    }

    private static Reply route(String method, String path, Map<String, String> q, String contentType, byte[] body)
            throws Exception {
        if (path.startsWith("/v2/venues/")) return foursquare(method, path.substring("/v2/venues/".length()), q);
        JSONObject j = method.equals("POST") ? jsonBody(body) : new JSONObject();
        switch (method + " " + path) {
            case "GET /apps/bbq/places_updated.php": return placesUpdated(q);
            case "GET /apps/bbq/buzz.php": return json(200, items(b -> true));
            case "GET /apps/bbq/user_buzz.php": return orNull(items(b -> b.optString("userId").equals(q.get("id"))));
            case "GET /apps/bbq/place_buzz.php": {
                String id = q.getOrDefault("id", "");
                return orNull(items(b -> !id.isEmpty() && b.optString("venueId").equals(id)));
            }
            case "GET /apps/bbq/comments.php": {
                JSONArray out = new JSONArray();
                comments.stream().filter(c -> String.valueOf(c.optInt("itemId")).equals(q.get("id")))
                        .sorted(Comparator.comparing((JSONObject c) -> c.optString("postedDate"))
                                .thenComparing(c -> c.optInt("id")))
                        .forEach(c -> out.put(buzzJson(c, true)));
                return orNull(out);
            }
            case "POST /apps/bbq/set_buzz.php": {
                String venueId = j.optString("venueId", "").trim(), message = j.optString("text", "");
                if (!users.containsKey(j.optString("id")) || (venueId.isEmpty() && message.trim().isEmpty())) return ok(false);
                buzz.add(new JSONObject().put("id", nextId++).put("userId", j.optString("id")).put("postedDate", now())
                        .put("message", message).put("venueId", venueId).put("venueName", j.optString("venueName", "")));
                return ok(true);
            }
            case "POST /apps/bbq/delete_buzz.php": {
                int id = j.optInt("itemId", -1);
                boolean removed = buzz.removeIf(b -> b.optInt("id") == id && b.optString("userId").equals(j.optString("userId")));
                if (removed) comments.removeIf(c -> c.optInt("itemId") == id);
                return ok(removed);
            }
            case "POST /apps/bbq/set_comment.php": {
                int itemId = j.optInt("itemId", -1);
                String message = j.optString("text", "");
                if (!users.containsKey(j.optString("userId")) || message.trim().isEmpty()
                        || buzz.stream().noneMatch(b -> b.optInt("id") == itemId)) return ok(false);
                comments.add(new JSONObject().put("id", nextId++).put("itemId", itemId).put("userId", j.optString("userId"))
                        .put("message", message).put("postedDate", now()));
                return ok(true);
            }
            case "POST /apps/bbq/delete_comment.php":
                return ok(comments.removeIf(c -> c.optInt("id") == j.optInt("itemId", -1)
                        && c.optString("userId").equals(j.optString("userId"))));
            case "POST /apps/bbq/add_venue.php": return addVenue(j);
            case "GET /apps/bbq/user_rank.php": {
                int[] s = stats(q.getOrDefault("id", ""));
                return json(200, new JSONObject().put("score", s[2]).put("checkinCount", s[0]).put("placesCount", s[1]));
            }
            case "GET /apps/bbq/leaderboard.php": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject u : users.values()) {
                    int[] s = stats(u.getString("id"));
                    if (s[0] > 0) rows.add(new JSONObject().put("userId", u.getString("id")).put("name", u.optString("name"))
                            .put("checkinCount", s[0]).put("placesCount", s[1]).put("score", s[2]));
                }
                rows.sort(Comparator.comparing((JSONObject o) -> -o.optInt("score")).thenComparing(o -> o.optString("userId")));
                return json(200, new JSONArray(rows));
            }
            case "POST /apps/bbq/set_user_image.php": {
                Map<String, byte[]> parts = multipart(contentType, body);
                String userId = new String(parts.getOrDefault("userId", new byte[0]), StandardCharsets.UTF_8).trim();
                byte[] photo = parts.get("photo");
                if (!users.containsKey(userId) || photo == null || photo.length == 0) return ok(false);
                photos.put(userId, photo);
                return ok(true);
            }
            case "POST /apps/bbq/login.php": {
                for (JSONObject u : users.values())
                    if (u.optString("email").equalsIgnoreCase(j.optString("email", "")) && u.optString("password").equals(j.optString("pw", "")))
                        return json(200, userInfo(u));
                return text(200, "");
            }
            case "POST /apps/bbq/login4.php": {
                JSONObject u = users.get(tokens.getOrDefault(j.optString("tm_visitor", ""), ""));
                return u == null ? text(200, "") : json(200, userInfo(u));
            }
            case "GET /wp-login.php":
                return "register".equals(q.get("action")) ? html(REGISTER_FORM) : html(LOGIN_FORM);
            case "POST /wp-login.php":
                return "register".equals(q.get("action")) ? register(form(decodeBody(body))) : webLogin(form(decodeBody(body)));
            default:
                break;
        }
        Matcher m = Pattern.compile("/apps/bbq/photos/([^/]+)\\.jpg").matcher(path);
        if (method.equals("GET") && m.matches() && photos.containsKey(m.group(1)))
            return new Reply(200, "image/jpeg", photos.get(m.group(1)), null);
        return text(404, "not found");
    }

    // ---- site: venues ----

    private static Reply placesUpdated(Map<String, String> q) throws Exception {
        Date since = parseDate(q.get("date"));
        if (since == null) return text(400, "bad date");
        String type = q.getOrDefault("type", "");
        JSONArray out = new JSONArray();
        for (JSONObject v : venues.values()) {
            if (type.equals("new") && after(v, "added", since)) out.put(new JSONObject(v, VENUE_FIELDS));
            else if (type.equals("remove") && after(v, "removed", since)) out.put(new JSONObject().put("venueId", v.getString("venueId")));
            else if (type.isEmpty() && after(v, "updated", since) && v.isNull("removed")) out.put(new JSONObject(v, VENUE_FIELDS));
        }
        return orNull(out);
    }

    private static Reply addVenue(JSONObject j) throws Exception {
        String name = j.optString("name", "").trim();
        if (!users.containsKey(j.optString("userId")) || name.isEmpty()) return ok(false);
        int n = 0;
        for (String id : venues.keySet()) if (id.matches("s\\d+")) n = Math.max(n, Integer.parseInt(id.substring(1)));
        JSONObject v = new JSONObject();
        for (String f : VENUE_FIELDS) v.put(f, "");
        String now = now();
        v.put("venueId", "s" + (n + 1)).put("name", name).put("address", j.optString("address", ""))
                .put("city", j.optString("city", "")).put("phone", j.optString("phone", "")).put("tmRating", 0)
                .put("latitude", j.optDouble("lat", 0)).put("longitude", j.optDouble("long", 0)).put("source", 2)
                .put("added", now).put("updated", now).put("removed", JSONObject.NULL);
        venues.put(v.getString("venueId"), v);
        return ok(true);
    }

    // ---- site: buzz, ranks, users ----

    private static JSONArray items(Predicate<JSONObject> filter) {
        JSONArray out = new JSONArray();
        buzz.stream().filter(filter)
                .sorted(Comparator.comparing((JSONObject b) -> b.optString("postedDate")).thenComparing(b -> b.optInt("id")).reversed())
                .forEach(b -> out.put(buzzJson(b, false)));
        return out;
    }

    private static JSONObject buzzJson(JSONObject item, boolean comment) {
        try {
            String userId = item.optString("userId");
            JSONObject u = users.get(userId);
            int id = item.optInt("id");
            String rank = rankTitle(stats(userId)[2]);
            return new JSONObject().put("id", id).put("name", u == null ? "" : u.optString("name")).put("userId", userId)
                    .put("postedDate", item.optString("postedDate")).put("message", item.optString("message", ""))
                    .put("responseCount", comment ? 0 : (int) comments.stream().filter(c -> c.optInt("itemId") == id).count())
                    .put("venueId", comment ? "" : item.optString("venueId", ""))
                    .put("venueName", comment ? "" : item.optString("venueName", ""))
                    .put("rank", rank == null ? JSONObject.NULL : rank);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {checkinCount, placesCount, score} of a user. */
    private static int[] stats(String userId) {
        List<String> checkins = buzz.stream().filter(b -> b.optString("userId").equals(userId))
                .map(b -> b.optString("venueId", "")).filter(v -> !v.isEmpty()).toList();
        int places = (int) checkins.stream().distinct().count();
        return new int[] {checkins.size(), places, 4 * (places + checkins.size())};
    }

    private static String rankTitle(int score) {
        String title = null;
        for (int i = 0; i < RANKS.length; i++) if (score >= RANKS[i]) title = TITLES[i];
        return title;
    }

    private static JSONObject userInfo(JSONObject u) throws Exception {
        return new JSONObject().put("id", u.getString("id")).put("name", u.optString("name"))
                .put("city", u.optString("city")).put("state", u.optString("state"));
    }

    // ---- site: web login and sign-up ----

    private static final String LOGIN_FORM = "<html><body><h1>Log in</h1><form method=\"post\" action=\"/wp-login.php\">"
            + "<p>Username or e-mail <input type=\"text\" name=\"log\"></p><p>Password <input type=\"password\" name=\"pwd\"></p>"
            + "<p><input type=\"submit\" value=\"Log in\"></p></form><p><a href=\"/wp-login.php?action=register\">Register</a></p></body></html>";
    private static final String REGISTER_FORM = "<html><body><h1>Register</h1><form method=\"post\" action=\"/wp-login.php?action=register\">"
            + "<p>Username <input type=\"text\" name=\"user_login\"></p><p>E-mail <input type=\"text\" name=\"user_email\"></p>"
            + "<p>Password <input type=\"password\" name=\"user_pass\"></p><p>City <input type=\"text\" name=\"city\"></p>"
            + "<p>State <input type=\"text\" name=\"state\"></p><p><input type=\"submit\" value=\"Register\"></p></form></body></html>";

    private static Reply webLogin(Map<String, String> f) {
        String log = f.getOrDefault("log", "").trim(), pwd = f.getOrDefault("pwd", "");
        for (JSONObject u : users.values()) {
            if ((u.optString("login").equals(log) || u.optString("email").equalsIgnoreCase(log)) && !pwd.isEmpty()
                    && u.optString("password").equals(pwd)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u.optString("id"));
                Reply page = html("<html><body><h1>Logged in</h1><p>You are now logged in.</p></body></html>");
                return new Reply(200, page.type(), page.body(), "tm_visitor=" + token + "; path=/");
            }
        }
        return html(LOGIN_FORM.replace("<h1>Log in</h1>", "<h1>Error</h1><p>Unknown username or incorrect password.</p>"));
    }

    private static Reply register(Map<String, String> f) throws Exception {
        String login = f.getOrDefault("user_login", "").trim(), email = f.getOrDefault("user_email", "").trim();
        String pass = f.getOrDefault("user_pass", "");
        boolean taken = users.values().stream().anyMatch(u -> u.optString("login").equalsIgnoreCase(login)
                || u.optString("email").equalsIgnoreCase(email));
        if (login.isEmpty() || email.isEmpty() || pass.isEmpty() || taken)
            return html("<html><body><h1>Error</h1><p>Registration failed: fill in every field, or the username or e-mail is taken.</p></body></html>");
        int id = 0;
        for (String k : users.keySet()) if (k.matches("\\d+")) id = Math.max(id, Integer.parseInt(k));
        String newId = String.valueOf(id + 1);
        users.put(newId, new JSONObject().put("id", newId).put("login", login).put("email", email).put("password", pass)
                .put("name", login).put("city", f.getOrDefault("city", "").trim()).put("state", f.getOrDefault("state", "").trim()));
        return html("<html><body><h1>Account created</h1><p>Your account was created. You can now <a href=\"/wp-login.php\">log in</a>.</p></body></html>");
    }

    // ---- Foursquare ----

    private static Reply foursquare(String method, String id, Map<String, String> q) throws Exception {
        if (!method.equals("GET")) return text(404, "not found");
        if (q.getOrDefault("client_id", "").isEmpty() || q.getOrDefault("client_secret", "").isEmpty()) return meta(400);
        if (id.equals("search")) {
            double lat, lng;
            int limit;
            try {
                String[] ll = q.getOrDefault("ll", "").split(",");
                lat = Double.parseDouble(ll[0].trim());
                lng = Double.parseDouble(ll[1].trim());
                limit = Integer.parseInt(q.getOrDefault("limit", "50").trim());
            } catch (RuntimeException e) {
                return meta(400);
            }
            String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject v : fsVenues)
                if (miles(lat, lng, v) <= SEARCH_RADIUS_MILES && fsMatches(v, query)) hits.add(v);
            hits.sort(Comparator.comparingDouble(v -> miles(lat, lng, v)));
            JSONArray out = new JSONArray();
            for (JSONObject v : hits.subList(0, Math.max(0, Math.min(limit, hits.size())))) out.put(new JSONObject(v, FS_FIELDS));
            return fsOk("venues", out);
        }
        for (JSONObject v : fsVenues) {
            if (!v.getString("id").equals(id)) continue;
            List<JSONObject> list = list(v.optJSONArray("tips"));
            list.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("createdAt")).reversed());
            JSONObject venue = new JSONObject(v, FS_FIELDS).put("tips", new JSONObject().put("count", list.size())
                    .put("groups", new JSONArray().put(new JSONObject().put("type", "others").put("items", new JSONArray(list)))));
            return fsOk("venue", venue);
        }
        return meta(404);
    }

    private static boolean fsMatches(JSONObject v, String query) {
        if (v.optString("name").toLowerCase(Locale.ROOT).contains(query)) return true;
        JSONArray cats = v.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++)
            if (cats.optJSONObject(i).optString("name").toLowerCase(Locale.ROOT).contains(query)) return true;
        return false;
    }

    /** Great-circle distance in miles from (lat, lng) to a Foursquare venue. */
    private static double miles(double lat, double lng, JSONObject v) {
        JSONObject loc = v.optJSONObject("location");
        double lat2 = Math.toRadians(loc.optDouble("lat")), lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1, dLng = Math.toRadians(loc.optDouble("lng") - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Reply meta(int code) throws Exception {
        return json(code, new JSONObject().put("meta", new JSONObject().put("code", code)));
    }

    private static Reply fsOk(String key, Object value) throws Exception {
        return json(200, new JSONObject().put("meta", new JSONObject().put("code", 200))
                .put("response", new JSONObject().put(key, value)));
    }

    // ---- helpers ----

    private static Reply reply(int code, String type, String s) {
        return new Reply(code, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply text(int code, String s) { return reply(code, "text/plain", s); }
    private static Reply html(String s) { return reply(200, "text/html", s); }
    private static Reply json(int code, Object o) { return reply(code, "application/json", o.toString()); }
    private static Reply ok(boolean success) { return text(200, success ? "1" : "0"); }
    private static Reply orNull(JSONArray a) { return a.length() == 0 ? text(200, "null") : json(200, a); }

    private static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** Body text: UTF-8 when valid, else ISO-8859-1 (the charset HttpClient's StringEntity(String) sends). */
    private static String decodeBody(byte[] body) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    private static JSONObject jsonBody(byte[] body) {
        try {
            return new JSONObject(decodeBody(body));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date());
    }

    private static Date parseDate(String s) {
        if (s == null) return null;
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s.trim(), pos);
        return pos.getIndex() == s.trim().length() ? d : null;
    }

    private static boolean after(JSONObject v, String key, Date since) {
        Date d = v.isNull(key) ? null : parseDate(v.optString(key));
        return d != null && d.after(since);
    }

    /** Decodes a query string or an application/x-www-form-urlencoded body (first value of each name wins). */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            m.putIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Parses a multipart/form-data body on bytes: part name → part content. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return parts;
        byte[] data = new byte[body.length + 2]; // a leading CRLF lets every delimiter be CRLF--boundary
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delim = ("\r\n--" + b.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headEnd = indexOf(data, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(data, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.ISO_8859_1);
            Matcher n = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
            if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(data, headEnd + 4, next));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) if (data[i + k] != pattern[k]) continue outer;
            return i;
        }
        return -1;
    }
}

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here: a small working replacement on
 * 127.0.0.1 that keeps its state in memory while it runs, seeded from seed.json.
 *
 * <p>The API listens on port 8484 and the accounts site on 18080 under /account-web, the pair the
 * app maps between (AppUtils.getAccountBaseUrl). The accounts site is a plain sign-in stand-in:
 * its authorize page signs in the seed's "me" account at once and redirects with a one-time code.
 */
public final class StubServer {
    public static final int API_PORT = 8484;
    public static final int ACCOUNTS_PORT = 18080;

    private static StubServer running;

    /** A request as the routes see it. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final String contentType;
        public final String bearer;
        public final Matcher match;
        /** The body as it came, for uploads. */
        public final byte[] bodyBytes;
        public final com.sun.net.httpserver.Headers headers;

        Req(String method, String path, Map<String, String> query, byte[] bodyBytes, com.sun.net.httpserver.Headers headers, String bearer, Matcher match) {
            this.bodyBytes = bodyBytes;
            this.headers = headers;
            this.body = new String(bodyBytes, StandardCharsets.UTF_8);
            this.contentType = headers.getFirst("Content-Type");
            this.method = method;
            this.path = path;
            this.query = query;
            this.bearer = bearer;
            this.match = match;
        }

        /** The form fields of an url-encoded body. */
        public Map<String, String> form() {
            return parseQuery(body);
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body.isEmpty() ? "{}" : body);
        }

        public String group(int i) {
            return URLDecoder.decode(match.group(i), StandardCharsets.UTF_8);
        }
    }

    /** A response other than a plain 200 JSON body. */
    public static final class Resp {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        /** A JSON (or HTML) body, or the bytes of a file as they are. */
        public Resp(int status, Object body) {
            this.status = status;
            this.body = body instanceof byte[] ? (byte[]) body : (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
            if (!(body instanceof byte[])) {
                header("Content-Type", this.body.length > 0 && this.body[0] == '<' ? "text/html" : "application/json; charset=utf-8");
            }
        }

        public Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Route {
        Object handle(Req r) throws Exception;
    }

    private final Map<String, List<Object[]>> routes = new HashMap<>();
    private HttpServer api;
    private HttpServer accounts;

    // State, reset to the seed by reset(). Entities are kept as JSON objects in the server's own
    // shape (see seed.json); the routes answer in the shapes the app reads.
    public JSONObject seed;
    public final Map<Integer, JSONObject> accountsById = new LinkedHashMap<>();
    public final Map<String, JSONObject> spaces = new LinkedHashMap<>();
    public final Map<Long, JSONObject> topics = new LinkedHashMap<>();
    public final Map<Long, JSONObject> posts = new LinkedHashMap<>();
    public final Map<Long, JSONObject> talks = new LinkedHashMap<>();
    public final Map<Long, JSONObject> likes = new LinkedHashMap<>();
    /** My read position (last read post id) per topic. */
    public final Map<Long, Long> bookmarks = new HashMap<>();
    /** Free-form state of the route files, cleared by reset(). */
    public final Map<String, Object> data = new HashMap<>();
    private long lastId;
    public final Map<String, Integer> authCodes = new HashMap<>();
    public final Map<String, Integer> accessTokens = new HashMap<>();
    public final Map<String, Integer> refreshTokens = new HashMap<>();
    public final Set<String> devices = new LinkedHashSet<>();
    /** Seconds a new access token lives; tests shorten it to make the app refresh. */
    public int expiresIn = 3600;
    public int me;

    /** Starts the server (or returns the running one), reset to the seed. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            StubServer server = new StubServer();
            server.listen();
            running = server;
        }
        running.reset();
        return running;
    }

    /** Frees the ports, so that another class loader (another Robolectric sandbox) can start one. */
    public static synchronized void stop() {
        if (running != null) {
            running.api.stop(0);
            running.accounts.stop(0);
            running = null;
        }
    }

    public String apiBaseUrl() {
        return "http://127.0.0.1:" + API_PORT;
    }

    public synchronized void reset() {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            accountsById.clear();
            spaces.clear();
            authCodes.clear();
            accessTokens.clear();
            refreshTokens.clear();
            devices.clear();
            topics.clear();
            posts.clear();
            talks.clear();
            likes.clear();
            bookmarks.clear();
            data.clear();
            lastId = 100000;
            expiresIn = 3600;
            me = seed.getInt("me");
            JSONArray accounts = seed.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                a.put("imageUrl", apiBaseUrl() + "/images/account/" + a.getInt("id"));
                a.put("createdAt", "2024-01-01T00:00:00Z");
                a.put("updatedAt", "2024-01-01T00:00:00Z");
                accountsById.put(a.getInt("id"), a);
            }
            JSONArray s = seed.getJSONArray("spaces");
            for (int i = 0; i < s.length(); i++) {
                JSONObject space = s.getJSONObject(i);
                space.put("imageUrl", apiBaseUrl() + "/images/space/" + space.getString("key"));
                spaces.put(space.getString("key"), space);
            }
            putAll(seed.getJSONArray("topics"), topics);
            putAll(seed.getJSONArray("posts"), posts);
            putAll(seed.getJSONArray("talks"), talks);
            putAll(seed.getJSONArray("likes"), likes);
            for (JSONObject post : posts.values()) {
                post.put("updatedAt", post.optString("updatedAt", post.getString("createdAt")));
            }
            JSONObject marks = seed.getJSONObject("bookmarks");
            for (java.util.Iterator<String> it = marks.keys(); it.hasNext(); ) {
                String topicId = it.next();
                bookmarks.put(Long.parseLong(topicId), marks.getLong(topicId));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    private static void putAll(JSONArray array, Map<Long, JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            into.put(o.getLong("id"), o);
        }
    }

    /** A new id for any entity, above every id of the seed. */
    public synchronized long nextId() {
        return ++lastId;
    }

    /** The current time as the server writes times (RFC 3339, UTC). */
    public static String now() {
        return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }

    private void listen() throws IOException {
        routes();
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
        api.createContext("/", this::serve);
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();
        accounts = HttpServer.create(new InetSocketAddress("127.0.0.1", ACCOUNTS_PORT), 0);
        accounts.createContext("/", this::serve);
        accounts.setExecutor(Executors.newCachedThreadPool());
        accounts.start();
    }

    /** Adds a route; a path pattern is a regex over the raw path (no query). Later routes of the same path lose. */
    public void route(String method, String pathPattern, boolean auth, Route route) {
        routes.computeIfAbsent(method, m -> new ArrayList<>()).add(new Object[]{Pattern.compile(pathPattern), auth, route});
    }

    private void routes() {
        // The sign-in stand-in: signs in "me" and sends the browser back with a one-time code.
        route("GET", "/account-web/oauth2/authorize", false, r -> {
            String code = UUID.randomUUID().toString();
            authCodes.put(code, me);
            String redirect = r.query.getOrDefault("redirect_uri", "velvitor://android/");
            // The redirect never carries a state parameter in this stub, unlike OAuth 2.0, where
            // the authorization server returns the client's state unchanged whenever the authorize
            // request included one.
            return new Resp(302, "").header("Location", redirect + "?code=" + code);
        });
        route("POST", "/account-web/oauth2/token", false, r -> {
            Map<String, String> form = r.form();
            Integer account = null;
            // Only grant_type, code and refresh_token are read; client_id and redirect_uri are
            // ignored here. An OAuth 2.0 server rejects a code grant whose redirect_uri differs
            // from the one given at authorize.
            if ("authorization_code".equals(form.get("grant_type"))) {
                account = authCodes.remove(String.valueOf(form.get("code")));
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                account = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            }
            if (account == null) {
                return new Resp(400, new JSONObject().put("error", "invalid_grant").put("message", "The code or token is not valid."));
            }
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            accessTokens.put(access, account);
            refreshTokens.put(refresh, account);
            // expires_in is only reported. An access token stays accepted until reset() or stop(),
            // however small expiresIn is. OAuth 2.0 gives expires_in as the token's lifetime in
            // seconds, after which the server stops accepting it.
            return new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", expiresIn).put("refresh_token", refresh);
        });

        route("GET", "/api/v1/profile", true, r -> new JSONObject().put("account", accountsById.get(me))
            .put("mention", data.containsKey("mention") ? data.get("mention") : JSONObject.NULL));
        // The routes of each part of the app, in files of their own.
        new MainRoutes(this);
        new TopicRoutes(this);
        new PostRoutes(this);
        new MemberRoutes(this);
        new SearchRoutes(this);
        new SettingsRoutes(this);
        new StatusRoutes(this);
        route("POST", "/api/v1/devices/android", true, r -> {
            devices.add(r.form().get("token"));
            return new JSONObject();
        });
        // Anyone holding the token may drop it: a signed-out device forgets its old token too.
        route("DELETE", "/api/v1/devices/android/([^/]+)", false, r -> {
            devices.remove(r.group(1));
            return new JSONObject();
        });
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            resp = dispatch(ex);
        } catch (Exception e) {
            resp = new Resp(500, error("internal_error", String.valueOf(e)));
        }
        byte[] bytes = resp.body;
        if (ex.getRequestMethod().equals("GET") && resp.status == 200) {
            // Every GET answer carries an ETag of its body; a request that names it gets a 304.
            String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "\"";
            resp.header("ETag", etag);
            // If-None-Match is compared as one exact string here. HTTP also allows a
            // comma-separated list of tags, weak W/ tags and "*", none of which gets a 304 from
            // this stub.
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                resp = new Resp(304, null).header("ETag", etag);
                bytes = new byte[0];
            }
        }
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(resp.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private synchronized Resp dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        for (Object[] route : routes.getOrDefault(method, List.of())) {
            Matcher m = ((Pattern) route[0]).matcher(path);
            if (!m.matches()) {
                continue;
            }
            if ((Boolean) route[1] && (bearer == null || !accessTokens.containsKey(bearer))) {
                return new Resp(401, error("unauthorized", "The access token is missing, expired or revoked."));
            }
            Req req = new Req(method, path, parseQuery(ex.getRequestURI().getRawQuery()),
                body.toByteArray(), ex.getRequestHeaders(), bearer, m);
            Object out = ((Route) route[2]).handle(req);
            return out instanceof Resp ? (Resp) out : new Resp(200, out);
        }
        return new Resp(404, error("not_found", method + " " + path));
    }

    static JSONObject error(String error, String message) {
        try {
            return new JSONObject().put("error", error).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return out;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }
}

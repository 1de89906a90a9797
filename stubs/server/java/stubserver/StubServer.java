/* Stand-in for the hotel REST server, which cannot be had: a small working replacement on
 * 127.0.0.1 that answers every endpoint of the app's Api.LuApi (JSON POSTs), the kiosk paper
 * download, the visit's portal page, site images and map tiles. Every answer is computed from
 * the plain data file (see StubData) and from the state it keeps per device: its key and IV,
 * its stay, the hotels it visited, the beacons it is in range of and its event identities. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves HTTP on the loopback address through a four-thread daemon pool, sending each request to
 * handle, which counts it as open, waits while hold(true) is set, and dispatches by path to the
 * JSON API, kiosk download, images, tiles, the paper file or HTML pages. API calls are POSTs whose
 * body carries the device id and secret; each is recorded and answered under the server's lock, so
 * device, stay and beacon state change one request at a time. A Refused becomes a JSON error with
 * its status, other runtime exceptions a 500. Stays expire by the settable clock, checked in
 * liveStay; portal and kiosk find a stay by its random token.
 */
public class StubServer {

    /** A stay: started by a site login (or a beacon), live until it ends or is logged out. */
    public static class Stay {
        public final int hotelId;
        public final String token;
        public final long ends;
        public String pass;
        public String eventKey;

        public Stay(int hotelId, String pass, String token, long ends) {
            this.hotelId = hotelId;
            this.pass = pass;
            this.token = token;
            this.ends = ends;
        }
    }

    /** What the server keeps for one registered device. */
    public static class Device {
        public final String id, secret, rawKey, iv;
        public String name;
        public final JsonObject info = new JsonObject();
        public Stay stay;
        public final LinkedHashSet<Integer> visited = new LinkedHashSet<>();
        public final LinkedHashMap<String, Long> beacons = new LinkedHashMap<>();
        public final Map<String, JsonObject> identities = new HashMap<>();

        Device(String id, String secret, String rawKey, String iv, String name) {
            this.id = id;
            this.secret = secret;
            this.rawKey = rawKey;
            this.iv = iv;
            this.name = name;
        }
    }

    /** A refused request: its HTTP status and the error word of the JSON body. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private final StubData data;
    private final int port;
    private HttpServer server;
    private ExecutorService pool;
    private String base;
    private Clock clock = Clock.systemUTC();
    private int nextId = 1001;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, JsonObject> lastBodies = new HashMap<>();
    private boolean held;
    private int open;
    private long answered;

    public StubServer(Path dataFile, int port) throws IOException {
        this.data = new StubData(dataFile);
        this.port = port;
    }

    /** Reads the data file named by the property stubserver.data, else stubs/server/data.json. */
    public StubServer(int port) throws IOException {
        this(Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json")), port);
    }

    /** Runs the server alone until the process is ended: java stubserver.StubServer [port]. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.start());
        Thread.currentThread().join();
    }

    /** Starts listening on 127.0.0.1 (again on the same port after stop) and returns the base URL, e.g. http://127.0.0.1:PORT. */
    public synchronized String start() throws IOException {
        // Headers and body go out at once, without waiting for the client's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        int again = base == null ? port : Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), again), 0);
        server.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public synchronized String baseUrl() {
        return base;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    // Hooks for tests: read and seed the kept state, see what the app sent, move the clock.

    public StubData data() {
        return data;
    }

    public synchronized Device device(String id) {
        return devices.get(id);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized Device addDevice(String id, String secret, String rawKeyHex, String ivHex, String name) {
        Device d = new Device(id, secret, rawKeyHex, ivHex, name);
        devices.put(id, d);
        return d;
    }

    /** Starts a stay for a device at the hotel of a key, as a site login with that key does. */
    public synchronized Stay seedStay(String deviceId, String key) {
        JsonObject hotel = data.hotelByKey(key);
        return startStay(devices.get(deviceId), hotel, key, hotel.get("stay_hours").getAsLong());
    }

    /** Paths of the API requests received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The last JSON body received at an API path, or null. */
    public synchronized JsonObject lastBody(String path) {
        return lastBodies.get(path);
    }

    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    private long now() {
        return clock.millis() / 1000;
    }

    // ------------------------------------------------------------------ HTTP

    /** While held, requests wait to be answered, as on a slow network. */
    public synchronized void hold(boolean held) {
        this.held = held;
        notifyAll();
    }

    /**
     * True while requests are held or answered, and for 200 ms after, while the app reads the answer.
     * The paper's download, sent as over a slow line, is not waited for.
     */
    public synchronized boolean busy() {
        return open > 0 || System.currentTimeMillis() - answered < 200;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int counted = path.startsWith("/v3/kiosk/download/") ? 0 : 1;
        try {
            synchronized (this) {
                open += counted;
                while (held) wait();
            }
            if (path.startsWith("/v3/kiosk/download/")) {
                kiosk(ex, path.substring("/v3/kiosk/download/".length()));
            } else if (path.startsWith("/v3/")) {
                api(ex, path);
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", StubData.png(64, 48, StubData.colourOf(path.substring(5))), 0);
            } else if (path.startsWith("/tiles/") || path.startsWith("/v4/")) {
                tile(ex, path);
            } else if (path.equals("/files/" + data.paper().getFileName())) {
                send(ex, 200, "application/pdf", Files.readAllBytes(data.paper()), Files.getLastModifiedTime(data.paper()).toMillis());
            } else {
                page(ex, path);
            }
        } catch (Refused r) {
            JsonObject err = new JsonObject();
            err.addProperty("error", r.getMessage());
            err.addProperty("status", r.status);
            send(ex, r.status, "application/json; charset=UTF-8", err.toString().getBytes(StandardCharsets.UTF_8), 0);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
            synchronized (this) {
                open -= counted;
                answered = System.currentTimeMillis();
            }
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] body, long lastModified) throws IOException {
        send(ex, status, type, body, lastModified, body.length);
    }

    /** Sends the headers for a body of the given length, and the body given (the rest to follow). */
    private void send(HttpExchange ex, int status, String type, byte[] body, long lastModified, int length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (lastModified > 0) {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Last-Modified", f.format(new Date(lastModified)));
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private void api(HttpExchange ex, String path) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) throw new Refused(405, "method");
        JsonObject in;
        try {
            in = new JsonParser().parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused(400, "bad_request");
        }
        JsonObject out;
        synchronized (this) {
            requests.add(path);
            lastBodies.put(path, in);
            switch (path) {
                case "/v3/device/register": out = register(in); break;
                case "/v3/device/user": out = deviceUser(auth(in)); break;
                case "/v3/device/update": out = update(auth(in), in); break;
                case "/v3/device/clearUser": out = clearUser(auth(in)); break;
                case "/v3/device/beacons": out = beacons(auth(in), in); break;
                case "/v3/sites/welcome": out = welcome(auth(in)); break;
                case "/v3/sites/login": out = login(auth(in), in); break;
                case "/v3/sites/logout": out = logout(auth(in)); break;
                case "/v3/map/data": out = mapData(auth(in)); break;
                case "/v3/events/login": out = eventLogin(auth(in), in); break;
                case "/v3/sites/search/text": auth(in); out = results(data.searchText(need(in, "query"))); break;
                case "/v3/sites/search/tree": auth(in); out = results(data.searchTree(need(in, "tree"))); break;
                case "/v3/sites/search/geo": out = geo(auth(in), in); break;
                default: throw new Refused(404, "not_found");
            }
        }
        send(ex, 200, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8), 0);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String need(JsonObject o, String name) {
        String s = str(o, name);
        if (s == null) throw new Refused(400, "missing_" + name);
        return s;
    }

    /** The device of the request's auth ({id, secret, appid}, as an object or as JSON text). */
    private Device auth(JsonObject in) {
        JsonElement a = in.get("auth");
        if (a != null && a.isJsonPrimitive()) {
            try {
                a = new JsonParser().parse(a.getAsString());
            } catch (RuntimeException e) {
                a = null;
            }
        }
        Device d = null;
        if (a != null && a.isJsonObject()) {
            String id = str(a.getAsJsonObject(), "id"), secret = str(a.getAsJsonObject(), "secret");
            d = id == null ? null : devices.get(id);
            if (d != null && !d.secret.equals(secret)) d = null;
        }
        if (d == null) throw new Refused(401, "unauthorized");
        return d;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static boolean isHex(String s, int... lengths) {
        if (s == null || !s.matches("[0-9a-fA-F]*")) return false;
        for (int l : lengths) if (s.length() == l) return true;
        return false;
    }

    /** True when build a is older than build b, comparing dot-separated numbers. */
    static boolean older(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = number(x, i), q = number(y, i);
            if (p != q) return p < q;
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("[^0-9].*$", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ------------------------------------------------------------------ device

    private JsonObject register(JsonObject in) {
        String rawKey = str(in, "rawKey"), iv = str(in, "iv");
        if (!isHex(rawKey, 32, 48, 64) || !isHex(iv, 32)) throw new Refused(400, "bad_key");
        String id = String.valueOf(nextId++);
        String prefix = data.root.has("guest_name") ? data.root.get("guest_name").getAsString() : "Guest";
        Device d = addDevice(id, randomHex(16), rawKey, iv, prefix + " " + id);
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().equals("rawKey") && !e.getKey().equals("iv")) d.info.add(e.getKey(), e.getValue());
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", d.id);
        out.addProperty("secret", d.secret);
        return out;
    }

    private JsonObject deviceUser(Device d) {
        JsonObject out = new JsonObject();
        out.addProperty("rawKey", d.rawKey);
        out.addProperty("iv", d.iv);
        out.addProperty("username", d.name);
        return out;
    }

    private JsonObject update(Device d, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().equals("auth")) d.info.add(e.getKey(), e.getValue());
        }
        String name = str(in, "name");
        if (name != null && !name.trim().isEmpty()) d.name = name;
        JsonObject out = new JsonObject();
        out.addProperty("updated", true);
        String build = str(in, "build");
        if (build != null && older(build, data.latestBuild())) out.addProperty("shouldupdate", data.latestBuild());
        return out;
    }

    private JsonObject clearUser(Device d) {
        devices.remove(d.id);
        JsonObject out = new JsonObject();
        out.addProperty("cleared", true);
        return out;
    }

    /** Records entries and exits ("major-minor"); a beacon of a beacon_stay hotel starts a stay. */
    private JsonObject beacons(Device d, JsonObject in) {
        boolean newStay = false;
        if (in.has("out") && in.get("out").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("out")) d.beacons.remove(e.getAsString());
        }
        if (in.has("in") && in.get("in").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("in")) {
                String b = e.getAsString();
                d.beacons.remove(b);
                d.beacons.put(b, now());
                JsonObject h = data.hotelByBeacon(b);
                Stay s = liveStay(d);
                if (h != null && h.get("beacon_stay").getAsBoolean() && (s == null || s.hotelId != h.get("id").getAsInt())) {
                    startStay(d, h, h.get("key").getAsString(), h.get("stay_hours").getAsLong());
                    newStay = true;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("new_stay", newStay);
        JsonObject h = onsite(d);
        out.add("onsite", h == null ? JsonNull.INSTANCE : h.get("id"));
        return out;
    }

    // ------------------------------------------------------------------ sites and stays

    private Stay liveStay(Device d) {
        if (d.stay != null && d.stay.ends <= now()) d.stay = null;
        return d.stay;
    }

    private Stay startStay(Device d, JsonObject hotel, String pass, long hours) {
        int id = hotel.get("id").getAsInt();
        d.stay = new Stay(id, pass, randomHex(8), now() + hours * 3600);
        d.visited.remove(id);
        d.visited.add(id);
        return d.stay;
    }

    /** The hotel of the most recently entered beacon still in range, or null. */
    private JsonObject onsite(Device d) {
        JsonObject found = null;
        for (String b : d.beacons.keySet()) {
            JsonObject h = data.hotelByBeacon(b);
            if (h != null) found = h;
        }
        return found;
    }

    /** Hotels logged into before, latest first, less the one of the live stay. */
    private List<JsonObject> visited(Device d) {
        Stay s = liveStay(d);
        List<JsonObject> list = new ArrayList<>();
        for (int id : d.visited) if ((s == null || s.hotelId != id) && data.hotel(id) != null) list.add(data.hotel(id));
        Collections.reverse(list);
        return list;
    }

    private JsonObject welcome(Device d) {
        JsonObject login = new JsonObject();
        List<JsonObject> visited = visited(d);
        login.addProperty("key", data.feature("key"));
        login.addProperty("visited+key", data.feature("visited+key") && !visited.isEmpty());
        login.addProperty("search_geo", data.feature("search_geo"));
        login.addProperty("search_text", data.feature("search_text"));
        login.add("search_tree", data.feature("search_tree") ? data.tree() : new JsonPrimitive(false));
        login.add("visited", data.sites(visited, base));
        login.add("list", data.sites(data.hotels(), base));

        JsonObject out = new JsonObject();
        out.add("login", login);
        Stay s = liveStay(d);
        if (s != null) {
            JsonObject current = data.site(data.hotel(s.hotelId), base);
            current.addProperty("pass", s.pass);
            current.addProperty("expires", s.ends - now());
            out.add("current", current);
        } else {
            out.addProperty("current", false);
        }
        JsonObject on = onsite(d);
        out.add("onsite", on == null ? new JsonPrimitive(false) : data.site(on, base));
        JsonObject user = new JsonObject();
        user.addProperty("name", d.name);
        user.addProperty("avatar", base + "/img/avatar-" + d.id + ".png");
        out.add("user", user);
        return out;
    }

    /**
     * A hotel key starts (or goes on with) the stay there; an event key does the same at the
     * event's hotel, but only with an identity. Unknown key: 409 conflict; event key without an
     * identity: 403 forbidden.
     */
    private JsonObject login(Device d, JsonObject in) {
        String location = str(in, "location");
        if (location == null || location.trim().isEmpty()) throw new Refused(409, "conflict");
        JsonObject hotel = data.hotelByKey(location), event = null;
        long hours;
        if (hotel != null) {
            hours = hotel.get("stay_hours").getAsLong();
        } else {
            event = data.eventByKey(location);
            if (event == null) throw new Refused(409, "conflict");
            if (!in.has("identity") || !in.get("identity").isJsonObject()) throw new Refused(403, "forbidden");
            d.identities.put(event.get("key").getAsString(), in.getAsJsonObject("identity"));
            hotel = data.hotel(event.get("hotel").getAsInt());
            hours = event.get("stay_hours").getAsLong();
        }
        Stay s = liveStay(d);
        if (s == null || s.hotelId != hotel.get("id").getAsInt()) {
            s = startStay(d, hotel, hotel.get("key").getAsString(), hours);
        }
        if (event != null) {
            s.eventKey = event.get("key").getAsString();
            s.pass = s.eventKey;
        }

        JsonObject out = new JsonObject();
        out.addProperty("id", hotel.get("id").getAsInt());
        out.addProperty("name", event != null ? event.get("name").getAsString() : hotel.get("name").getAsString());
        out.addProperty("address", hotel.get("address").getAsString());
        out.addProperty("coord", StubData.coord(hotel.getAsJsonArray("coord")));
        out.addProperty("beacons", hotel.getAsJsonArray("beacons").size() > 0);
        out.addProperty("expires", s.ends - now());
        out.addProperty("url", base + "/portal/" + hotel.get("id").getAsInt() + "?stay=" + s.token);
        JsonObject bounds = new JsonObject(), map = new JsonObject();
        bounds.addProperty("NE", StubData.coord(hotel.getAsJsonObject("map").getAsJsonArray("NE")));
        bounds.addProperty("SW", StubData.coord(hotel.getAsJsonObject("map").getAsJsonArray("SW")));
        map.add("boundaries", bounds);
        out.add("map", map);
        out.addProperty("theme", hotel.get("theme").getAsString());
        out.addProperty("maskLocation", false);
        return out;
    }

    private JsonObject logout(Device d) {
        JsonObject out = new JsonObject();
        out.addProperty("logout", liveStay(d) != null ? 1 : 0);
        d.stay = null;
        return out;
    }

    private JsonObject mapData(Device d) {
        Stay s = liveStay(d);
        return s == null ? new JsonObject() : data.mapData(data.hotel(s.hotelId));
    }

    private JsonObject results(List<JsonObject> hotels) {
        JsonObject out = new JsonObject();
        out.add("results", data.sites(hotels, base));
        return out;
    }

    private JsonObject geo(Device d, JsonObject in) {
        double lat, lng;
        try {
            lat = in.get("lat").getAsDouble();
            lng = in.get("lng").getAsDouble();
        } catch (RuntimeException e) {
            throw new Refused(400, "missing_position");
        }
        JsonObject out = results(data.searchGeo(lat, lng));
        for (JsonElement e : out.getAsJsonArray("results")) {
            JsonObject site = e.getAsJsonObject();
            double km = StubData.distanceKm(data.hotel(site.get("id").getAsInt()), lat, lng);
            site.addProperty("distance", Math.round(km * 10) / 10.0);
        }
        return out;
    }

    /** The event of a key, and its identity fields filled from this device's last answers. */
    private JsonObject eventLogin(Device d, JsonObject in) {
        JsonObject event = data.eventByKey(need(in, "key"));
        if (event == null) throw new Refused(409, "conflict");
        JsonObject hotel = data.hotel(event.get("hotel").getAsInt());
        JsonObject e = new JsonObject(), identity = new JsonObject();
        e.addProperty("key", event.get("key").getAsString());
        e.addProperty("name", event.get("name").getAsString());
        e.addProperty("site", hotel.get("name").getAsString());
        e.addProperty("address", hotel.get("address").getAsString());
        JsonObject known = d.identities.get(event.get("key").getAsString());
        for (JsonElement f : event.getAsJsonArray("identity")) {
            String field = f.getAsString();
            identity.addProperty(field, known != null && str(known, field) != null ? str(known, field) : "");
        }
        JsonObject out = new JsonObject();
        out.add("event", e);
        out.add("identity", identity);
        return out;
    }

    // ------------------------------------------------------------------ files and pages

    /** The stay of a portal or kiosk token, if still live. */
    private synchronized Stay stayOf(String token) {
        for (Device d : devices.values()) {
            Stay s = liveStay(d);
            if (s != null && s.token.equals(token)) return s;
        }
        return null;
    }

    /** Kiosk token: "<stay token>-<paper id>"; serves the paper with its Last-Modified. */
    private void kiosk(HttpExchange ex, String token) throws IOException {
        int dash = token.indexOf('-');
        Stay s = dash < 0 ? null : stayOf(token.substring(0, dash));
        boolean known = false;
        if (s != null) {
            for (JsonElement p : data.hotel(s.hotelId).getAsJsonArray("papers")) {
                if (p.getAsJsonObject().get("id").getAsString().equals(token.substring(dash + 1))) known = true;
            }
        }
        if (!known) throw new Refused(404, "not_found");
        Path paper = data.paper();
        byte[] body = Files.readAllBytes(paper);
        send(ex, 200, "application/pdf", new byte[0], Files.getLastModifiedTime(paper).toMillis(), body.length);
        // the paper goes out in pieces, as over a slow line, so a download can be followed and cancelled
        for (int at = 0; at < body.length; at += 1024) {
            try {
                if (at > 0) Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            ex.getResponseBody().write(body, at, Math.min(1024, body.length - at));
            ex.getResponseBody().flush();
        }
    }

    /**
     * A map tile at .../{z}/{x}/{y}.png: a 256 px square, shaded like a checkerboard. The tile
     * source (/v4/<map>/...) takes only the app's access token.
     */
    private void tile(HttpExchange ex, String path) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (path.startsWith("/v4/") && !("access_token=" + data.tilesToken()).equals(query)) throw new Refused(401, "unauthorized");
        String[] p = path.replaceAll("\\.png$", "").split("/");
        int z, x, y;
        try {
            z = Integer.parseInt(p[p.length - 3]);
            x = Integer.parseInt(p[p.length - 2]);
            y = Integer.parseInt(p[p.length - 1]);
        } catch (RuntimeException e) {
            throw new Refused(404, "not_found");
        }
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) throw new Refused(404, "not_found");
        int shade = ((x + y) % 2 == 0 ? 0xd8e8d0 : 0xc8dcc0) - z * 0x020202;
        send(ex, 200, "image/png", StubData.png(256, 256, shade), 0);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void html(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + "<h1>" + esc(title) + "</h1>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), 0);
    }

    private void page(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        JsonObject hotel = null;
        if (p.length >= 3 && p[2].matches("\\d+")) hotel = data.hotel(Integer.parseInt(p[2]));
        if (p.length >= 2 && (p[1].equals("module") || p[1].equals("social"))) {
            html(ex, "Portal feature", "<p>" + esc(path) + "</p>");
        } else if (hotel != null && p[1].equals("portal") && p.length == 4 && p[3].equals("logout")) {
            html(ex, hotel.get("name").getAsString(), "<p>Your visit has ended.</p>");
        } else if (hotel != null && p[1].equals("portal") && p.length == 3) {
            portal(ex, hotel);
        } else if (hotel != null && p[1].equals("web") && p.length == 3) {
            html(ex, hotel.get("name").getAsString(), "<p>" + esc(hotel.get("address").getAsString()) + "</p>"
                    + "<p><a href=\"" + base + "/booking/" + p[2] + "\">Book a room</a></p>");
        } else if (hotel != null && p[1].equals("booking") && p.length == 3) {
            html(ex, "Book at " + hotel.get("name").getAsString(), "<p>Rooms from " + esc(hotel.get("low_price").getAsString())
                    + "</p><p><a href=\"" + base + "/booking/" + p[2] + "/rooms\">See the rooms</a></p>");
        } else if (hotel != null && p[1].equals("booking") && p.length == 4 && p[3].equals("rooms")) {
            html(ex, "Rooms at " + hotel.get("name").getAsString(), "<p>Single, double and family rooms.</p>");
        } else {
            throw new Refused(404, "not_found");
        }
    }

    /** The visit's portal page: links for each feature the app routes, and the JS callbacks it calls. */
    private void portal(HttpExchange ex, JsonObject hotel) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String token = query != null && query.startsWith("stay=") ? query.substring(5) : "";
        Stay s = stayOf(token);
        String name = hotel.get("name").getAsString();
        if (s == null || s.hotelId != hotel.get("id").getAsInt()) {
            html(ex, name, "<p>This stay is over. Log in again with your key.</p>");
            return;
        }
        // Pages outside the portal: this server under another host name.
        String other = base.replace("127.0.0.1", "localhost");
        int hotelId = hotel.get("id").getAsInt();
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(esc(hotel.get("address").getAsString())).append("</p><ul>");
        b.append("<li><a href=\"").append(base).append("/module/map\">Map</a></li>");
        // A point's map link: the app splits the URL at '/' and ':' and reads the point and its
        // name from the parts after scheme, host and port, so "/module/map" comes last.
        for (Map.Entry<String, JsonElement> cat : hotel.getAsJsonObject("poi").entrySet()) {
            for (JsonElement e : cat.getValue().getAsJsonArray()) {
                JsonObject poi = e.getAsJsonObject();
                b.append("<li><a href=\"").append(base).append("/poi/(").append(StubData.coord(poi.getAsJsonArray("coord")))
                        .append(")/").append(URLEncoder.encode(poi.get("title").getAsString(), StandardCharsets.UTF_8))
                        .append("/module/map\">").append(esc(poi.get("title").getAsString())).append(" on the map</a></li>");
            }
        }
        for (JsonElement e : hotel.getAsJsonArray("papers")) {
            JsonObject paper = e.getAsJsonObject();
            String id = paper.get("id").getAsString(), title = paper.get("title").getAsString();
            b.append("<li><a href=\"").append(base).append("/module/kiosk/read/").append(id).append('/').append(s.token)
                    .append('-').append(id).append('/').append(URLEncoder.encode(title, StandardCharsets.UTF_8))
                    .append("\">").append(esc(title)).append("</a></li>");
        }
        b.append("<li><a href=\"").append(other).append("/files/").append(data.paper().getFileName()).append("\">Paper (PDF)</a></li>");
        b.append("<li><a href=\"").append(base).append("/module/offline/get\">Save for offline use</a></li>");
        b.append("<li><a href=\"").append(base).append("/module/offline/cancel\">Cancel offline saving</a></li>");
        b.append("<li><a href=\"").append(other).append("/web/").append(hotelId).append("\">Hotel web site</a></li>");
        b.append("<li><a href=\"").append(other).append("/media/").append(hotelId).append("/tour.mp4\">Hotel tour (video)</a></li>");
        b.append("<li><a href=\"").append(other).append("/media/").append(hotelId).append("/live.m3u8\">Beach camera (live)</a></li>");
        b.append("<li><a href=\"").append(other).append("/concierge/").append(hotelId).append("#native=com.example.concierge\">Concierge app</a></li>");
        b.append("<li><a href=\"tel:").append(hotel.get("phone").getAsString()).append("\">Call the desk</a></li>");
        b.append("<li><a href=\"mailto:desk-").append(hotel.get("id").getAsInt()).append("@hotel.example\">Write to the desk</a></li>");
        b.append("<li><a href=\"").append(base).append("/social/facebook/\">Connect with Facebook</a></li>");
        b.append("<li><a href=\"").append(base).append("/portal/").append(hotel.get("id").getAsInt()).append("/logout\">Log out</a></li></ul>");
        String images = "[\"" + base + "/img/" + hotel.get("image").getAsString() + "\",\"" + base + "/img/" + hotel.get("banner").getAsString() + "\"]";
        b.append("<script>var ZenlaTia = {")
                .append("Offline: {setState: function(s) {}, setProgress: function(p) {}, setElementsOffline: function(o) {}, setElementsOnline: function(o) {},")
                .append(" getPreloadQueue: function() { if (window.androidPreloadQueue) androidPreloadQueue.get(JSON.stringify(").append(images).append(")); }},")
                .append(" Interface: {callbacks: {features: {kioskDownload: function() {}}}},")
                .append(" Social: {connectedToFacebook: function() {}, cancelSocialLogin: function() {}},")
                .append(" Navigation: {goBack: function() { history.back(); }},")
                .append(" Services: {Location: {update: function(lat, lng, acc) {}, raiseError: function(m) {}}},")
                .append(" Conversations: {openConversation: function(id) {}}};")
                .append(" window.onload = function() { if (window.androidJ) androidJ.loadFinished(); };</script>");
        html(ex, name, b.toString());
    }
}

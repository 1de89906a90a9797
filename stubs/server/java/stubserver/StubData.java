/* Stand-in for the hotel REST server, which cannot be had: the plain data it answers from
 * (data.json beside it: hotels, event, region tree, latest app build), the site records and
 * searches built from that data, and the small PNG images and map tiles it serves. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Parses one JSON data file at construction and answers lookups over it: hotels by id, key or
 * beacon "major-minor", events by key, feature flags, the region tree and the paper's path, each
 * by a linear scan on every call. site and sites turn a hotel record into the flat record the app
 * reads, with image, logo, web and booking URLs built on the base URL the caller passes. The three
 * searches filter hotels; searchGeo sorts nearest first by haversine distance on a 6371 km sphere.
 * png builds a solid-colour image by hand (filter-0 scanlines, one deflated IDAT, CRC per chunk),
 * coloured from a name's hash by colourOf.
 */
public class StubData {

    public final Path dir;
    public final JsonObject root;

    public StubData(Path dataFile) throws IOException {
        this.dir = dataFile.toAbsolutePath().getParent();
        this.root = new JsonParser().parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public List<JsonObject> hotels() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("hotels")) list.add(e.getAsJsonObject());
        return list;
    }

    public JsonObject hotel(int id) {
        for (JsonObject h : hotels()) if (h.get("id").getAsInt() == id) return h;
        return null;
    }

    /** Keys are matched trimmed and without regard to case: the app upper-cases event keys. */
    public JsonObject hotelByKey(String key) {
        for (JsonObject h : hotels()) if (h.get("key").getAsString().equalsIgnoreCase(key.trim())) return h;
        return null;
    }

    public JsonObject eventByKey(String key) {
        if (!root.has("events")) return null;
        for (JsonElement e : root.getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("key").getAsString().equalsIgnoreCase(key.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The hotel owning a beacon, given as the app reports it: "major-minor". */
    public JsonObject hotelByBeacon(String majorMinor) {
        for (JsonObject h : hotels()) {
            for (JsonElement b : h.getAsJsonArray("beacons")) {
                JsonObject o = b.getAsJsonObject();
                if ((o.get("major").getAsInt() + "-" + o.get("minor").getAsInt()).equals(majorMinor)) return h;
            }
        }
        return null;
    }

    public String latestBuild() {
        return root.getAsJsonObject("app").get("latest_build").getAsString();
    }

    /** The access token the tile source (/v4/) takes: the app's map token. */
    public String tilesToken() {
        return root.getAsJsonObject("app").get("tiles_token").getAsString();
    }

    public boolean feature(String name) {
        JsonObject f = root.getAsJsonObject("features");
        return f.has(name) && f.get(name).getAsBoolean();
    }

    public JsonObject tree() {
        return root.getAsJsonObject("tree");
    }

    public Path paper() {
        return dir.resolve(root.has("paper") ? root.get("paper").getAsString() : "paper.pdf");
    }

    public static String coord(JsonArray c) {
        return c.get(0).getAsDouble() + "," + c.get(1).getAsDouble();
    }

    /** A site as the app's UserSiteParser reads it; image URLs point at this server. */
    public JsonObject site(JsonObject h, String base) {
        JsonObject s = new JsonObject();
        s.addProperty("id", h.get("id").getAsInt());
        s.addProperty("name", h.get("name").getAsString());
        s.addProperty("address", h.get("address").getAsString());
        s.addProperty("image", base + "/img/" + h.get("image").getAsString());
        s.addProperty("banner", base + "/img/" + h.get("banner").getAsString());
        s.addProperty("key", h.get("key").getAsString());
        s.addProperty("coord", coord(h.getAsJsonArray("coord")));
        s.addProperty("theme", h.get("theme").getAsString());
        s.addProperty("logo", base + "/img/logo-" + h.get("id").getAsInt() + ".png");
        s.addProperty("bwbrand", h.get("brand").getAsString());
        s.addProperty("bwstars", h.get("stars").getAsInt());
        s.addProperty("api_url_web", base + "/web/" + h.get("id").getAsInt());
        s.addProperty("api_url_booking", base + "/booking/" + h.get("id").getAsInt() + "?hotel=" + h.get("id").getAsInt());
        s.addProperty("api_low_price", h.get("low_price").getAsString());
        s.addProperty("resaonly", h.has("resaonly") && h.get("resaonly").getAsBoolean());
        return s;
    }

    public JsonArray sites(List<JsonObject> hotels, String base) {
        JsonArray a = new JsonArray();
        for (JsonObject h : hotels) a.add(site(h, base));
        return a;
    }

    /** Hotels whose name or address holds the query, case-insensitive. */
    public List<JsonObject> searchText(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : hotels()) {
            if (h.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q)
                    || h.get("address").getAsString().toLowerCase(Locale.ROOT).contains(q)) found.add(h);
        }
        return found;
    }

    /** Hotels within geo_radius_km of the point, nearest first. */
    public List<JsonObject> searchGeo(double lat, double lng) {
        double radius = root.has("geo_radius_km") ? root.get("geo_radius_km").getAsDouble() : Double.MAX_VALUE;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : hotels()) if (distanceKm(h, lat, lng) <= radius) found.add(h);
        found.sort(Comparator.comparingDouble(h -> distanceKm(h, lat, lng)));
        return found;
    }

    /** Hotels of a region tree leaf: the leaf's value names the hotels' region. */
    public List<JsonObject> searchTree(String region) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : hotels()) if (h.get("region").getAsString().equalsIgnoreCase(region.trim())) found.add(h);
        return found;
    }

    public static double distanceKm(JsonObject h, double lat, double lng) {
        JsonArray c = h.getAsJsonArray("coord");
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(c.get(0).getAsDouble());
        double dLa = la2 - la1, dLo = Math.toRadians(c.get(1).getAsDouble() - lng);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The map categories of a hotel as the app's mapData reads them: name to list of points. */
    public JsonObject mapData(JsonObject h) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> cat : h.getAsJsonObject("poi").entrySet()) {
            JsonArray points = new JsonArray();
            for (JsonElement e : cat.getValue().getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject(), q = new JsonObject();
                q.addProperty("title", p.get("title").getAsString());
                q.addProperty("location", coord(p.getAsJsonArray("coord")));
                q.addProperty("address", p.get("address").getAsString());
                q.addProperty("link", p.get("link").getAsString());
                points.add(q);
            }
            out.add(cat.getKey(), points);
        }
        return out;
    }

    public static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(new JsonPrimitive(v));
        return a;
    }

    /** A solid-colour RGB PNG, written by hand: signature, IHDR, one IDAT, IEND. */
    public static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A colour of its own for each name, so every image can be told apart. */
    public static int colourOf(String name) {
        int h = name.hashCode();
        return 0x404040 | (h & 0xbfbfbf);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        putInt(head, 0, data.length);
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, head, 4, 4);
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data, 0, data.length);
        byte[] tail = new byte[4];
        putInt(tail, 0, (int) crc.getValue());
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        out.write(tail, 0, 4);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}

// Stands in for the app's backend server: the answers it computes from the user's data file.
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The data file, read with gson:
 * <pre>
 * { "shows": [ { "dest_id": 1001, "title": ..., "image_url": "images/a.png", any other show key
 *                (mobile_push_state, mobile_categories_state, contact_*, extra_content, ...),
 *                "episodes": [ { "item_id", "item_title", "item_body", "release_date",
 *                                "last_updated" (default release_date), "item_category_name",
 *                                "is_lockable", "primary_content_issue", "image_url", "permalink_url",
 *                                "roles": [ { "role_tag", "content_url", "file_class", "duration",
 *                                             "file_size" (default: size of the served file) } ],
 *                                "extra_content": [ { "content_type", "content_url", "content_title",
 *                                                     "file_class" } ] } ],
 *                "deleted_episodes": [ { "item_id", "last_updated" (time of deletion) } ],
 *                "alerts": [ { "notification_id", "notification_message", "notification_url",
 *                              "item_id", "last_updated" } ] } ],
 *   "catalogs": [ { "catalog_id": 501, "enable_categories": 1, twitter, facebook, contact_email,
 *                   phone_number, web_site_url, troubleshooting_url, launch_background_image_url,
 *                   topbar_main_image_url,
 *                   "categories": [ { "category_id", "category_name", "category_image_url",
 *                                     "shows": [dest ids] } ],
 *                   "shows": [dest ids] (default: every show of its categories) } ] }
 * </pre>
 * Dates are "yyyy-MM-dd HH:mm:ss" UTC. A URL value (key ending in "url", or contact_website)
 * without a scheme is a path on the server ("media/ep1.mp3"); the server makes a small file for
 * every such path and for every URL of the data that points at the server itself.
 */
class StubData {
    static final int PAGE_SIZE = 25;
    private static final Pattern HAS_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");

    private final JsonObject mRoot;
    private final String mBase;
    private final Set<String> mFilePaths = new LinkedHashSet<String>();

    StubData(File dataFile, String base) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()),
                StandardCharsets.UTF_8)) {
            mRoot = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mBase = base;
        collectFilePaths(mRoot, null);
    }

    /** Paths (no leading slash) of the files the server makes. */
    boolean servesFile(String path) {
        return mFilePaths.contains(path);
    }

    JsonObject show(long destId) {
        JsonObject show = findShow(destId);
        return (show == null) ? null : showSummary(show);
    }

    /** One page (1-based) of episodes, or of deleted episodes, last updated first. */
    JsonArray items(long destId, int page, boolean deleted) {
        JsonObject show = findShow(destId);
        if (show == null)
            return null;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : array(show, deleted ? "deleted_episodes" : "episodes")) {
            list.add(deleted ? deletedEpisode(e.getAsJsonObject()) : episode(e.getAsJsonObject()));
        }
        sortNewestFirst(list);
        return slice(list, (page - 1) * PAGE_SIZE, PAGE_SIZE);
    }

    JsonArray alerts(long destId, int offset, int count) {
        JsonObject show = findShow(destId);
        if (show == null)
            return null;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : array(show, "alerts")) {
            JsonObject alert = absolutized(e.getAsJsonObject());
            defaultString(alert, "notification_message", "");
            defaultString(alert, "notification_url", "");
            if (!alert.has("item_id"))
                alert.addProperty("item_id", 0);
            list.add(alert);
        }
        sortNewestFirst(list);
        return slice(list, offset, count);
    }

    JsonObject catalog(long catalogId) {
        JsonObject catalog = findCatalog(catalogId);
        if (catalog == null)
            return null;
        JsonObject out = absolutized(catalog);
        out.remove("categories");
        out.remove("shows");
        if (!out.has("enable_categories"))
            out.addProperty("enable_categories", 1);
        return out;
    }

    JsonArray categories(long catalogId) {
        JsonObject catalog = findCatalog(catalogId);
        if (catalog == null)
            return null;
        JsonArray out = new JsonArray();
        for (JsonElement e : array(catalog, "categories")) {
            JsonObject category = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.add("category_id", category.get("category_id"));
            c.addProperty("category_name", string(category, "category_name"));
            c.addProperty("category_image_url", absolute(string(category, "category_image_url")));
            c.addProperty("destination_count", knownShows(array(category, "shows")).size());
            out.add(c);
        }
        return out;
    }

    /** Shows of a category (0: the whole catalog) whose title contains search, offset/count. */
    JsonArray catalogShows(long catalogId, long categoryId, String search, int offset, int count) {
        JsonObject catalog = findCatalog(catalogId);
        if (catalog == null)
            return null;
        JsonArray ids;
        if (categoryId == 0) {
            ids = catalog.has("shows") ? array(catalog, "shows") : new JsonArray();
            if (!catalog.has("shows")) {
                for (JsonElement e : array(catalog, "categories"))
                    for (JsonElement id : array(e.getAsJsonObject(), "shows"))
                        if (!ids.contains(id))
                            ids.add(id);
            }
        } else {
            ids = null;
            for (JsonElement e : array(catalog, "categories"))
                if (e.getAsJsonObject().get("category_id").getAsLong() == categoryId)
                    ids = array(e.getAsJsonObject(), "shows");
            if (ids == null)
                return null;
        }

        List<JsonObject> list = new ArrayList<JsonObject>();
        String needle = (search == null) ? "" : search.toLowerCase();
        for (JsonObject show : knownShows(ids)) {
            if (string(show, "title").toLowerCase().contains(needle))
                list.add(showSummary(show));
        }
        return slice(list, offset, count);
    }

    // ---- computing the answers

    private JsonObject showSummary(JsonObject show) {
        JsonObject out = absolutized(show);
        JsonArray episodes = array(show, "episodes");
        out.remove("episodes");
        out.remove("deleted_episodes");
        out.remove("alerts");
        long destId = show.get("dest_id").getAsLong();
        out.addProperty("items_url", mBase + "api/show/" + destId + "/items");
        out.addProperty("item_count", episodes.size());
        defaultString(out, "mobile_push_state", "disabled");
        return out;
    }

    private JsonObject episode(JsonObject episode) {
        JsonObject out = absolutized(episode);
        defaultString(out, "item_title", "");
        defaultString(out, "item_body", "");
        defaultString(out, "item_body_full", string(out, "item_body"));
        defaultString(out, "release_date", "");
        defaultString(out, "last_updated", string(out, "release_date"));
        defaultString(out, "item_category_name", "");
        out.addProperty("primary_content_issue", flag(out.get("primary_content_issue")));
        out.addProperty("is_lockable", flag(out.get("is_lockable")) ? 1 : 0);

        JsonArray roles = new JsonArray();
        for (JsonElement e : array(out, "roles")) {
            JsonObject role = e.getAsJsonObject();
            String url = string(role, "content_url");
            defaultString(role, "role_tag", "");
            defaultString(role, "file_class", fileClass(url));
            if (role.has("duration"))
                role.addProperty("duration", role.get("duration").getAsDouble());
            if (role.has("file_size"))
                role.addProperty("file_size", role.get("file_size").getAsDouble());
            else
                role.addProperty("file_size", (double) fileSize(url));
            roles.add(role);
        }
        out.add("roles", roles);
        if (!out.has("extra_content"))
            out.add("extra_content", new JsonArray());
        return out;
    }

    private JsonObject deletedEpisode(JsonObject deleted) {
        JsonObject out = new JsonObject();
        out.add("item_id", deleted.get("item_id"));
        out.addProperty("last_updated", string(deleted, "last_updated"));
        out.addProperty("primary_content_issue", false);
        return out;
    }

    private long fileSize(String url) {
        String path = serverPath(url);
        return (path == null) ? 0 : makeFile(path).length;
    }

    private static void sortNewestFirst(List<JsonObject> list) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = string(b, "last_updated").compareTo(string(a, "last_updated"));
                if (c == 0)
                    c = string(b, "release_date").compareTo(string(a, "release_date"));
                return c;
            }
        });
    }

    private static JsonArray slice(List<JsonObject> list, int offset, int count) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(offset, 0); (i < list.size()) && (i < offset + count); i++)
            out.add(list.get(i));
        return out;
    }

    // ---- lookups

    private JsonObject findShow(long destId) {
        for (JsonElement e : array(mRoot, "shows"))
            if (e.getAsJsonObject().get("dest_id").getAsLong() == destId)
                return e.getAsJsonObject();
        return null;
    }

    private JsonObject findCatalog(long catalogId) {
        for (JsonElement e : array(mRoot, "catalogs"))
            if (e.getAsJsonObject().get("catalog_id").getAsLong() == catalogId)
                return e.getAsJsonObject();
        return null;
    }

    private List<JsonObject> knownShows(JsonArray ids) {
        List<JsonObject> shows = new ArrayList<JsonObject>();
        for (JsonElement id : ids) {
            JsonObject show = findShow(id.getAsLong());
            if (show != null)
                shows.add(show);
        }
        return shows;
    }

    // ---- URLs: server-relative paths become absolute URLs on this server

    private static boolean isUrlKey(String key) {
        return (key != null) && (key.endsWith("url") || key.equals("contact_website"));
    }

    private String absolute(String value) {
        if (value.isEmpty() || HAS_SCHEME.matcher(value).matches())
            return value;
        return mBase + (value.startsWith("/") ? value.substring(1) : value);
    }

    /** The path on this server a data URL names, or null for empty and foreign URLs. */
    private String serverPath(String value) {
        String abs = absolute(value);
        if (abs.startsWith(mBase))
            return abs.substring(mBase.length());
        String alt = mBase.replace("//localhost:", "//127.0.0.1:");
        return abs.startsWith(alt) ? abs.substring(alt.length()) : null;
    }

    private JsonObject absolutized(JsonObject in) {
        return (JsonObject) absolutized(in.deepCopy(), null);
    }

    private JsonElement absolutized(JsonElement e, String key) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : o.entrySet())
                entry.setValue(absolutized(entry.getValue(), entry.getKey()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++)
                a.set(i, absolutized(a.get(i), key));
        } else if (isUrlKey(key) && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(absolute(e.getAsString()));
        }
        return e;
    }

    private void collectFilePaths(JsonElement e, String key) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                collectFilePaths(entry.getValue(), entry.getKey());
        } else if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray())
                collectFilePaths(child, key);
        } else if (isUrlKey(key) && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String path = serverPath(e.getAsString());
            if ((path != null) && !path.isEmpty())
                mFilePaths.add(stripQuery(path));
        }
    }

    static String stripQuery(String path) {
        int q = path.indexOf('?');
        return (q < 0) ? path : path.substring(0, q);
    }

    // ---- small JSON helpers

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return ((e != null) && e.isJsonArray()) ? e.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return ((e == null) || e.isJsonNull()) ? "" : e.getAsString();
    }

    private static void defaultString(JsonObject o, String key, String value) {
        if (!o.has(key) || o.get(key).isJsonNull())
            o.addProperty(key, value);
    }

    private static boolean flag(JsonElement e) {
        if ((e == null) || !e.isJsonPrimitive())
            return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean();
        if (p.isNumber())
            return p.getAsDouble() != 0;
        return p.getAsString().equals("1") || p.getAsString().equalsIgnoreCase("true");
    }

    // ---- the small files served for media and image URLs

    static String fileClass(String url) {
        String ext = extension(url);
        if (ext.equals("mp3") || ext.equals("m4a") || ext.equals("aac"))
            return "audio";
        if (ext.equals("mp4") || ext.equals("m4v") || ext.equals("mov"))
            return "video";
        if (ext.equals("pdf"))
            return "pdf";
        return "";
    }

    static String contentType(String path) {
        String ext = extension(path);
        String fileClass = fileClass(path);
        if (fileClass.equals("audio"))
            return "audio/mpeg";
        if (fileClass.equals("video"))
            return "video/mp4";
        if (fileClass.equals("pdf"))
            return "application/pdf";
        if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif"))
            return "image/png";
        return "text/html; charset=utf-8";
    }

    /** The bytes served for a path; the same path always gives the same bytes. */
    static byte[] makeFile(String path) {
        path = stripQuery(path);
        String type = contentType(path);
        if (type.equals("audio/mpeg"))
            return silentMp3(40);
        if (type.equals("video/mp4"))
            return minimalMp4();
        if (type.equals("application/pdf"))
            return minimalPdf(path);
        if (type.equals("image/png"))
            return solidPng(64, 64, path.hashCode());
        return ("<html><head><title>" + path + "</title></head><body><h1>" + path +
                "</h1><p>Page served by the backend stand-in.</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String extension(String url) {
        String path = stripQuery(url);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return (dot > slash) ? path.substring(dot + 1).toLowerCase() : "";
    }

    /** MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, of silence (26 ms each). */
    private static byte[] silentMp3(int frames) {
        int frameLength = 417;
        byte[] out = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int o = f * frameLength;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB;
            out[o + 2] = (byte) 0x90;
            out[o + 3] = (byte) 0x64;
        }
        return out;
    }

    /** An ISO media file with only its ftyp and an empty mdat box. */
    private static byte[] minimalMp4() {
        return new byte[] {
                0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1',
                0, 0, 0, 8, 'm', 'd', 'a', 't' };
    }

    private static byte[] minimalPdf(String title) {
        String text = title.replace("(", "").replace(")", "").replace("\\", "");
        String stream = "BT /F1 18 Tf 40 700 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
                        + "/Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] solidPng(int width, int height, int seed) {
        byte r = (byte) (0x30 + (seed & 0x7F)), g = (byte) (0x30 + ((seed >> 8) & 0x7F)),
                b = (byte) (0x30 + ((seed >> 16) & 0x7F));
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0; y < height; y++) {
            int o = y * (1 + width * 3);
            for (int x = 0; x < width; x++) {
                raw[o + 1 + x * 3] = r;
                raw[o + 2 + x * 3] = g;
                raw[o + 3 + x * 3] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int compressed = deflater.deflate(buf);
        deflater.end();
        byte[] idat = java.util.Arrays.copyOf(buf, compressed);

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13);
        ihdr.putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0)
                .put((byte) 0);
        pngChunk(out, "IHDR", ihdr.array());
        pngChunk(out, "IDAT", idat);
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(java.io.ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        java.nio.ByteBuffer chunk = java.nio.ByteBuffer.allocate(12 + data.length);
        chunk.putInt(data.length).put(typeBytes).put(data).putInt((int) crc.getValue());
        out.write(chunk.array(), 0, chunk.capacity());
    }
}

// Stands in for the app's backend server (and its link shortener): a local HTTP server over a data file.
package backendstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the URL scheme that tv.wizzard.podcastapp.Network.MobileBackend documents, computed from a
 * data file (format: see StubData), on 127.0.0.1. The data file is read again whenever it changes.
 * Every sign-in is refused ("success" "0", never a token): the real one is a purchase check.
 * Registrations are recorded (getRegistrations()). POST api/shorten gives each long URL a short
 * URL BASE/s/{code} that redirects to it. Media and image paths named by the data are served as
 * small generated files.
 *
 * <pre>
 *   BackendStubServer server = BackendStubServer.start(new File("sample-data.json"), 8765);
 *   ...
 *   server.stop();
 * </pre>
 * or from a shell: java backendstub.BackendStubServer DATA_FILE [PORT]
 */
public class BackendStubServer {
    public static final int DEFAULT_PORT = 8765;

    private static final Pattern SHOW = Pattern.compile("/api/show/(\\d+)");
    private static final Pattern ITEMS = Pattern.compile("/api/show/(\\d+)/items");
    private static final Pattern ALERTS = Pattern.compile("/api/show/(\\d+)/alerts");
    private static final Pattern CATALOG = Pattern.compile("/api/catalog/(\\d+)");
    private static final Pattern CATEGORIES = Pattern.compile("/api/catalog/(\\d+)/categories");
    private static final Pattern CATALOG_SHOWS = Pattern.compile("/api/catalog/(\\d+)/shows");
    private static final Pattern SHORT = Pattern.compile("/s/([0-9a-z]+)");

    private final File mDataFile;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBase;
    private final Gson mGson = new Gson();

    private StubData mData;
    private long mDataStamp = -1;
    private final List<Map<String, String>> mRegistrations =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, Long> mDelays = new java.util.concurrent.ConcurrentHashMap<String, Long>();
    private final Map<String, String> mShortToLong = new HashMap<String, String>();
    private final Map<String, String> mLongToShort = new HashMap<String, String>();

    /** Starts serving dataFile on 127.0.0.1:port (0 picks a free port). */
    public static BackendStubServer start(File dataFile, int port) throws IOException {
        return new BackendStubServer(dataFile, port);
    }

    private BackendStubServer(File dataFile, int port) throws IOException {
        mDataFile = dataFile;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mBase = "http://localhost:" + mServer.getAddress().getPort() + "/";
        data(); // fail early on an unreadable data file
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    for (Map.Entry<String, Long> delay : mDelays.entrySet()) {
                        if (exchange.getRequestURI().toString().contains(delay.getKey())) {
                            Thread.sleep(delay.getValue());
                        }
                    }
                    route(exchange);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    send(exchange, 500, "application/json", error(e.toString()));
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** "http://localhost:PORT/", the value the app's backend_url must have. */
    public String getBaseUrl() {
        return mBase;
    }

    /** From now on answers each request whose URI contains uriPart ms late, as a slow network would. */
    public void delay(String uriPart, long ms) {
        mDelays.put(uriPart, ms);
    }

    /** Each registration received: "email" and "dest_id". */
    public List<Map<String, String>> getRegistrations() {
        synchronized (mRegistrations) {
            return new ArrayList<Map<String, String>>(mRegistrations);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BackendStubServer DATA_FILE [PORT]");
            System.exit(2);
        }
        int port = (args.length > 1) ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        BackendStubServer server = start(new File(args[0]), port);
        System.out.println("Backend stand-in serving " + args[0] + " at " + server.getBaseUrl());
    }

    private synchronized StubData data() throws IOException {
        long stamp = mDataFile.lastModified() * 31 + mDataFile.length();
        if ((mData == null) || (stamp != mDataStamp)) {
            mData = new StubData(mDataFile, mBase);
            mDataStamp = stamp;
        }
        return mData;
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        StubData data = data();
        Matcher m;

        if (method.equals("POST")) {
            JsonObject body = readBody(exchange);
            if (path.equals("/api/login")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("success", "0");
                answer.addProperty("message", "Sign-in is not available");
                sendJson(exchange, answer);
            } else if (path.equals("/api/register")) {
                Map<String, String> registration = new LinkedHashMap<String, String>();
                registration.put("email", string(body, "email"));
                registration.put("dest_id", string(body, "dest_id"));
                mRegistrations.add(registration);
                JsonObject answer = new JsonObject();
                answer.addProperty("success", "1");
                sendJson(exchange, answer);
            } else if (path.equals("/api/shorten")) {
                String longUrl = string(body, "long_url");
                if (longUrl.isEmpty()) {
                    send(exchange, 400, "application/json", error("long_url missing"));
                    return;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("short_url", shorten(longUrl));
                sendJson(exchange, answer);
            } else {
                send(exchange, 404, "application/json", error("no such endpoint"));
            }
            return;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(exchange, 405, "application/json", error("method not allowed"));
            return;
        }

        JsonElement answer = null;
        if ((m = SHOW.matcher(path)).matches()) {
            answer = data.show(Long.parseLong(m.group(1)));
        } else if ((m = ITEMS.matcher(path)).matches()) {
            answer = data.items(Long.parseLong(m.group(1)), intParam(query, "page", 1),
                    "1".equals(query.get("deleted")));
        } else if ((m = ALERTS.matcher(path)).matches()) {
            answer = data.alerts(Long.parseLong(m.group(1)), intParam(query, "offset", 0),
                    intParam(query, "count", StubData.PAGE_SIZE));
        } else if ((m = CATALOG.matcher(path)).matches()) {
            answer = data.catalog(Long.parseLong(m.group(1)));
        } else if ((m = CATEGORIES.matcher(path)).matches()) {
            answer = data.categories(Long.parseLong(m.group(1)));
        } else if ((m = CATALOG_SHOWS.matcher(path)).matches()) {
            answer = data.catalogShows(Long.parseLong(m.group(1)), intParam(query, "category", 0),
                    query.get("search"), intParam(query, "offset", 0),
                    intParam(query, "count", StubData.PAGE_SIZE));
        } else if ((m = SHORT.matcher(path)).matches()) {
            String longUrl;
            synchronized (mShortToLong) {
                longUrl = mShortToLong.get(m.group(1));
            }
            if (longUrl == null) {
                send(exchange, 404, "text/plain", "unknown short link".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.getResponseHeaders().set("Location", longUrl);
                send(exchange, 302, "text/plain", longUrl.getBytes(StandardCharsets.UTF_8));
            }
            return;
        } else if (data.servesFile(path.substring(1))) {
            send(exchange, 200, StubData.contentType(path), StubData.makeFile(path.substring(1)));
            return;
        }

        if (answer == null)
            send(exchange, 404, "application/json", error("not found: " + path));
        else
            sendJson(exchange, answer);
    }

    private String shorten(String longUrl) {
        synchronized (mShortToLong) {
            String code = mLongToShort.get(longUrl);
            if (code == null) {
                code = Integer.toString(mShortToLong.size() + 1, 36);
                mShortToLong.put(code, longUrl);
                mLongToShort.put(longUrl, code);
            }
            return mBase + "s/" + code;
        }
    }

    private void sendJson(HttpExchange exchange, JsonElement answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8",
                mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (head)
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject readBody(HttpExchange exchange) {
        try (InputStreamReader reader =
                     new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(reader);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return ((e == null) || e.isJsonNull()) ? "" : e.getAsString();
    }

    private static int intParam(Map<String, String> query, String key, int defaultValue) {
        String value = query.get(key);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}

/*
 * Builds backend URLs and sends each request through one synchronous HttpURLConnection helper. It
 * keeps the parsed JSON so that callers can read fields after a fetch returns true. A top-level
 * object is stored in mObject and an array in mArray, and each request clears both first, so after
 * a failure the accessors give null, empty or zero. Because results live in instance fields, an
 * instance holds only the latest reply; sendRegistration uses a separate instance on its own
 * thread so that it leaves this one's results untouched.
 */
package tv.wizzard.podcastapp.Network;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/*
 * Client of the mobile backend: JSON over HTTP, paths relative to R.string.backend_url (BASE).
 *   GET  BASE/api/show/{destId}                  show object; its "items_url" is absolute
 *   GET  {items_url}?page=N&deleted=0|1           up to 25 episodes (deleted=1: deleted episodes),
 *                                                 last updated first; [] past the end
 *   GET  BASE/api/show/{destId}/alerts?offset=O&count=C   alerts, newest first
 *   GET  BASE/api/catalog/{id}                   catalog settings object
 *   GET  BASE/api/catalog/{id}/categories        category array
 *   GET  BASE/api/catalog/{id}/shows?category=C&offset=O&count=N&search=S
 *                                                 show objects (C=0: every show of the catalog)
 *   POST BASE/api/login     {email,password,token}  -> {success:"1"|"0", auth_token, dest_ids{}, debug}
 *   POST BASE/api/register  {email,dest_id}         -> {success}
 *   POST BASE/api/shorten   {long_url}              -> {short_url}
 * Dates are "yyyy-MM-dd HH:mm:ss" UTC. Every fetch is synchronous (call it off the main thread)
 * and returns false on a network/HTTP/JSON error; fetchItems and fetchAlerts also return false for
 * an empty page, which ends the caller's paging. The accessors read the last response.
 */
public class MobileBackend {
    private static final String TAG = "MobileBackend";
    /**
     * Used as both the connect timeout and the timeout for each read.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Holds the last reply when it was a JSON object; otherwise null.
     */
    private Map<String, Object> mObject;
    /**
     * Holds the last reply when it was a JSON array; otherwise null.
     */
    private List<Object> mArray;
    /**
     * request never touches this field, so a caller can attach its own value to the instance.
     */
    private Object mUserObject;

    public boolean fetchShow(String destId) {
        // The id is encoded with URLEncoder, so a '/' in it becomes %2F and can't add another path
        // level.
        return request("GET", baseUrl() + "api/show/" + encode(destId), null);
    }

    public boolean fetchItems(String itemsUrl, int page, boolean processingDeleted) {
        // With no items URL there is nothing to page through, and false ends the caller's paging
        // the same way an empty page does.
        if ((itemsUrl == null) || (itemsUrl.length() == 0))
            return false;
        // Joins with & when items_url already has a query and with ? otherwise. For example,
        // items?x=1 at page 2 gives items?x=1&page=2&deleted=0. A relative items_url is first
        // resolved against BASE.
        String url = resolve(itemsUrl) + (itemsUrl.contains("?") ? "&" : "?") +
                "page=" + page + "&deleted=" + (processingDeleted ? "1" : "0");
        // True requires an array with at least one element; an object reply or [] gives false.
        return request("GET", url, null) && (mArray != null) && !mArray.isEmpty();
    }

    public boolean fetchAlerts(String destId, int offset, int count) {
        String url = baseUrl() + "api/show/" + encode(destId) + "/alerts?offset=" + offset +
                "&count=" + count;
        // Uses the same rule as fetchItems: an object reply or an empty array counts as no result.
        return request("GET", url, null) && (mArray != null) && !mArray.isEmpty();
    }

    public boolean fetchCatalog(String catalogId) {
        return request("GET", baseUrl() + "api/catalog/" + encode(catalogId), null);
    }

    public boolean fetchCategories(String catalogId) {
        // Unlike the paged fetches, an empty array counts as success here; only an object reply or
        // a failed request gives false.
        return request("GET", baseUrl() + "api/catalog/" + encode(catalogId) + "/categories", null)
                && (mArray != null);
    }

    public boolean fetchCatalogShows(String catalogId, long categoryId, String searchTerm,
                                     int offset, int count) {
        String url = baseUrl() + "api/catalog/" + encode(catalogId) + "/shows?category=" +
                categoryId + "&offset=" + offset + "&count=" + count;
        // A null or empty term leaves out the search parameter entirely, so only the category,
        // offset and count apply.
        if ((searchTerm != null) && (searchTerm.length() > 0))
            url += "&search=" + encode(searchTerm);
        return request("GET", url, null) && (mArray != null);
    }

    public boolean fetchShortUrl(String longUrl) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("long_url", longUrl);
        // On success the reply object is in mObject, so short_url is read with getStringForKey.
        return request("POST", baseUrl() + "api/shorten", body);
    }

    public boolean doLogin(String email, String password, String token) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("email", email);
        body.put("password", password);
        body.put("token", token);
        // Any 200 JSON reply returns true. The success field ("1" or "0") still has to be checked
        // through getStringForKey.
        return request("POST", baseUrl() + "api/login", body);
    }

    /**
     * Registers the email for the show's mailing list; runs on its own thread, the answer is only
     * logged.
     */
    public void sendRegistration(final String email, final String destId) {
        // The URL is built on the calling thread; only the POST and the log run on the new thread.
        final String url = baseUrl() + "api/register";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> body = new HashMap<String, Object>();
                body.put("email", email);
                body.put("dest_id", destId);
                // A fresh instance means this request can't clear or overwrite the outer
                // instance's stored reply.
                MobileBackend backend = new MobileBackend();
                boolean sent = backend.request("POST", url, body);
                Log.i(TAG, "Registration for " + destId + (sent ? " sent" : " failed"));
            }
        }, "MobileBackendRegistration").start();
    }

    public void setUserObject(Object userObject) {
        mUserObject = userObject;
    }

    public Object getUserObject() {
        return mUserObject;
    }

    public Object getObjectForKey(String key) {
        // Null when the last reply was an array or the request failed.
        return (mObject != null) ? mObject.get(key) : null;
    }

    public String getStringForKey(String key) {
        return toStringValue(getObjectForKey(key));
    }

    public int getIntForKey(String key) {
        return toIntValue(getObjectForKey(key));
    }

    /**
     * The element at index of the last array response (a Map for objects), or null past the end.
     */
    public Object getObjectForArrayIndex(int index) {
        if ((mArray == null) || (index < 0) || (index >= mArray.size()))
            return null;
        return mArray.get(index);
    }

    @SuppressWarnings("unchecked")
    public Object getObjectForKeyAtIndex(String key, int index) {
        Object elem = getObjectForArrayIndex(index);
        // Elements that are not objects (strings, numbers, nested arrays) give null instead of a
        // ClassCastException.
        return (elem instanceof Map) ? ((Map<String, Object>) elem).get(key) : null;
    }

    public String getStringForKeyAtIndex(String key, int index) {
        return toStringValue(getObjectForKeyAtIndex(key, index));
    }

    public int getIntForKeyAtIndex(String key, int index) {
        return toIntValue(getObjectForKeyAtIndex(key, index));
    }

    public boolean getBooleanForKeyAtIndex(String key, int index) {
        Object value = getObjectForKeyAtIndex(key, index);
        // Accepts true, any nonzero number, or the strings "true" and "1". Everything else,
        // including null, "yes" and "TRUE", is false.
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value instanceof String)
            return value.equals("true") || value.equals("1");
        return false;
    }

    /**
     * For flags sent as numbers (0/1).
     */
    public boolean getNumberBooleanForKeyAtIndex(String key, int index) {
        Object value = getObjectForKeyAtIndex(key, index);
        if (value instanceof Boolean)
            return (Boolean) value;
        // Numeric strings count as well: "1" and "1.0" are true, while "0", "0.5", "abc" and null
        // are false.
        return toIntValue(value) != 0;
    }

    private static String toStringValue(Object value) {
        // A missing key or a JSON null reads as an empty string, never as null.
        if (value == null)
            return "";
        // Gson parses every JSON number into a Double, so an id 123 arrives as 123.0. Whole values
        // are printed without the fraction, giving "123".
        if (value instanceof Double) {
            double d = (Double) value;
            // Fractional values such as 1.5 fall through to String.valueOf and keep their
            // fraction, giving "1.5".
            if ((d == Math.rint(d)) && !Double.isInfinite(d))
                return String.valueOf((long) d);
        }
        return String.valueOf(value);
    }

    private static int toIntValue(Object value) {
        // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        if (value instanceof String) {
            try {
                // Strings are parsed as doubles, so " 42 " and "42.0" both give 42; any unparsable
                // text gives 0.
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private boolean request(String method, String url, Object body) {
        // Clearing both results first means that any failure path leaves no stale data for the
        // accessors.
        mObject = null;
        mArray = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // The body is serialised and measured before connecting, because fixed-length
                // streaming mode needs the byte count before the connection opens.
                byte[] bytes = new Gson().toJson(body).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }

            // getResponseCode sends the request and waits for the status. Any code other than 200,
            // including another 2xx, is treated as failure.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, method + " " + url + " answered " + code);
                return false;
            }

            Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
            Object parsed;
            try {
                // Parsing into Object.class yields Maps for objects, Lists for arrays, Doubles for
                // numbers and null for an empty body.
                parsed = new Gson().fromJson(reader, Object.class);
            } finally {
                reader.close();
            }
            if (parsed instanceof Map) {
                mObject = (Map<String, Object>) parsed;
            } else if (parsed instanceof List) {
                mArray = (List<Object>) parsed;
            } else {
                Log.e(TAG, method + " " + url + " gave no JSON object or array");
                return false;
            }
            return true;
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, method + " " + url + " failed: " + e);
            return false;
        } finally {
            // Runs on every path, including the early returns for a bad status or an unexpected
            // JSON shape.
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String baseUrl() {
        String base = LibsynApp.getContext().getResources().getString(R.string.backend_url);
        // Ensures exactly one slash before the appended path: a base ending in /x or in /x/
        // becomes /x/ either way.
        return base.endsWith("/") ? base : base + "/";
    }

    private static String resolve(String url) {
        // Absolute URLs pass through unchanged. A relative URL loses one leading slash, so
        // "/items" and "items" both resolve to BASE + "items".
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;
        return baseUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    private static String encode(String s) {
        try {
            // A null value is encoded as an empty string, which leaves an empty path segment or
            // query value.
            return URLEncoder.encode((s == null) ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }
}

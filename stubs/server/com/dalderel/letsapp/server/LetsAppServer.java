package com.dalderel.letsapp.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Replacement server (stubs/server): a small working stand-in, in memory, for the app's own REST backend,
 * Foursquare's venue search and Google's geocoding and places services, none of which can be reached here.
 * Written from what the app sends and reads; every answer is computed from what was stored ({@link Backend})
 * or from the places data file beside it ({@link Places}, places.tsv). It serves, on 127.0.0.1:
 * <ul>
 * <li>{@code /api/...}: the backend (OAuth-style token grants with the client letsapp-android, Bearer tokens);</li>
 * <li>{@code /foursquare/v2/venues/search};</li>
 * <li>{@code /maps/api/geocode/json}, {@code /maps/api/place/textsearch/json}, {@code /maps/api/place/autocomplete/json};</li>
 * <li>{@code /uploads/<name>} (uploaded avatars and covers) and {@code /images/<name>.png} (plain placeholders).</li>
 * </ul>
 * The app is pointed at it with the system properties {@code letsapp.backend.url=url()},
 * {@code letsapp.foursquare.url=url()+"/foursquare/v2"} and {@code letsapp.google.url=url()+"/maps/api"}.
 *
 * <p>Test-facing API:
 * <pre>
 * static LetsAppServer start(int port)   binds 127.0.0.1; 0 = a free port
 * String url()                          "http://127.0.0.1:&lt;port&gt;"
 * void stop()
 * static void main(String[] args)       runs alone; port from args[0] (default 8089)
 * int addUser(String email, String password, String name, boolean verified, String phone)
 *                                       a confirmed account; verified = its phone is verified
 *                                       (the token answer's user.@context.is_verified); phone may be null
 * int userId(String email)
 * void befriend(int userId, int otherId)
 * int addGroup(int ownerId, String name, int... memberIds)
 * int addEvent(int hostId, String title, String startsAt, int... guestIds)
 *                                       startsAt ISO-8601 ("2015-02-14T19:30:00+02:00"), or null: date voting
 * String act(int userId, String method, String path, String jsonBody)
 *                                       any backend call made as that user, e.g.
 *                                       act(bob, "POST", "/api/events/7/comments", "{\"comment\":{\"text\":\"hi\"}}");
 *                                       returns the JSON answer, throws IllegalStateException on a non-2xx status
 * String[] tokens(int userId)           a fresh grant: {access_token, refresh_token}
 * void expireAccessTokens(int userId)   the user's access tokens answer 401 from now on (refresh still works)
 * List&lt;Request&gt; requests()             every request that reached the server: method (after
 *                                       X-HTTP-Method-Override), path, query, headers (lower-case names), body
 * List&lt;Mail&gt; mails()                   mails it "sent": to, subject, body (confirmation, password reset)
 * String smsCode(String phone)          the last verification code it "texted" to that number
 * void fail(String method, String pathRegex, int status)
 *                                       from now on, requests of that method (null: any) whose path matches the
 *                                       regex are logged and answered with that status and an error body, not served
 * void reset()                          forgets everything stored, every request and every fail() (a new test's clean state)
 * </pre>
 */
public final class LetsAppServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final String mUrl;
    private volatile Backend mBackend;
    private final Places mPlaces = new Places();
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<String[]> mFailures = new CopyOnWriteArrayList<>();

    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> query, headers;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : " " + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    public static final class Mail {
        public final String to, subject, body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    /** A status and a body that Gson writes (null: no body). */
    static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private LetsAppServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mBackend = new Backend(mUrl);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static LetsAppServer start(int port) {
        try {
            return new LetsAppServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the server on port " + port, e);
        }
    }

    public static void main(String[] args) {
        LetsAppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("LetsApp replacement server on " + server.url());
    }

    public String url() {
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // Test-facing API (see the top comment)

    public void reset() {
        mBackend = new Backend(mUrl);
        mRequests.clear();
        mFailures.clear();
    }

    public void fail(String method, String pathRegex, int status) {
        mFailures.add(new String[]{method, pathRegex, String.valueOf(status)});
    }

    private Answer failure(String method, String path) {
        for (String[] failure : mFailures) {
            if ((failure[0] == null || failure[0].equals(method)) && path.matches(failure[1])) {
                return Backend.error(Integer.parseInt(failure[2]), "base", "Failed on purpose");
            }
        }
        return null;
    }

    public int addUser(String email, String password, String name, boolean verified, String phone) {
        return mBackend.addUser(email, password, name, verified, phone);
    }

    public int userId(String email) {
        return mBackend.userId(email);
    }

    public void befriend(int userId, int otherId) {
        mBackend.befriend(userId, otherId);
    }

    public int addGroup(int ownerId, String name, int... memberIds) {
        JsonObject group = GSON.fromJson(act(ownerId, "POST", "/api/friends/groups", json("group", m("name", name))), JsonObject.class);
        String id = group.get("id").getAsString();
        act(ownerId, "PATCH", "/api/friends/groups/" + id, json("group", m("members_attributes", people("id", memberIds))));
        return Integer.parseInt(id);
    }

    public int addEvent(int hostId, String title, String startsAt, int... guestIds) {
        String event = act(hostId, "POST", "/api/events", json("event", m("title", title, "starts_at", startsAt,
                "starts_at_decided", String.valueOf(startsAt != null), "guests_attributes", people("id", guestIds))));
        return GSON.fromJson(event, JsonObject.class).get("id").getAsInt();
    }

    public String act(int userId, String method, String path, String jsonBody) {
        int q = path.indexOf('?');
        JsonObject in = jsonBody == null ? new JsonObject() : new JsonParser().parse(jsonBody).getAsJsonObject();
        Answer answer = mBackend.act(userId, method, path.substring("/api/".length(), q < 0 ? path.length() : q),
                query(q < 0 ? null : path.substring(q + 1)), in);
        String body = answer.body == null ? "" : GSON.toJson(answer.body);
        if (answer.status >= 300) {
            throw new IllegalStateException(answer.status + " " + body);
        }
        return body;
    }

    public String[] tokens(int userId) {
        return mBackend.tokens(userId);
    }

    public void expireAccessTokens(int userId) {
        mBackend.expireAccessTokens(userId);
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public List<Mail> mails() {
        return mBackend.mails();
    }

    public String smsCode(String phone) {
        return mBackend.smsCode(phone);
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        byte[] raw = null;
        String type = "application/json; charset=utf-8";
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase();
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Map<String, String> headers = new TreeMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), String.join(", ", header.getValue()));
            }
            byte[] body = readAll(exchange.getRequestBody());
            mRequests.add(new Request(method, path, query, headers, new String(body, StandardCharsets.UTF_8)));

            JsonObject in = new JsonObject();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseBody(headers.get("content-type"), body, in, files);
            if ((answer = failure(method, path)) != null) {
                System.out.println("Failing on purpose: " + method + " " + path);
            } else if (path.startsWith("/api/")) {
                answer = mBackend.api(method, path.substring(5), headers, query, in, files);
            } else if (path.equals("/foursquare/v2/venues/search")) {
                answer = mPlaces.foursquare(query);
            } else if (path.equals("/maps/api/geocode/json")) {
                answer = mPlaces.geocode(query);
            } else if (path.equals("/maps/api/place/textsearch/json")) {
                answer = mPlaces.textSearch(query);
            } else if (path.equals("/maps/api/place/autocomplete/json")) {
                answer = mPlaces.autocomplete(query);
            } else if (path.startsWith("/uploads/") && (raw = mBackend.upload(path.substring(9))) != null) {
                answer = new Answer(200, null);
                type = "image/jpeg";
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                raw = placeholder(path);
                answer = new Answer(200, null);
                type = "image/png";
            } else {
                answer = Backend.error(404, "base", "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = Backend.error(500, "base", "Internal error: " + e);
        }
        if (raw == null && answer.body != null) {
            raw = ascii(GSON.toJson(answer.body)).getBytes(StandardCharsets.US_ASCII);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(answer.status, raw == null ? -1 : raw.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (raw != null) {
                out.write(raw);
            }
        }
    }

    /** JSON with every non-ASCII character escaped: plain ASCII, the same in any charset a client reads it in. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            out.append(c < 127 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String decode(String s, String charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // Request bodies: JSON, multipart/form-data or a url-encoded form; form names such as
    // event[guests_attributes][0][id] become nested objects, as JSON bodies have them.

    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("(?i)content-type:[^\r\n]*charset=([\\w.:-]+)");

    private static void parseBody(String type, byte[] body, JsonObject in, Map<String, byte[]> files) {
        if (body.length == 0) {
            return;
        }
        String lowerType = type == null ? "" : type.toLowerCase();
        if (lowerType.startsWith("multipart/")) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (boundary.find()) {
                multipart(body, boundary.group(1), in, files);
            }
        } else if (lowerType.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> field : query(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                put(in, field.getKey(), field.getValue());
            }
        } else {
            try {
                JsonElement json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                        in.add(entry.getKey(), entry.getValue());
                    }
                }
            } catch (RuntimeException ignored) {
                // not JSON: no parameters
            }
        }
    }

    private static void multipart(byte[] body, String boundary, JsonObject in, Map<String, byte[]> files) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(data, blank, start);
            int next = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(data, start, headEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
            Matcher name = NAME.matcher(head), filename = FILENAME.matcher(head), charset = CHARSET.matcher(head);
            if (name.find()) {
                if (filename.find()) {
                    files.put(name.group(1), content);
                } else {
                    Charset decoding = StandardCharsets.UTF_8;
                    if (charset.find() && Charset.isSupported(charset.group(1))) {
                        decoding = Charset.forName(charset.group(1));
                    }
                    put(in, name.group(1), new String(content, decoding));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void put(JsonObject root, String name, String value) {
        List<String> keys = new ArrayList<>();
        int bracket = name.indexOf('[');
        keys.add(bracket < 0 ? name : name.substring(0, bracket));
        Matcher key = Pattern.compile("\\[([^\\]]*)\\]").matcher(name);
        while (bracket >= 0 && key.find()) {
            keys.add(key.group(1));
        }
        JsonObject node = root;
        for (String k : keys.subList(0, keys.size() - 1)) {
            if (!(node.get(k) instanceof JsonObject)) {
                node.add(k, new JsonObject());
            }
            node = node.getAsJsonObject(k);
        }
        node.add(keys.get(keys.size() - 1), new JsonPrimitive(value));
    }

    // Small JSON helpers shared by Backend and Places

    /** An ordered map from key, value pairs; null values are left out. */
    static Map<String, Object> m(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    private static String json(String key, Object value) {
        return GSON.toJson(m(key, value));
    }

    private static Map<String, Object> people(String key, int... ids) {
        Map<String, Object> people = new LinkedHashMap<>();
        for (int id : ids) {
            people.put(String.valueOf(people.size()), m(key, String.valueOf(id)));
        }
        return people;
    }

    static JsonElement at(JsonElement json, String... keys) {
        for (String key : keys) {
            json = json instanceof JsonObject ? ((JsonObject) json).get(key) : null;
        }
        return json == null || json.isJsonNull() ? null : json;
    }

    static String str(JsonElement json, String... keys) {
        JsonElement value = at(json, keys);
        return value == null ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}

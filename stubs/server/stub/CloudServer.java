// Stand-in for the cloud server the app talks to (the site's app files under apk/, its account
// pages and its API under api/v2/): a small HTTPS server on this machine that keeps its state
// (users, sessions, app files) in memory and answers from what it was sent. The JVM maps the site's hosts to 127.0.0.1 (stubs/server/hosts) and
// trusts its certificate (stubs/server/cloud-trust.p12); see pom.xml.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {
    private static final char[] PASSWORD = "stubcloud".toCharArray();
    private static CloudServer instance;
    private HttpsServer listening;

    /** App files by name, e.g. atomswift_1.6.331.apk; names with _TEST are the test channel. */
    private final Map<String, byte[]> apks = new TreeMap<>();
    private final List<User> users = new ArrayList<>();
    /** Bearer tokens of open sessions, and tokens that let a temporary password be changed. */
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, User> passwordChanges = new HashMap<>();
    private final List<JsonObject> sessionReports = new ArrayList<>();
    private final List<String> confirmationsSent = new ArrayList<>();
    private int minVersionCode;
    private String apkUrl;
    private long nextId = 1;
    private final List<Track> tracks = new ArrayList<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private long nextTrackId = 100;
    private long nextMessageId = 1000;
    private long nextNoticeId = 5000;
    /** Browser sign-ins waiting for a phone's approval. */
    private final List<QrRequest> qrRequests = new ArrayList<>();

    /** A track on the site, made from an uploaded map (source "app") or older than the app's uploads ("legacy"). */
    public static final class Track {
        public final long id;
        final User owner;
        public Long clientMapId;
        public String contentSha256, title;
        public String visibility = "private", source = "app";
        /** Set when a moderator restricted the track: it may then only be private. */
        public String moderationReason;
        /** The place the site named for the track, from its map data. */
        public String place;
        public final String linkToken = UUID.randomUUID().toString().replace("-", "");
        /** Views counted, and the discussion threads. */
        public int views;
        public final List<Discussion> threads = new ArrayList<>();
        public boolean deleted;
        public List<Point> samples = new ArrayList<>();
        long uploadedAt, updatedAt, deletedAt;

        Track(long id, User owner) {
            this.id = id;
            this.owner = owner;
        }

        public long startT() {
            return samples.isEmpty() ? 0 : samples.get(0).t;
        }

        public long endT() {
            return samples.isEmpty() ? 0 : samples.get(samples.size() - 1).t;
        }
    }

    /** A discussion of a track: its messages, the first one opening it. */
    public static final class Discussion {
        public final long id;
        public final List<Message> messages = new ArrayList<>();
        /** The newest message id each reader has read. */
        public final Map<User, Long> lastRead = new HashMap<>();

        Discussion(long id) {
            this.id = id;
        }
    }

    public static final class Message {
        public final long id;
        public final User author;
        public final String text;
        final long at = System.currentTimeMillis();

        Message(long id, User author, String text) {
            this.id = id;
            this.author = author;
            this.text = text;
        }
    }

    /** A notice on a user's feed: someone wrote on their track or in a thread they wrote in. */
    public static final class Notice {
        public final long id;
        final String type;
        final User actor;
        final Track track;
        final Discussion thread;
        final String text;
        final long at = System.currentTimeMillis();
        public boolean read;

        Notice(long id, String type, User actor, Track track, Discussion thread, String text) {
            this.id = id;
            this.type = type;
            this.actor = actor;
            this.track = track;
            this.thread = thread;
            this.text = text;
        }
    }

    /**
     * A browser's sign-in on the site's login page, shown there as a QR code (a 43-character
     * token) and an 8-character code; the phone that scans it first approves or denies it.
     */
    public static final class QrRequest {
        public final String id = UUID.randomUUID().toString();
        public final String token, code, browser, os, ip, userAgent;
        final long createdAt = System.currentTimeMillis();
        public long expiresAt = createdAt + 120_000;
        /** pending, approved or denied; who approved it. */
        public String status = "pending";
        public User user;
        String scannedBy;

        QrRequest(String token, String code, String browser, String os, String ip, String userAgent) {
            this.token = token;
            this.code = code;
            this.browser = browser;
            this.os = os;
            this.ip = ip;
            this.userAgent = userAgent;
        }
    }

    /** One reading of a map: time, place and dose rate. */
    public static final class Point {
        public final long t;
        public final double lat, lng;
        public final float dose, acc;

        public Point(long t, double lat, double lng, float dose, float acc) {
            this.t = t;
            this.lat = lat;
            this.lng = lng;
            this.dose = dose;
            this.acc = acc;
        }
    }

    /** An uploaded map on its way to a track: queued, processing, then done, or waiting for a decision. */
    private static final class Upload {
        final String id = UUID.randomUUID().toString();
        final User owner;
        final AtomMap map;
        final JsonObject meta;
        String status = "queued";
        Track duplicate;
        int resultStatus;
        JsonObject result;

        Upload(User owner, AtomMap map, JsonObject meta) {
            this.owner = owner;
            this.map = map;
            this.meta = meta;
        }
    }

    /** What an .atom file holds: the map's id and name, the hash of its records and their points. */
    private static final class AtomMap {
        long mapId;
        String name, sha256;
        final List<Point> points = new ArrayList<>();
    }

    /** An account on the site. */
    public static final class User {
        public final long id;
        public final String username, email;
        public String name, password;
        public boolean confirmed = true, temporaryPassword;
        /** Blocked when a reason is set; until null means for good. */
        public String blockReason, blockUntil;
        /** Set while the account is being deleted: the day it goes for good. */
        public String purgeAfter;
        /** The user's notices, oldest first. */
        public final List<Notice> notices = new ArrayList<>();

        User(long id, String username, String email, String password) {
            this.id = id;
            this.username = username;
            this.email = email;
            this.name = username;
            this.password = password;
        }
    }

    private CloudServer() {
    }

    /**
     * The one server of this process, listening on port 443 from the first call on. A test class
     * with its own configuration loads this class again: the copy that starts last holds the port.
     */
    public static synchronized CloudServer start() {
        if (instance == null || System.getProperties().get("stub.cloud.server") != instance.listening) {
            CloudServer server = new CloudServer();
            try {
                server.listen(Integer.getInteger("stub.port", 443));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the cloud stand-in", e);
            }
            instance = server;
        }
        return instance;
    }

    private void listen(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server/cloud.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Object earlier = System.getProperties().get("stub.cloud.server");
        if (earlier != null) ((HttpsServer) earlier).stop(0);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        System.getProperties().put("stub.cloud.server", server);
        listening = server;
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Forgets everything it was sent. */
    public synchronized void reset() {
        apks.clear();
        users.clear();
        sessions.clear();
        passwordChanges.clear();
        sessionReports.clear();
        confirmationsSent.clear();
        minVersionCode = 0;
        apkUrl = null;
        tracks.clear();
        uploads.clear();
        qrRequests.clear();
    }

    /** The user's tracks on the site, deleted ones included. */
    public synchronized List<Track> tracks(User user) {
        List<Track> own = new ArrayList<>();
        for (Track t : tracks) if (t.owner == user) own.add(t);
        return own;
    }

    /** The site names the track's place. */
    /** A thread the user opened on the track's page with this first message. */
    public synchronized Discussion discuss(Track track, User author, String text) {
        Discussion thread = new Discussion(nextMessageId++);
        Message first = new Message(nextMessageId++, author, text);
        thread.messages.add(first);
        track.threads.add(thread);
        told(track, thread, first);
        return thread;
    }

    /** A browser opened the site's sign-in by QR code. */
    public synchronized QrRequest browserSignIn(String browser, String os, String ip, String userAgent) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        QrRequest request = new QrRequest(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes), code.toString(),
                browser, os, ip, userAgent);
        qrRequests.add(request);
        return request;
    }

    /**
     * The notices a new message brings: the track's owner hears of a new thread, the earlier
     * writers of a thread of a reply; nobody of their own message.
     */
    private void told(Track track, Discussion thread, Message message) {
        List<User> readers = new ArrayList<>();
        if (thread.messages.size() == 1) readers.add(track.owner);
        else for (Message m : thread.messages) if (!readers.contains(m.author)) readers.add(m.author);
        for (User reader : readers)
            if (reader != message.author)
                reader.notices.add(new Notice(nextNoticeId++, thread.messages.size() == 1 ? "track_comment" : "thread_reply",
                        message.author, track, thread, message.text));
    }

    public synchronized void name(Track track, String place) {
        track.place = place;
        track.updatedAt = System.currentTimeMillis();
    }

    /** A moderator restricts the track: from now on it may only be private. */
    public synchronized void moderate(Track track, String reason) {
        track.moderationReason = reason;
        track.updatedAt = System.currentTimeMillis();
    }

    /** The state of the newest upload of this map, null when none arrived. */
    public synchronized String uploadStatus(long mapId) {
        String status = null;
        for (Upload upload : uploads.values()) if (upload.map.mapId == mapId) status = upload.status;
        return status;
    }

    /** A track uploaded earlier, with these readings. */
    public synchronized Track addTrack(User user, String title, String visibility, List<Point> samples) {
        Track track = new Track(nextTrackId++, user);
        track.title = title;
        track.visibility = visibility;
        track.samples = new ArrayList<>(samples);
        track.uploadedAt = track.updatedAt = System.currentTimeMillis();
        tracks.add(track);
        return track;
    }

    /** A track the site had before the app uploaded maps: no map id, no hash. */
    public synchronized Track addLegacyTrack(User user, String title, List<Point> samples) {
        Track track = new Track(nextTrackId++, user);
        track.title = title;
        track.source = "legacy";
        track.samples = new ArrayList<>(samples);
        track.uploadedAt = track.updatedAt = System.currentTimeMillis();
        tracks.add(track);
        return track;
    }

    /** Registers an account, as the site's registration page does. */
    public synchronized User register(String username, String email, String password) {
        User user = new User(nextId++, username, email, password);
        users.add(user);
        return user;
    }

    /** The lowest app version the site serves from now on, and where that version is. */
    public synchronized void requireVersion(int versionCode, String apkUrl) {
        this.minVersionCode = versionCode;
        this.apkUrl = apkUrl;
    }

    public synchronized int openSessions(User user) {
        int n = 0;
        for (User u : sessions.values()) if (u == user) n++;
        return n;
    }

    /** The session reports (PATCH app/sessions/current) received so far. */
    public synchronized List<JsonObject> sessionReports() {
        return new ArrayList<>(sessionReports);
    }

    /** The addresses a confirmation mail was sent to again. */
    public synchronized List<String> confirmationsSent() {
        return new ArrayList<>(confirmationsSent);
    }

    public synchronized void putApk(String name, byte[] content) {
        apks.put(name, content);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            // read before taking the lock: a client that sends slowly holds up no other request
            byte[] raw = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("/apk/")) {
                    apk(exchange, path.substring("/apk/".length()));
                    return;
                }
                if (path.startsWith("/api/v2/")) {
                    api(exchange, exchange.getRequestMethod(), path.substring("/api/v2/".length()), raw);
                    return;
                }
                if (path.equals("/account/register") || path.equals("/account/forgot")) {
                    send(exchange, 200, "text/html", ("<html><body><form method=\"post\">"
                            + (path.endsWith("register") ? "<input name=\"username\"><input name=\"email\"><input name=\"password\" type=\"password\">"
                            : "<input name=\"email\">") + "<button>OK</button></form></body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** apk/latestRelease and apk/latestTest name the newest file of the channel; apk/<file> is the file. */
    private void apk(HttpExchange exchange, String name) throws IOException {
        if (name.equals("latestRelease") || name.equals("latestTest")) {
            boolean test = name.equals("latestTest");
            String latest = null;
            long latestCode = -1;
            for (String file : apks.keySet()) {
                if (file.toUpperCase().contains("_TEST") != test)
                    continue;
                long code = versionCode(file);
                if (code > latestCode) {
                    latestCode = code;
                    latest = file;
                }
            }
            if (latest == null)
                send(exchange, 404, "text/plain", new byte[0]);
            else
                send(exchange, 200, "text/plain", latest.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] content = apks.get(name);
        if (content == null)
            send(exchange, 404, "text/plain", new byte[0]);
        else
            send(exchange, 200, "application/vnd.android.package-archive", content);
    }

    private void api(HttpExchange exchange, String method, String route, byte[] raw) throws IOException {
        JsonObject body = new JsonObject();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json") && raw.length > 0) {
            JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
        }
        // an app older than the site serves is turned away, with where to get a newer one
        if (body.has("appVersion") && minVersionCode > Integer.parseInt(body.get("appVersion").getAsString())) {
            JsonObject update = new JsonObject();
            update.addProperty("error", "app_update_required");
            update.addProperty("minVersionCode", minVersionCode);
            update.addProperty("apkUrl", apkUrl);
            json(exchange, 426, update);
            return;
        }
        User caller = sessions.get(bearer(exchange));
        switch (method + " " + route) {
            case "POST app/sessions":
                signIn(exchange, body);
                return;
            case "POST app/sessions/password": {
                User user = passwordChanges.get(string(body, "token"));
                String password = string(body, "password");
                if (user == null) {
                    json(exchange, 410, error("password_change_expired"));
                } else if (user.password.equals(password)) {
                    JsonObject fields = new JsonObject();
                    fields.addProperty("password", "same");
                    JsonObject refused = error("invalid_fields");
                    refused.add("fields", fields);
                    json(exchange, 400, refused);
                } else {
                    passwordChanges.remove(string(body, "token"));
                    user.password = password;
                    user.temporaryPassword = false;
                    json(exchange, 200, session(user));
                }
                return;
            }
            case "GET app/config": {
                JsonObject config = new JsonObject();
                config.addProperty("minVersionCode", minVersionCode);
                JsonObject latest = new JsonObject();
                latest.addProperty("apkUrl", apkUrl);
                config.add("latestVersion", latest);
                json(exchange, 200, config);
                return;
            }
            case "POST auth/resend":
                confirmationsSent.add(string(body, "email"));
                send(exchange, 204, "application/json", new byte[0]);
                return;
            default:
        }
        // tracks and their discussions are open to guests where the track is public
        if ((route.startsWith("tracks/") || route.startsWith("threads/") || route.startsWith("catalog/")) && !method.equals("PATCH") && !method.equals("DELETE")
                && tracks(exchange, method, route, body, raw, caller))
            return;
        if (caller == null) {
            json(exchange, 401, error("unauthorized"));
            return;
        }
        if (tracks(exchange, method, route, body, raw, caller))
            return;
        switch (method + " " + route) {
            case "PATCH app/sessions/current": {
                sessionReports.add(body);
                JsonObject answer = new JsonObject();
                answer.add("push", JsonNull.INSTANCE);
                json(exchange, 200, answer);
                return;
            }
            case "DELETE app/sessions/current":
                sessions.remove(bearer(exchange));
                send(exchange, 204, "application/json", new byte[0]);
                return;
            case "GET me": {
                if (caller.blockReason != null) {
                    json(exchange, 403, blocked(caller));
                    return;
                }
                JsonObject me = new JsonObject();
                me.add("user", user(caller));
                me.add("settings", settings());
                if (caller.purgeAfter != null) {
                    JsonObject deletion = new JsonObject();
                    deletion.addProperty("requestedAt", "2026-12-01T10:00:00Z");
                    deletion.addProperty("confirmedAt", "2026-12-01T10:05:00Z");
                    deletion.addProperty("purgeAfter", caller.purgeAfter);
                    me.add("deletion", deletion);
                }
                json(exchange, 200, me);
                return;
            }
            case "DELETE me/deletion":
                boolean pending = caller.purgeAfter != null;
                caller.purgeAfter = null;
                send(exchange, pending ? 204 : 404, "application/json", new byte[0]);
                return;
            default:
                json(exchange, 404, error("not_found"));
        }
    }

    /** The routes of tracks and uploads; false when the route is none of them. */
    private boolean tracks(HttpExchange exchange, String method, String route, JsonObject body, byte[] raw, User caller) throws IOException {
        String site = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String[] parts = route.split("/");
        if (method.equals("POST") && route.equals("tracks")) {
            Map<String, byte[]> form = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
            AtomMap map = form.containsKey("file") ? atom(form.get("file")) : null;
            if (map == null) {
                json(exchange, 400, error("corrupt_file"));
                return true;
            }
            JsonObject meta = form.containsKey("meta")
                    ? JsonParser.parseString(new String(form.get("meta"), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            Upload upload = new Upload(caller, map, meta);
            uploads.put(upload.id, upload);
            json(exchange, 202, job(upload, site));
            return true;
        }
        if (method.equals("GET") && route.equals("uploads")) {
            String query = exchange.getRequestURI().getQuery();
            JsonArray items = new JsonArray();
            for (String id : query == null ? new String[0] : query.replace("ids=", "").split(",")) {
                Upload upload = uploads.get(id);
                if (upload == null || upload.owner != caller) continue;
                advance(upload, site);
                items.add(job(upload, site));
            }
            JsonObject list = new JsonObject();
            list.add("items", items);
            json(exchange, 200, list);
            return true;
        }
        if (parts[0].equals("uploads") && parts.length >= 2 && !parts[1].equals("check")) {
            Upload upload = uploads.get(parts[1]);
            if (upload == null || upload.owner != caller) {
                json(exchange, 404, error("not_found"));
            } else if (method.equals("DELETE")) {
                if (!upload.status.equals("done")) upload.status = "cancelled";
                json(exchange, 200, job(upload, site));
            } else if (parts.length == 3 && parts[2].equals("decision")) {
                upload.meta.remove("onDuplicate");
                upload.meta.remove("replaceTrackId");
                for (String key : body.keySet()) upload.meta.add(key, body.get(key));
                upload.status = "queued";
                json(exchange, 200, job(upload, site));
            } else {
                json(exchange, 404, error("not_found"));
            }
            return true;
        }
        if (method.equals("POST") && route.equals("uploads/check")) {
            JsonArray answers = new JsonArray();
            for (JsonElement item : body.getAsJsonArray("items")) {
                JsonObject asked = item.getAsJsonObject();
                JsonObject answer = new JsonObject();
                Track legacy = legacyMatch(caller, asked.get("points").getAsInt(), asked.get("startT").getAsLong(), asked.get("endT").getAsLong());
                if (legacy != null) {
                    JsonObject duplicate = new JsonObject();
                    duplicate.addProperty("kind", "legacy_same");
                    duplicate.addProperty("trackId", legacy.id);
                    answer.add("duplicate", duplicate);
                }
                answers.add(answer);
            }
            JsonObject answer = new JsonObject();
            answer.add("items", answers);
            json(exchange, 200, answer);
            return true;
        }
        if (method.equals("GET") && route.equals("me/tracks")) {
            Map<String, String> query = query(exchange.getRequestURI().getQuery());
            Long since = query.containsKey("changedSince") ? parseIso(query.get("changedSince")) : null;
            JsonArray items = new JsonArray();
            JsonArray deleted = new JsonArray();
            // newest first
            for (int i = tracks.size() - 1; i >= 0; i--) {
                Track t = tracks.get(i);
                if (t.owner != caller) continue;
                if (t.deleted) {
                    if (since != null && t.deletedAt >= since) deleted.add(t.id);
                } else if (since == null || t.updatedAt >= since) {
                    items.add(track(t, site));
                }
            }
            JsonObject page = new JsonObject();
            page.add("items", items);
            page.add("deleted", deleted);
            page.add("nextCursor", JsonNull.INSTANCE);
            page.addProperty("serverTime", iso(System.currentTimeMillis()));
            json(exchange, 200, page);
            return true;
        }
        if (method.equals("POST") && route.equals("me/tracks/restore")) {
            JsonArray restored = new JsonArray(), failed = new JsonArray();
            for (JsonElement id : body.getAsJsonArray("ids")) {
                Track t = track(caller, id.getAsLong());
                if (t != null && t.deleted) {
                    t.deleted = false;
                    t.updatedAt = System.currentTimeMillis();
                    restored.add(t.id);
                } else {
                    failed.add(id);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("restored", restored);
            answer.add("failed", failed);
            json(exchange, 200, answer);
            return true;
        }
        if (parts[0].equals("tracks") && parts.length == 2 && (method.equals("PATCH") || method.equals("DELETE"))) {
            Track t = track(caller, Long.parseLong(parts[1]));
            if (t == null || t.deleted) {
                json(exchange, 404, error("track_not_found"));
            } else if (method.equals("DELETE")) {
                t.deleted = true;
                t.deletedAt = System.currentTimeMillis();
                send(exchange, 204, "application/json", new byte[0]);
            } else {
                String visibility = string(body, "visibility");
                if (t.moderationReason != null && !visibility.equals("private")) {
                    JsonObject fields = new JsonObject();
                    fields.addProperty("visibility", "moderated");
                    JsonObject refused = error("invalid_fields");
                    refused.add("fields", fields);
                    json(exchange, 400, refused);
                } else {
                    t.visibility = visibility;
                    t.updatedAt = System.currentTimeMillis();
                    json(exchange, 200, track(t, site));
                }
            }
            return true;
        }
        if (parts[0].equals("tracks") && parts.length >= 2 && !method.equals("PATCH") && !method.equals("DELETE")) {
            Track t = parts[1].equals("link") && parts.length >= 3 ? byLink(parts[2]) : parts[1].matches("\\d+") ? byId(Long.parseLong(parts[1])) : null;
            boolean link = parts[1].equals("link");
            String rest = route.substring(route.indexOf(parts[1]) + parts[1].length() + (link ? parts[2].length() + 1 : 0));
            // guests and other users see public tracks; a link opens a link track too
            if (t == null || t.deleted || (t.owner != caller && !t.visibility.equals("public") && !(link && t.visibility.equals("link")))) {
                json(exchange, 404, error("track_not_found"));
                return true;
            }
            trackRoute(exchange, method, rest, body, caller, t);
            return true;
        }
        if (parts[0].equals("threads") && parts.length >= 2) {
            Track track = null;
            Discussion thread = null;
            for (Track t : tracks)
                for (Discussion th : t.threads)
                    if (th.id == Long.parseLong(parts[1])) {
                        track = t;
                        thread = th;
                    }
            if (thread == null || (track.owner != caller && !track.visibility.equals("public"))) {
                json(exchange, 404, error("not_found"));
            } else if (method.equals("GET") && parts.length == 2) {
                JsonObject detail = new JsonObject();
                detail.add("thread", thread(track, thread));
                JsonObject about = new JsonObject();
                about.addProperty("id", track.id);
                about.addProperty("title", track.title);
                about.add("author", author(track.owner));
                detail.add("track", about);
                JsonObject rights = new JsonObject();
                rights.addProperty("reply", caller != null);
                detail.add("rights", rights);
                JsonArray messages = new JsonArray();
                for (Message m : thread.messages) messages.add(message(m));
                detail.add("messages", messages);
                detail.addProperty("lastRead", thread.lastRead.getOrDefault(caller, 0L));
                json(exchange, 200, detail);
            } else if (caller == null) {
                json(exchange, 401, error("unauthorized"));
            } else if (method.equals("POST") && parts.length == 3 && parts[2].equals("messages")) {
                Message message = write(exchange, body, caller);
                if (message != null) {
                    thread.messages.add(message);
                    told(track, thread, message);
                    json(exchange, 200, change(track, thread, message));
                }
            } else if (method.equals("POST") && parts.length == 3 && parts[2].equals("read")) {
                thread.lastRead.put(caller, body.get("upTo").getAsLong());
                send(exchange, 204, "application/json", new byte[0]);
            } else {
                json(exchange, 404, error("not_found"));
            }
            return true;
        }
        if (method.equals("GET") && route.equals("catalog/markers")) {
            JsonArray id = new JsonArray(), lat = new JsonArray(), lng = new JsonArray(), max = new JsonArray(), up = new JsonArray();
            for (Track t : tracks) {
                if (t.deleted || !t.visibility.equals("public") || t.samples.isEmpty()) continue;
                double[] center = center(t);
                id.add(t.id);
                lat.add(center[0]);
                lng.add(center[1]);
                max.add(maxDose(t));
                up.add(t.uploadedAt);
            }
            JsonObject markers = new JsonObject();
            markers.add("id", id);
            markers.add("lat", lat);
            markers.add("lng", lng);
            markers.add("max", max);
            markers.add("up", up);
            json(exchange, 200, markers);
            return true;
        }
        if (method.equals("GET") && route.equals("catalog/tracks")) {
            JsonArray items = new JsonArray();
            for (String id : query(exchange.getRequestURI().getQuery()).getOrDefault("ids", "").split(",")) {
                Track t = id.matches("\\d+") ? byId(Long.parseLong(id)) : null;
                if (t == null || t.deleted || !t.visibility.equals("public")) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", t.id);
                item.addProperty("title", t.title);
                item.addProperty("startedAt", iso(t.startT()));
                item.addProperty("uploadedAt", iso(t.uploadedAt));
                item.addProperty("tz", "UTC");
                if (t.place != null) {
                    JsonObject where = new JsonObject();
                    where.addProperty("label", t.place);
                    where.addProperty("source", "osm");
                    item.add("where", where);
                }
                JsonObject dose = new JsonObject();
                dose.addProperty("max", maxDose(t));
                item.add("dose", dose);
                item.addProperty("flight", false);
                item.add("author", author(t.owner));
                items.add(item);
            }
            JsonObject list = new JsonObject();
            list.add("items", items);
            json(exchange, 200, list);
            return true;
        }
        if (caller == null)
            return false;
        if (method.equals("GET") && route.equals("me/notifications/counts")) {
            JsonObject counts = new JsonObject();
            counts.addProperty("all", unread(caller));
            json(exchange, 200, counts);
            return true;
        }
        if (method.equals("GET") && route.equals("me/notifications")) {
            Map<String, String> query = query(exchange.getRequestURI().getQuery());
            long before = query.containsKey("cursor") ? Long.parseLong(query.get("cursor")) : Long.MAX_VALUE;
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
            JsonArray items = new JsonArray();
            boolean more = false;
            long last = 0;
            for (int i = caller.notices.size() - 1; i >= 0; i--) {
                Notice n = caller.notices.get(i);
                if (n.id >= before) continue;
                if (items.size() == limit) {
                    more = true;
                    break;
                }
                items.add(notice(n, site));
                last = n.id;
            }
            JsonObject page = new JsonObject();
            page.add("items", items);
            page.addProperty("unread", unread(caller));
            if (more) page.addProperty("nextCursor", Long.toString(last));
            else page.add("nextCursor", JsonNull.INSTANCE);
            json(exchange, 200, page);
            return true;
        }
        if (method.equals("POST") && route.equals("me/notifications/read")) {
            List<Long> ids = new ArrayList<>();
            if (body.has("ids")) for (JsonElement id : body.getAsJsonArray("ids")) ids.add(id.getAsLong());
            for (Notice n : caller.notices)
                if (body.has("all") && body.get("all").getAsBoolean() || ids.contains(n.id)) n.read = true;
            send(exchange, 204, "application/json", new byte[0]);
            return true;
        }
        if (method.equals("POST") && route.startsWith("app/qr-login/")) {
            qrLogin(exchange, route.substring("app/qr-login/".length()), body, caller);
            return true;
        }
        return false;
    }

    /** The routes under one track: the summary, its points, a view, its threads. */
    private void trackRoute(HttpExchange exchange, String method, String rest, JsonObject body, User caller, Track t) throws IOException {
        switch (method + " " + rest) {
            case "GET ": {
                JsonObject summary = new JsonObject();
                summary.addProperty("id", t.id);
                summary.addProperty("title", t.title);
                summary.addProperty("visibility", t.visibility);
                if (t.place != null) {
                    JsonObject where = new JsonObject();
                    where.addProperty("label", t.place);
                    where.addProperty("source", "osm");
                    summary.add("where", where);
                }
                summary.add("author", author(t.owner));
                json(exchange, 200, summary);
                return;
            }
            case "GET /points": {
                JsonArray times = new JsonArray(), lats = new JsonArray(), lngs = new JsonArray(), doses = new JsonArray(), accs = new JsonArray();
                for (Point p : t.samples) {
                    times.add(p.t);
                    lats.add(p.lat);
                    lngs.add(p.lng);
                    doses.add(p.dose);
                    accs.add(p.acc);
                }
                JsonObject points = new JsonObject();
                points.add("t", times);
                points.add("lat", lats);
                points.add("lng", lngs);
                points.add("dose", doses);
                points.add("acc", accs);
                json(exchange, 200, points);
                return;
            }
            case "POST /view":
                t.views++;
                send(exchange, 204, "application/json", new byte[0]);
                return;
            case "GET /threads": {
                JsonObject list = new JsonObject();
                list.addProperty("supportsTrackThreads", true);
                JsonObject rights = new JsonObject();
                rights.addProperty("create", caller != null);
                rights.addProperty("trackAuthor", caller == t.owner);
                list.add("rights", rights);
                JsonArray threads = new JsonArray();
                for (Discussion th : t.threads) threads.add(thread(t, th));
                list.add("threads", threads);
                json(exchange, 200, list);
                return;
            }
            case "POST /threads": {
                if (caller == null) {
                    json(exchange, 401, error("unauthorized"));
                    return;
                }
                Message first = write(exchange, body, caller);
                if (first != null) {
                    Discussion thread = new Discussion(nextMessageId++);
                    thread.messages.add(first);
                    t.threads.add(thread);
                    told(t, thread, first);
                    json(exchange, 200, change(t, thread, first));
                }
                return;
            }
            default:
                json(exchange, 404, error("not_found"));
        }
    }

    /** A new message from a comment body {"text": ...}, or null when its text is refused. */
    private Message write(HttpExchange exchange, JsonObject body, User author) throws IOException {
        String text = string(body, "text").trim();
        String problem = text.isEmpty() ? "required" : text.length() > 2000 ? "too_long"
                : text.matches("(?s).*https?://.*") ? "links_not_allowed" : null;
        if (problem != null) {
            JsonObject fields = new JsonObject();
            fields.addProperty("text", problem);
            JsonObject refused = error("invalid_fields");
            refused.add("fields", fields);
            json(exchange, 400, refused);
            return null;
        }
        return new Message(nextMessageId++, author, text);
    }

    private JsonObject change(Track track, Discussion thread, Message message) {
        JsonObject change = new JsonObject();
        change.add("thread", thread(track, thread));
        change.add("message", message(message));
        return change;
    }

    private JsonObject thread(Track track, Discussion thread) {
        JsonObject json = new JsonObject();
        json.addProperty("id", thread.id);
        json.addProperty("trackId", track.id);
        json.addProperty("kind", "comment");
        json.addProperty("status", "open");
        json.addProperty("messages", thread.messages.size());
        json.add("first", message(thread.messages.get(0)));
        json.addProperty("authorOnly", false);
        json.add("author", author(thread.messages.get(0).author));
        return json;
    }

    private static JsonObject message(Message m) {
        JsonObject json = new JsonObject();
        json.addProperty("id", m.id);
        json.add("author", author(m.author));
        json.addProperty("text", m.text);
        json.addProperty("createdAt", iso(m.at));
        return json;
    }

    private static JsonObject author(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("username", user.username);
        json.addProperty("name", user.name);
        return json;
    }

    private Track byId(long id) {
        for (Track t : tracks) if (t.id == id) return t;
        return null;
    }

    private Track byLink(String token) {
        for (Track t : tracks) if (t.linkToken.equals(token)) return t;
        return null;
    }

    /** One step of an upload's processing, as a poll finds it. */
    private void advance(Upload upload, String site) {
        if (upload.status.equals("queued")) {
            upload.status = "processing";
            return;
        }
        if (!upload.status.equals("processing"))
            return;
        upload.status = "done";
        AtomMap map = upload.map;
        boolean located = false;
        for (Point p : map.points) located |= p.lat != 0 || p.lng != 0;
        if (!located) {
            upload.resultStatus = 422;
            upload.result = error("no_gps");
            return;
        }
        Track target = null;
        boolean replaced = false;
        if (upload.meta.has("replaceTrackId")) {
            target = track(upload.owner, upload.meta.get("replaceTrackId").getAsLong());
            replaced = true;
        } else if ("enrich_only".equals(string(upload.meta, "onDuplicate"))) {
            target = legacyMatch(upload.owner, map.points.size(), map.points.get(0).t, map.points.get(map.points.size() - 1).t);
            if (target == null) {
                upload.resultStatus = 409;
                upload.result = error("track_not_found");
                return;
            }
        } else if (!"new".equals(string(upload.meta, "onDuplicate"))) {
            for (Track t : tracks)
                if (t.owner == upload.owner && !t.deleted && map.sha256.equals(t.contentSha256)) {
                    upload.duplicate = t;
                    upload.status = "needs_decision";
                    return;
                }
        }
        if (target == null) {
            target = new Track(nextTrackId++, upload.owner);
            target.uploadedAt = System.currentTimeMillis();
            tracks.add(target);
            target.title = map.name;
            target.visibility = upload.meta.has("visibility") ? string(upload.meta, "visibility") : "private";
        }
        target.clientMapId = map.mapId;
        target.contentSha256 = map.sha256;
        target.samples = new ArrayList<>(map.points);
        target.updatedAt = System.currentTimeMillis();
        upload.resultStatus = replaced ? 200 : 201;
        JsonObject result = new JsonObject();
        result.addProperty("id", target.id);
        result.addProperty("url", site + "maps/track/" + target.id);
        result.addProperty("visibility", target.visibility);
        result.addProperty("created", !replaced);
        result.addProperty("replaced", replaced);
        result.addProperty("contentSha256", map.sha256);
        upload.result = result;
    }

    private Track legacyMatch(User owner, int points, long startT, long endT) {
        for (Track t : tracks)
            if (t.owner == owner && !t.deleted && t.source.equals("legacy") && t.clientMapId == null
                    && t.samples.size() == points && Math.abs(t.startT() - startT) <= 1000 && Math.abs(t.endT() - endT) <= 1000)
                return t;
        return null;
    }

    private Track track(User owner, long id) {
        for (Track t : tracks) if (t.id == id && t.owner == owner) return t;
        return null;
    }

    private static JsonObject job(Upload upload, String site) {
        JsonObject job = new JsonObject();
        job.addProperty("uploadId", upload.id);
        job.addProperty("status", upload.status);
        job.addProperty("pollAfterS", 1);
        if (upload.status.equals("queued")) job.addProperty("position", 1);
        if (upload.duplicate != null && upload.status.equals("needs_decision")) {
            JsonObject duplicate = new JsonObject();
            duplicate.addProperty("trackId", upload.duplicate.id);
            duplicate.addProperty("title", upload.duplicate.title);
            duplicate.addProperty("url", site + "maps/track/" + upload.duplicate.id);
            job.add("duplicate", duplicate);
        }
        if (upload.status.equals("done")) {
            job.addProperty("resultStatus", upload.resultStatus);
            job.add("result", upload.result);
        }
        return job;
    }

    /** The mean place of the track's readings. */
    private static double[] center(Track t) {
        double lat = 0, lng = 0;
        for (Point p : t.samples) {
            lat += p.lat;
            lng += p.lng;
        }
        return new double[] {lat / t.samples.size(), lng / t.samples.size()};
    }

    private static double maxDose(Track t) {
        double max = 0;
        for (Point p : t.samples) max = Math.max(max, p.dose);
        return max;
    }

    private static int unread(User user) {
        int unread = 0;
        for (Notice n : user.notices) if (!n.read) unread++;
        return unread;
    }

    private static JsonObject notice(Notice n, String site) {
        JsonObject json = new JsonObject();
        json.addProperty("id", n.id);
        json.addProperty("type", n.type);
        json.addProperty("createdAt", iso(n.at));
        json.addProperty("read", n.read);
        json.addProperty("count", 1);
        json.addProperty("url", site + "maps/track/" + n.track.id + "#thread=" + n.thread.id);
        json.add("actor", author(n.actor));
        JsonObject track = new JsonObject();
        track.addProperty("id", n.track.id);
        track.addProperty("title", n.track.title);
        track.addProperty("tz", "UTC");
        track.add("author", author(n.track.owner));
        json.add("track", track);
        JsonObject thread = new JsonObject();
        thread.addProperty("id", n.thread.id);
        thread.addProperty("kind", "comment");
        json.add("thread", thread);
        JsonObject message = new JsonObject();
        message.addProperty("excerpt", n.text.length() > 140 ? n.text.substring(0, 140) : n.text);
        json.add("message", message);
        return json;
    }

    /**
     * app/qr-login/scan finds the browser's request by its token or its typed code and ties it to
     * this session; approve and deny decide it from that session only, before it expires.
     */
    private void qrLogin(HttpExchange exchange, String action, JsonObject body, User caller) throws IOException {
        String session = bearer(exchange);
        QrRequest request = null;
        String code = string(body, "code").replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        for (QrRequest r : qrRequests)
            if (action.equals("scan") ? r.token.equals(string(body, "token")) || r.code.equals(code) : r.id.equals(string(body, "id")))
                request = r;
        if (request == null || !(action.equals("scan") || action.equals("approve") || action.equals("deny"))) {
            json(exchange, 404, error("not_found"));
        } else if (System.currentTimeMillis() > request.expiresAt || !request.status.equals("pending")) {
            json(exchange, 410, error("expired"));
        } else if (request.scannedBy != null && !request.scannedBy.equals(session)) {
            json(exchange, 403, error("qr_other_device"));
        } else if (action.equals("scan")) {
            request.scannedBy = session;
            JsonObject answer = new JsonObject();
            answer.addProperty("id", request.id);
            answer.addProperty("site", exchange.getRequestHeaders().getFirst("Host"));
            answer.addProperty("os", request.os);
            answer.addProperty("browser", request.browser);
            answer.addProperty("ip", request.ip);
            answer.addProperty("userAgent", request.userAgent);
            answer.addProperty("createdAt", iso(request.createdAt));
            answer.addProperty("expiresAt", iso(request.expiresAt));
            json(exchange, 200, answer);
        } else if (request.scannedBy == null) {
            json(exchange, 403, error("qr_other_device"));
        } else {
            request.status = action.equals("approve") ? "approved" : "denied";
            request.user = caller;
            send(exchange, 204, "application/json", new byte[0]);
        }
    }

    private static JsonObject track(Track t, String site) {
        JsonObject json = new JsonObject();
        json.addProperty("id", t.id);
        if (t.clientMapId != null) json.addProperty("clientMapId", t.clientMapId);
        if (t.contentSha256 != null) json.addProperty("contentSha256", t.contentSha256);
        json.addProperty("title", t.title);
        json.addProperty("startedAt", iso(t.startT()));
        json.addProperty("endedAt", iso(t.endT()));
        json.addProperty("uploadedAt", iso(t.uploadedAt));
        json.addProperty("points", t.samples.size());
        json.addProperty("visibility", t.visibility);
        json.addProperty("source", t.source);
        json.addProperty("url", site + "maps/track/" + t.id);
        json.addProperty("linkToken", t.linkToken);
        if (!t.samples.isEmpty()) {
            double[] mean = center(t);
            JsonObject center = new JsonObject();
            center.addProperty("lat", mean[0]);
            center.addProperty("lng", mean[1]);
            json.add("center", center);
        }
        if (t.place != null) {
            JsonObject where = new JsonObject();
            where.addProperty("label", t.place);
            where.addProperty("source", "osm");
            json.add("where", where);
        }
        if (t.moderationReason != null) {
            JsonObject moderation = new JsonObject();
            moderation.addProperty("reason", t.moderationReason);
            moderation.addProperty("at", iso(t.updatedAt));
            json.add("moderation", moderation);
        }
        return json;
    }

    /**
     * Reads an .atom file: "ATOM", a version byte, the map id, its name (modified UTF-8), then the
     * map's records as they stand in its file (a format byte, then the fields of that format).
     */
    private static AtomMap atom(byte[] file) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!new String(magic, StandardCharsets.US_ASCII).equals("ATOM") || in.readUnsignedByte() != 1)
                return null;
            AtomMap map = new AtomMap();
            map.mapId = in.readLong();
            map.name = in.readUTF();
            int header = file.length - in.available();
            map.sha256 = sha256(file, header);
            while (in.available() > 0) {
                int format = in.readUnsignedByte();
                if (format < 1 || format > 7)
                    return null;
                double lat = in.readDouble(), lng = in.readDouble();
                long t = in.readLong();
                float dose = in.readFloat(), acc = format < 3 ? in.readInt() : in.readFloat();
                // search error, search mode, sensitivity, device type, marker type
                in.skipBytes(4 * 5);
                int rest = (format >= 2 ? 12 : 0) + (format >= 4 ? 4 : 0) + (format >= 5 ? 4 : 0) + (format >= 7 ? 8 : 0);
                in.skipBytes(rest);
                map.points.add(new Point(t, lat, lng, dose, acc));
            }
            return map;
        } catch (IOException e) {
            return null;
        }
    }

    private static String sha256(byte[] data, int from) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(data, from, data.length));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.US_ASCII);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String iso(long t) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(t));
    }

    private static Long parseIso(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private void signIn(HttpExchange exchange, JsonObject body) throws IOException {
        String login = string(body, "login");
        List<User> matches = new ArrayList<>();
        for (User user : users)
            if (user.username.equalsIgnoreCase(login) || user.email.equalsIgnoreCase(login))
                matches.add(user);
        if (matches.size() > 1) {
            json(exchange, 401, error("ambiguous_login"));
            return;
        }
        User user = matches.isEmpty() ? null : matches.get(0);
        if (user == null || !user.password.equals(string(body, "password"))) {
            json(exchange, 401, error("invalid_credentials"));
        } else if (!user.confirmed) {
            json(exchange, 403, error("email_not_confirmed"));
        } else if (user.blockReason != null) {
            json(exchange, 403, blocked(user));
        } else if (user.temporaryPassword) {
            String token = UUID.randomUUID().toString();
            passwordChanges.put(token, user);
            JsonObject change = error("password_change_required");
            change.addProperty("token", token);
            json(exchange, 403, change);
        } else {
            json(exchange, 200, session(user));
        }
    }

    /** A new session of this user: its token, the account and its settings. */
    private JsonObject session(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.add("user", user(user));
        answer.add("settings", settings());
        answer.add("session", new JsonObject());
        return answer;
    }

    private static JsonObject user(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("username", user.username);
        json.addProperty("name", user.name);
        json.addProperty("email", user.email);
        json.addProperty("lang", "en");
        return json;
    }

    private static JsonObject settings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("defaultVisibility", "private");
        settings.addProperty("privacyRadiusM", 200);
        return settings;
    }

    private static JsonObject blocked(User user) {
        JsonObject answer = error("user_blocked");
        JsonObject block = new JsonObject();
        block.addProperty("reason", user.blockReason);
        if (user.blockUntil != null) block.addProperty("until", user.blockUntil);
        answer.add("block", block);
        return answer;
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static void json(HttpExchange exchange, int code, JsonObject body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The number before .apk (or before _TEST.apk), -1 when there is none. */
    private static long versionCode(String file) {
        String stem = file.replaceAll("(?i)(_TEST)?\\.apk$", "");
        int dot = stem.lastIndexOf('.');
        try {
            return Long.parseLong(stem.substring(dot + 1));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

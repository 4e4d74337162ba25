// Stand-in for the cloud server the app talks to (the site's app files under apk/, its account
// pages and its API under api/v2/): a small HTTPS server on this machine that keeps its state
// (users, sessions, app files) in memory and answers from what it was sent. The JVM maps the site's hosts to 127.0.0.1 (stubs/server/hosts) and
// trusts its certificate (stubs/server/cloud-trust.p12); see pom.xml.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {
    private static final char[] PASSWORD = "stubcloud".toCharArray();
    private static CloudServer instance;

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

    /** The one server of this process, listening on port 443 from the first call on. */
    public static synchronized CloudServer start() {
        if (instance == null) {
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
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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
            synchronized (this) {
                if (path.startsWith("/apk/")) {
                    apk(exchange, path.substring("/apk/".length()));
                    return;
                }
                if (path.startsWith("/api/v2/")) {
                    api(exchange, exchange.getRequestMethod(), path.substring("/api/v2/".length()));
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

    private void api(HttpExchange exchange, String method, String route) throws IOException {
        JsonObject body = new JsonObject();
        if (method.equals("POST") || method.equals("PATCH")) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = text.isEmpty() ? null : JsonParser.parseString(text);
            if (parsed != null && parsed.isJsonObject()) body = parsed.getAsJsonObject();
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
        if (caller == null) {
            json(exchange, 401, error("unauthorized"));
            return;
        }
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

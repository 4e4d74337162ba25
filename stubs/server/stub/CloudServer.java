// Stand-in for the cloud server the app talks to (the site's app files under apk/ and its API
// under api/v2/): a small HTTPS server on this machine that keeps its state in memory and answers
// from what it was sent. The JVM maps the site's hosts to 127.0.0.1 (stubs/server/hosts) and
// trusts its certificate (stubs/server/cloud-trust.p12); see pom.xml.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {
    private static final char[] PASSWORD = "stubcloud".toCharArray();
    private static CloudServer instance;

    /** App files by name, e.g. atomswift_1.6.331.apk; names with _TEST are the test channel. */
    private final Map<String, byte[]> apks = new TreeMap<>();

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

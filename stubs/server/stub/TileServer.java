// Stand-in for an XYZ tile server (the map overlays' {z}/{x}/{y}.png sources): a small HTTP
// server on this machine that answers GET /<any path>/<z>/<x>/<y>.png with the image it was given
// for that tile, and 404 for any other tile.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TileServer implements AutoCloseable {
    private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");
    private final Map<String, byte[]> tiles = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    /** Listens on a free port of this machine. */
    public TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The provider URL template of this server, e.g. http://127.0.0.1:40123/osm/{z}/{x}/{y}.png */
    public String template() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/osm/{z}/{x}/{y}.png";
    }

    public void put(int z, int x, int y, byte[] png) {
        tiles.put(z + "/" + x + "/" + y, png);
    }

    /** Tile requests answered so far, found or not. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        byte[] png = m.matches() ? tiles.get(m.group(1) + "/" + m.group(2) + "/" + m.group(3)) : null;
        if (png == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

// Stand-in for the shop server, which cannot be had here. It serves what the app calls on port 9080:
// the catalogue version and file, orders and their status, push registrations and offer pictures.
// Every answer comes from the request and the server's own state. The app's host names reach it
// through -Djdk.net.hosts.file=stubs/hosts.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {
    public static final int PORT = 9080;
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*(-?\\d+)");
    private static final Pattern LINE = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"?(\\w+)\"?");
    private static final Pattern COUNT = Pattern.compile("\"count\"\\s*:\\s*(\\d+)");

    private final File catalogue;
    private final File pictures;
    private final HttpServer server;
    /** Each order's lines, "extId x count", by order number. */
    public final Map<Long, List<String>> orders = new LinkedHashMap<Long, List<String>>();
    public final List<String> registrations = new ArrayList<String>();

    public ShopServer(File catalogue, File pictures) throws IOException {
        this.catalogue = catalogue;
        this.pictures = pictures;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    public ShopServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The exportNumb of the catalogue file this server serves. */
    public int version() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + catalogue.getAbsolutePath());
             ResultSet r = c.createStatement().executeQuery("select exportNumb from Version")) {
            return r.next() ? r.getInt(1) : -1;
        }
    }

    private synchronized void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/DaggerServer2/version")) {
            json(exchange, version());
        } else if (path.equals("/DaggerServer2/buy")) {
            json(exchange, buy(readBody(exchange)));
        } else if (path.equals("/DaggerServer/status")) {
            long id = Long.parseLong(param(query, "id"));
            List<String> lines = orders.get(id);
            String state = lines == null ? "заказ " + id + " не найден" : "заказ " + id + " принят, позиций: " + lines.size();
            send(exchange, 200, state.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/DaggerServer2/register")) {
            registrations.add(param(query, "regId"));
            send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/DaggerServer2/db/node.db")) {
            send(exchange, 200, Files.readAllBytes(catalogue.toPath()));
        } else if (path.startsWith("/imgs/") && new File(pictures, path.substring(6)).isFile()) {
            send(exchange, 200, Files.readAllBytes(new File(pictures, path.substring(6)).toPath()));
        } else {
            send(exchange, 404, ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A new order number, or -1 when the order was made on another catalogue version. */
    private long buy(String body) throws SQLException {
        Matcher version = VERSION.matcher(body);
        if (!version.find() || Integer.parseInt(version.group(1)) != version())
            return -1;
        List<String> lines = new ArrayList<String>();
        int offers = body.indexOf("\"offers\"");
        Matcher line = LINE.matcher(offers < 0 ? "" : body.substring(offers));
        while (line.find()) {
            Matcher id = ID.matcher(line.group());
            Matcher count = COUNT.matcher(line.group());
            if (id.find() && count.find())
                lines.add(id.group(1) + " x " + count.group(1));
        }
        long number = orders.size() + 1;
        orders.put(number, lines);
        return number;
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        throw new IOException("no " + name);
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void json(HttpExchange exchange, long id) throws IOException {
        send(exchange, 200, ("{\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith(".jpg") && !exchange.getRequestURI().getPath().endsWith(".db"))
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server on its own: [catalogue file] [pictures folder]. */
    public static void main(String[] args) throws Exception {
        File catalogue = new File(args.length > 0 ? args[0] : "src/main/assets/node.db");
        File pictures = new File(args.length > 1 ? args[1] : "stubs/pictures");
        ShopServer server = new ShopServer(catalogue, pictures).start();
        System.out.println("shop server on port " + PORT + ", catalogue version " + server.version());
    }
}

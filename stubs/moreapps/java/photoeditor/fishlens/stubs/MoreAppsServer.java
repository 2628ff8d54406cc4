// Stand-in for the "more apps" server, which cannot be had here: it serves, on this machine only,
// the apps of a catalogue file (stubs/moreapps/apps.tsv) as JSON in PlayStoreResponse's form,
// leaving out the app that asks (its package name comes as the "link" query parameter), and the
// icons that the catalogue names (files under stubs/moreapps/img) at its own address.
// Start: java stubs/moreapps/java/photoeditor/fishlens/stubs/MoreAppsServer.java [port] [catalogue]
package photoeditor.fishlens.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class MoreAppsServer {
    private static final String[] FIELDS = {"name", "app_id", "image", "link", "desc"};
    private final HttpServer server;

    /** Listens on the loopback address; port 0 picks a free one. */
    public MoreAppsServer(int port, Path catalogue) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apps", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = toJson(Files.readAllLines(catalogue, StandardCharsets.UTF_8), param(query, "link"), base()).getBytes(StandardCharsets.UTF_8);
            send(exchange, "application/json", body);
        });
        server.createContext("/img/", exchange -> {
            Path icon = catalogue.toAbsolutePath().getParent().resolve("img")
                    .resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(icon)) {
                send(exchange, "image/png", Files.readAllBytes(icon));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String base() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public String url() {
        return base() + "apps";
    }

    public void stop() {
        server.stop(0);
    }

    static String param(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    /**
     * {"AdActivity":[{...},...]} from the catalogue's rows, except the app whose app_id is caller;
     * an image becomes an address under base.
     */
    static String toJson(List<String> rows, String caller, String base) {
        StringBuilder json = new StringBuilder("{\"AdActivity\":[");
        for (String row : rows) {
            String[] values = row.split("\t");
            if (row.startsWith("#") || values.length < FIELDS.length || values[1].equals(caller))
                continue;
            json.append(json.charAt(json.length() - 1) == '[' ? "{" : ",{");
            values[2] = base + values[2];
            for (int i = 0; i < FIELDS.length; i++)
                json.append(i == 0 ? "" : ",").append('"').append(FIELDS[i]).append("\":\"")
                        .append(values[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            json.append('}');
        }
        return json.append("]}").toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        MoreAppsServer server = new MoreAppsServer(port, Path.of(args.length > 1 ? args[1] : "stubs/moreapps/apps.tsv"));
        System.out.println("more apps stand-in on " + server.url());
    }
}

/*
 * Serves every request from one handler that picks a reply by how the path ends: nearby parkings,
 * free places, or a 404 with no body; a RuntimeException while parsing, such as from a missing or
 * non-numeric lat, becomes an empty 400. Parkings come from semicolon-separated rows, are filtered
 * by haversine distance against the query's radius (1000 m when it is absent) and are sorted
 * nearest first; free places become a JSON array that is itself sent quoted as a string.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Replacement server (stubs/) for the two online services the app calls, which can't be had here:
 * the wiki-parking API (.../Parkings?lat=&lon=&radius=) and a zone's availability URL
 * (.../parkingDiv/). It answers from the data files beside it, read again on every request.
 * The app reaches it through the JVM's http.proxyHost/http.proxyPort settings, so any host in a
 * URL ends here. Run from the project root: java stubs/server/ParkingServer.java [port]
 * (default 8089).
 */
public class ParkingServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dir = Paths.get("stubs", "server");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.endsWith("/Parkings")) {
                    respond(exchange, 200, parkings(dir.resolve("parkings.csv"), query(exchange.getRequestURI().getRawQuery())));
                } else if (path.endsWith("/parkingDiv/")) {
                    respond(exchange, 200, freePlaces(dir.resolve("free-places.properties")));
                } else {
                    respond(exchange, 404, "");
                }
            } catch (RuntimeException e) {
                respond(exchange, 400, "");
            }
        });
        server.start();
        System.out.println("ParkingServer listening on 127.0.0.1:" + port);
    }

    /**
     * {"parkings":[...]}: the parkings within radius metres of lat,lon, nearest first.
     */
    static String parkings(Path file, Map<String, String> query) throws IOException {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        double radius = query.containsKey("radius") ? Double.parseDouble(query.get("radius")) : 1000;
        List<Map.Entry<Double, String>> found = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // name;address;lat;lon;type;facility;capacity
            String[] f = line.split(";", -1);
            if (line.startsWith("#") || f.length != 7) {
                continue;
            }
            double distance = distance(lat, lon, Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            if (distance <= radius) {
                found.add(new AbstractMap.SimpleEntry<>(distance, "{\"distance\":" + Math.round(distance * 10) / 10.0
                        + ",\"lat\":" + f[2] + ",\"lon\":" + f[3]
                        + ",\"name\":" + quote(f[0]) + ",\"addr\":" + quote(f[1])
                        + ",\"type\":" + quote(f[4]) + ",\"facility\":" + quote(f[5])
                        + ",\"capacity\":" + quote(f[6]) + "}"));
            }
        }
        found.sort(Map.Entry.comparingByKey());
        StringJoiner json = new StringJoiner(",", "{\"parkings\":[", "]}");
        for (Map.Entry<Double, String> parking : found) {
            json.add(parking.getValue());
        }
        return json.toString();
    }

    /**
     * A JSON string literal that wraps {"parkingRes":[{"freePlaces":"12","code":"A1"}, ...]}.
     */
    static String freePlaces(Path file) throws IOException {
        Properties places = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            places.load(reader);
        }
        StringJoiner json = new StringJoiner(",", "{\"parkingRes\":[", "]}");
        for (String code : places.stringPropertyNames()) {
            json.add("{\"freePlaces\":" + quote(places.getProperty(code).trim()) + ",\"code\":" + quote(code) + "}");
        }
        return quote(json.toString());
    }

    /**
     * Great-circle distance in metres.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

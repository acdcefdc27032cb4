/*
 * Stand-in for the weather web API that WeatherApi calls (GET data/2.5/find), which can't be
 * reached here. It serves the stations in stubs/stations.csv: those within `radius` km of
 * `lat`/`lon` by great-circle distance, nearest first, at most `cnt`, with temperatures in the
 * unit that `units` asks for. A request whose `appid` is not the key it was started with gets 401.
 *
 * Run from the project root: java stubs/WeatherStub.java <port> <api key>
 * Port 0 picks a free port; the port in use is printed on the first line.
 */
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class WeatherStub {
    private static final double EARTH_RADIUS_KM = 6371.0;

    record Station(String name, double lat, double lon, double temp, double feelsLike, int humidity,
                   String snow1h, String snow3h) {}

    public static void main(String[] args) throws IOException {
        String key = args[1];
        List<Station> stations = Files.readAllLines(Path.of("stubs", "stations.csv")).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split(",", -1))
                .map(f -> new Station(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), Double.parseDouble(f[4]), Integer.parseInt(f[5]),
                        f[6], f[7]))
                .collect(Collectors.toList());
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/data/2.5/find", exchange -> find(exchange, stations, key));
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }

    private static void find(HttpExchange exchange, List<Station> stations, String key)
            throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!key.equals(query.get("appid"))) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat;
        double lon;
        double radius;
        int count;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
            radius = Double.parseDouble(query.getOrDefault("radius", "50"));
            count = Integer.parseInt(query.getOrDefault("cnt", "10"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude, longitude, radius or cnt\"}");
            return;
        }
        String units = query.getOrDefault("units", "standard");
        List<Station> found = stations.stream()
                .filter(s -> distanceKm(lat, lon, s.lat(), s.lon()) <= radius)
                .sorted(Comparator.comparingDouble(s -> distanceKm(lat, lon, s.lat(), s.lon())))
                .limit(count)
                .collect(Collectors.toList());
        String list = found.stream().map(s -> toJson(s, units)).collect(Collectors.joining(","));
        send(exchange, 200, "{\"message\":\"accurate\",\"cod\":\"200\",\"count\":" + found.size()
                + ",\"list\":[" + list + "]}");
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    private static double temperature(double celsius, String units) {
        switch (units) {
            case "metric": return celsius;
            case "imperial": return celsius * 9 / 5 + 32;
            default: return celsius + 273.15;
        }
    }

    /**
     * Each station is sent with only name, coord, main and, when the CSV gives amounts, snow.
     * Items from the web API also carry fields such as id, dt, wind and weather, which code
     * reading them gets nothing for here.
     */
    private static String toJson(Station s, String units) {
        StringBuilder snow = new StringBuilder();
        if (!s.snow1h().isEmpty()) snow.append("\"1h\":").append(s.snow1h());
        if (!s.snow3h().isEmpty()) snow.append(snow.length() > 0 ? "," : "").append("\"3h\":").append(s.snow3h());
        return String.format(Locale.ROOT,
                "{\"name\":\"%s\",\"coord\":{\"lat\":%.4f,\"lon\":%.4f},"
                        + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"humidity\":%d}%s}",
                s.name(), s.lat(), s.lon(), temperature(s.temp(), units),
                temperature(s.feelsLike(), units), s.humidity(),
                snow.length() > 0 ? ",\"snow\":{" + snow + "}" : "");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

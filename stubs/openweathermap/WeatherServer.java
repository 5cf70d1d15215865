// Replacement for the OpenWeatherMap current-weather service (api.openweathermap.org), an outside service.
// A small HTTP server for this machine: GET /data/2.5/weather?lat=..&lon=..&lang=..&APPID=.. answers, in
// OpenWeatherMap's JSON form (temperatures in kelvin), the weather of the station nearest to the asked
// point, from the stations it holds (built in, or read from a file of lines
// "name,country,lat,lon,conditionId,description,tempC,minC,maxC,humidity%,pressure hPa,wind m/s,wind deg,clouds%").
// Start: java -cp target/classes openweathermap.WeatherServer [port [stations-file]]; the app asks it when
// the system property weather.server holds its address (e.g. -Dweather.server=http://127.0.0.1:8089).
package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WeatherServer {
    private static final List<String> STATIONS = Arrays.asList(
            "Paris,FR,48.8534,2.3488,500,light rain,14.2,12.0,16.1,82,1012,4.6,230,75",
            "London,GB,51.5085,-0.1257,803,broken clouds,12.5,10.9,13.8,76,1015,5.1,250,68",
            "Berlin,DE,52.5244,13.4105,800,clear sky,17.3,15.0,19.2,55,1019,3.1,90,0",
            "Madrid,ES,40.4165,-3.7026,800,clear sky,24.8,22.1,27.0,31,1016,2.6,180,0",
            "New York,US,40.7143,-74.006,701,mist,9.4,8.0,11.2,93,1008,6.2,40,90",
            "Tokyo,JP,35.6895,139.6917,211,thunderstorm,22.1,20.5,23.4,88,1004,7.7,160,100");

    private final List<String> stations;

    private WeatherServer(List<String> stations) {
        this.stations = stations;
    }

    /** Starts a server on 127.0.0.1 (port 0 takes a free one) that answers from the given stations, or the built-in ones. */
    public static HttpServer start(int port, List<String> stations) throws IOException {
        WeatherServer ws = new WeatherServer(stations != null ? stations : STATIONS);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ws::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        List<String> stations = args.length > 1 ? Files.readAllLines(Paths.get(args[1])) : null;
        HttpServer server = start(port, stations);
        System.out.println("Weather server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (!"GET".equals(ex.getRequestMethod()) || !"/data/2.5/weather".equals(ex.getRequestURI().getPath())) {
            reply(ex, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
        } else if (q.get("APPID") == null && q.get("appid") == null) {
            reply(ex, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
        } else {
            try {
                // Only lat and lon are read and units and lang are ignored, so temperatures stay
                // in kelvin and descriptions are not translated, while the real service honours
                // both.
                reply(ex, 200, answer(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))));
            } catch (RuntimeException e) {
                reply(ex, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            }
        }
    }

    /** The weather of the station nearest to the point, in OpenWeatherMap's current-weather form. */
    String answer(double lat, double lon) {
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException();
        String[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (String line : stations) {
            String[] f = line.split(",");
            if (f.length < 14) continue;
            double d = distance(lat, lon, Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            if (d < bestDist) {
                bestDist = d;
                best = f;
            }
        }
        if (best == null) throw new IllegalStateException("no stations");
        String[] f = best;
        long now = System.currentTimeMillis() / 1000;
        // Sunrise and sunset are fixed at 06:00 and 18:00 UTC of the current day for every
        // station, while the real service computes them for the place.
        long day = now - now % 86400;
        return String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                + "\"weather\":[{\"id\":%s,\"main\":\"\",\"description\":\"%s\",\"icon\":\"\"}],"
                + "\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%s,\"humidity\":%s},"
                + "\"wind\":{\"speed\":%s,\"deg\":%s},\"clouds\":{\"all\":%s},\"dt\":%d,"
                + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"name\":\"%s\",\"cod\":200}",
                f[3], f[2], f[4], f[5], kelvin(f[6]), kelvin(f[7]), kelvin(f[8]), f[10], f[9], f[11], f[12], f[13],
                now, f[1], day + 6 * 3600, day + 18 * 3600, f[0]);
    }

    private static double kelvin(String celsius) {
        return Double.parseDouble(celsius) + 273.15;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

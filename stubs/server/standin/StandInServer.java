/*
 * Stand-in server (not the real services): answers on this machine for every host the app reads,
 * since none is reachable here. The app sends each request to http://HOST:PORT/<original host>/<path>
 * when the system property "aurora.standin" is set (see app.aurora.HttpClient.route).
 *  - public feeds (NOAA SWPC, met.no, kpindex, IRF, the app's kp.txt, app.json, overlay and oval
 *    files, Enlil frames): files of the data folder, as <data>/<host>/<path>; a file named
 *    "<path>?<query>" is preferred where the caller sends a query.
 *  - the app's backend, computed from the request and the data folder: settings.php (stores the
 *    settings per token), ovation.php (probability at lat/long from the OVATION grid), suncalc.php
 *    (sun and moon times), geocoder.php (nearest place of places.txt), need_review.php (review
 *    records per token), app_events.php (stores events), feedback.php (stores problem reports),
 *    billing/verify|status|restore.php
 *    (always unpaid).
 *  - the feeds are served as of now: every time a text file carries (ISO dates and times, NOAA
 *    date columns, epoch seconds or milliseconds) is moved forward by the whole hours from the data
 *    folder's base time (its file base-time.txt) to now, and a time in a request's path or query
 *    (an oval or Enlil frame's file name) is moved back by as much to find the file; a 3-hourly
 *    feed (Kp) moves by whole 3 hours, so its rows stay on the 3-hour grid.
 * Run: java stubs/server/standin/StandInServer.java <data folder> [port]   (port 0 picks a free one)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    private final Path data;
    /** The time the data folder's samples are as of (base-time.txt); null: served as written. */
    private final Instant base;
    private final HttpServer server;
    /** settings.php: the last settings stored per token. */
    final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();
    /** need_review.php: one review record per token. */
    final Map<String, Map<String, Object>> reviews = new ConcurrentHashMap<>();
    /** app_events.php: every event body accepted. */
    final List<String> events = new ArrayList<>();
    /** feedback.php: every problem report received. */
    final List<String> feedback = new ArrayList<>();

    public StandInServer(Path data, int port) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        Path stamp = this.data.resolve("base-time.txt");
        base = Files.isRegularFile(stamp) ? Instant.parse(Files.readString(stamp).trim()) : null;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("stand-in server at " + s.baseUrl());
    }

    /** The value for the app's "aurora.standin" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = form(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            switch (name) {
                case "settings.php": reply(ex, 200, settings(params)); return;
                case "ovation.php": reply(ex, 200, ovation(params)); return;
                case "suncalc.php": reply(ex, 200, Astro.suncalc(num(params, "lat"), num(params, "long"), LocalDate.now(java.time.ZoneOffset.UTC))); return;
                case "geocoder.php": reply(ex, 200, geocoder(params)); return;
                case "need_review.php": review(ex, params, body); return;
                case "app_events.php": appEvents(ex, body); return;
                case "feedback.php":
                    synchronized (feedback) {
                        feedback.add(new String(body, StandardCharsets.UTF_8));
                    }
                    reply(ex, 200, "{\"success\":true}");
                    return;
                default:
            }
            if (path.contains("/billing/")) {
                billing(ex, name);
                return;
            }
            serveFile(ex, path, query);
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"success\":false,\"error\":\"BAD_REQUEST\"}");
        }
    }

    private void serveFile(HttpExchange ex, String path, String query) throws IOException {
        long hours = hoursSinceBase();
        Path file = data.resolve(shift(path, -hours).substring(1)).normalize();
        if (query != null) {
            Path withQuery = file.resolveSibling(file.getFileName() + "?" + shift(query, -hours));
            if (withQuery.startsWith(data) && Files.isRegularFile(withQuery)) file = withQuery;
        }
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            reply(ex, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String text = text(bytes);
        if (text != null) bytes = shift(text, onThreeHourGrid(text) ? Math.floorDiv(hours, 3) * 3 : hours).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A 3-hourly feed (Kp): every ISO time of day in it starts a 3-hour slot; it moves by whole 3 hours to stay on that grid. */
    static boolean onThreeHourGrid(String text) {
        Matcher m = TIME_OF_DAY.matcher(text);
        boolean any = false;
        while (m.find()) {
            if (Integer.parseInt(m.group(1)) % 3 != 0 || !m.group(2).equals("00")) return false;
            any = true;
        }
        return any;
    }

    /** Whole hours from the data folder's base time to now: how far every time served is moved. */
    long hoursSinceBase() {
        return base == null ? 0 : Math.floorDiv(System.currentTimeMillis() - base.toEpochMilli(), 3_600_000L);
    }

    static final Pattern ISO = Pattern.compile("(?<!\\d)(\\d{4})-(\\d\\d)-(\\d\\d)(?:([T ])(\\d\\d)(?=:|%3A))?(?!\\d)");
    static final Pattern COMPACT = Pattern.compile("(?<!\\d)(\\d{4})(\\d\\d)(\\d\\d)T(\\d\\d)(?=\\d\\d)");
    static final Pattern NOAA_ROW = Pattern.compile("(?m)^(\\d{4}) (\\d\\d) (\\d\\d)  (\\d\\d)(\\d\\d)( +\\d+)( +\\d+)");
    static final Pattern NOAA_DAY = Pattern.compile("(?<!\\d)(\\d{4}) (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) (\\d\\d)(?: (\\d\\d)(?=\\d\\d UTC))?");
    static final Pattern TIME_OF_DAY = Pattern.compile("(?<!\\d)\\d{4}-\\d\\d-\\d\\d[T ](\\d\\d):(\\d\\d)");
    static final Pattern EPOCH = Pattern.compile("(?<![\\d.])(\\d{13}|\\d{10})(?![\\d.])");

    /**
     * The text with every time it carries moved by whole hours, so only dates and hours change:
     * ISO "2026-12-17T09:00:00Z", "2026-12-17 09:00:00.000" and "2026-12-15" (a day counts from its
     * midnight), "20261217T1200Z" in file names, NOAA rows "2026 12 17  0900  MJD  seconds of day",
     * NOAA "2026 Dec 15" and "2026 Dec 15 0215 UTC", and epoch seconds or milliseconds within a
     * year of the base time (the other numbers of the files are far shorter).
     */
    String shift(String text, long hours) {
        if (hours == 0) return text;
        text = ISO.matcher(text).replaceAll(m -> at(m.group(1), m.group(2), m.group(3), m.group(5)).plusHours(hours)
                .format(DateTimeFormatter.ofPattern(m.group(4) == null ? "yyyy-MM-dd" : "yyyy-MM-dd'" + m.group(4) + "'HH")));
        text = COMPACT.matcher(text).replaceAll(m -> at(m.group(1), m.group(2), m.group(3), m.group(4)).plusHours(hours)
                .format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HH")));
        text = NOAA_ROW.matcher(text).replaceAll(m -> {
            LocalDateTime t = at(m.group(1), m.group(2), m.group(3), m.group(4)).plusHours(hours);
            long seconds = Long.parseLong(m.group(7).trim()) + (t.getHour() - Integer.parseInt(m.group(4))) * 3600L;
            return t.format(DateTimeFormatter.ofPattern("yyyy MM dd  HH")) + m.group(5)
                    + String.format(Locale.US, "%" + m.group(6).length() + "d", t.toLocalDate().toEpochDay() + 40587)
                    + String.format(Locale.US, "%" + m.group(7).length() + "d", seconds);
        });
        text = NOAA_DAY.matcher(text).replaceAll(m -> at(m.group(1), String.valueOf("JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(m.group(2)) / 3 + 1),
                m.group(3), m.group(4)).plusHours(hours).format(DateTimeFormatter.ofPattern(m.group(4) == null ? "yyyy MMM dd" : "yyyy MMM dd HH", Locale.US)));
        return EPOCH.matcher(text).replaceAll(m -> {
            long value = Long.parseLong(m.group()), unit = m.group().length() == 13 ? 1000 : 1;
            return Math.abs(value / unit - base.getEpochSecond()) > 366L * 86400 + Math.abs(hours) * 3600 ? m.group() : String.valueOf(value + hours * 3600 * unit);
        });
    }

    static LocalDateTime at(String year, String month, String day, String hour) {
        return LocalDateTime.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), hour == null ? 0 : Integer.parseInt(hour), 0);
    }

    /** The file's text, or null for an image (never valid UTF-8). */
    static String text(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** Stores the settings it is sent under their token; the action tells the app what was done, and "device" echoes what is stored. */
    String settings(Map<String, String> p) {
        String token = p.get("token");
        if (token == null || token.isEmpty()) return "{\"success\":false,\"error\":\"TOKEN_REQUIRED\"}";
        Map<String, String> stored = settings.get(token);
        String action = "1".equals(p.get("latlng")) ? "update_location" : "1".equals(p.get("time")) ? "update_time"
                : stored == null ? "insert" : "update";
        Map<String, String> next = stored == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored);
        next.putAll(p);
        settings.put(token, next);
        StringBuilder json = new StringBuilder("{\"success\":true,\"action\":\"" + action + "\",\"device\":{");
        int i = 0;
        for (Map.Entry<String, String> e : next.entrySet()) {
            json.append(i++ == 0 ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return json.append("}}").toString();
    }

    /** "forecast;now" percent at the point: the forecast grid and the latest observed grid. */
    String ovation(Map<String, String> p) throws IOException {
        double lat = num(p, "lat"), lon = num(p, "long");
        int now = (int) Math.round(gridValue("services.swpc.noaa.gov/json/ovation_aurora_latest.json", lat, lon));
        Path forecast = data.resolve("forecast.example/ovation_forecast.json");
        int ahead = Files.isRegularFile(forecast) ? (int) Math.round(gridValue("forecast.example/ovation_forecast.json", lat, lon)) : now;
        return ahead + ";" + now;
    }

    /** Probability at the nearest grid point of an OVATION file ([lon, lat, aurora] triples). */
    double gridValue(String file, double lat, double lon) throws IOException {
        String json = Files.readString(data.resolve(file));
        Matcher m = Pattern.compile("\\[\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*]").matcher(json);
        double lon360 = ((lon % 360) + 360) % 360, best = Double.MAX_VALUE, value = 0;
        while (m.find()) {
            double glon = Double.parseDouble(m.group(1)), glat = Double.parseDouble(m.group(2));
            double dlon = Math.abs(glon - lon360);
            dlon = Math.min(dlon, 360 - dlon) * Math.cos(Math.toRadians(lat));
            double d = dlon * dlon + (glat - lat) * (glat - lat);
            if (d < best) {
                best = d;
                value = Double.parseDouble(m.group(3));
            }
        }
        return value;
    }

    /** Nearest place of places.txt ("lat;lon;locality;country code;country" lines). */
    String geocoder(Map<String, String> p) throws IOException {
        double lat = num(p, "lat"), lon = num(p, "lon"), best = Double.MAX_VALUE;
        String[] found = null;
        for (String line : Files.readAllLines(data.resolve("api.example/places.txt"))) {
            String[] f = line.split(";");
            if (f.length < 5 || line.startsWith("#")) continue;
            double d = Astro.distanceKm(lat, lon, Double.parseDouble(f[0]), Double.parseDouble(f[1]));
            if (d < best) {
                best = d;
                found = f;
            }
        }
        if (found == null || best > 300) return "{\"ok\":false}";
        return "{\"ok\":true,\"locality\":" + quote(found[2]) + ",\"country_code\":" + quote(found[3]) + ",\"country\":" + quote(found[4]) + "}";
    }

    /** Review records: GET ?token= reads, POST creates, PUT updates the token's record. */
    private void review(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> in = method.equals("GET") ? p : flatJson(new String(body, StandardCharsets.UTF_8));
        String token = in.get("token");
        if (token == null) {
            reply(ex, 400, "{\"success\":false,\"error\":\"TOKEN_REQUIRED\"}");
            return;
        }
        Map<String, Object> record = reviews.get(token);
        if (method.equals("POST") && record == null) {
            record = new LinkedHashMap<>();
            record.put("id", reviews.size() + 1);
            record.put("platform", "android");
            record.put("token", token);
            record.put("need_show_review", 0);
            record.put("need_show_sys_review", 0);
            reviews.put(token, record);
        }
        if (method.equals("PUT") && record != null) {
            for (String key : new String[] {"need_show_review", "need_show_sys_review", "app_get_sys_review"}) {
                if (in.containsKey(key)) record.put(key, Integer.parseInt(in.get(key)));
            }
        }
        StringBuilder json = new StringBuilder("{\"success\":true,\"data\":");
        if (record == null) {
            json.append("null");
        } else {
            json.append('{');
            int i = 0;
            for (Map.Entry<String, Object> e : record.entrySet()) {
                Object v = e.getValue();
                json.append(i++ == 0 ? "" : ",").append(quote(e.getKey())).append(':').append(v instanceof String ? quote((String) v) : v);
            }
            json.append('}');
        }
        reply(ex, 200, json.append('}').toString());
    }

    /** Accepts a batch {"events":[...]} and counts what it stored. */
    private void appEvents(HttpExchange ex, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        int count = 0;
        Matcher m = Pattern.compile("\"event_id\"\\s*:").matcher(text);
        while (m.find()) count++;
        synchronized (events) {
            events.add(text);
        }
        reply(ex, 200, "{\"status\":\"ok\",\"inserted\":" + count + ",\"duplicates\":0}");
    }

    /** Billing: nothing is ever paid here. */
    private void billing(HttpExchange ex, String name) throws IOException {
        if (name.equals("status.php")) {
            reply(ex, 200, "{\"success\":true,\"pro\":{\"active\":false,\"kind\":\"none\"},\"purchases\":[]}");
        } else {
            reply(ex, 402, "{\"success\":false,\"error\":\"no_active_purchase\"}");
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Top-level string/number/boolean members of a JSON object, as text. */
    static Map<String, String> flatJson(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[\\d.]+|true|false)").matcher(json);
        while (m.find()) out.putIfAbsent(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        return out;
    }

    static double num(Map<String, String> p, String key) {
        return Double.parseDouble(p.get(key));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sun and moon times (low-precision formulas, a few minutes' accuracy). */
    static final class Astro {
        /** "moonrise;moonset;moon illumination %;moon phase 0..1;sunrise;sunset", local solar zone, in the order the app reads it. */
        static String suncalc(double lat, double lon, LocalDate date) {
            double zone = Math.round(lon / 15.0);
            double jd0 = date.toEpochDay() + 2440587.5 - zone / 24.0; // local midnight
            String[] sun = riseSet(jd0, lat, lon, true);
            String[] moon = riseSet(jd0, lat, lon, false);
            double d = jd0 + 0.5 - 2451545.0;
            double[] s = sunRaDec(d), mo = moonRaDec(d);
            double elong = Math.acos(Math.sin(s[1]) * Math.sin(mo[1]) + Math.cos(s[1]) * Math.cos(mo[1]) * Math.cos(s[0] - mo[0]));
            int illumination = (int) Math.round((1 - Math.cos(elong)) / 2 * 100);
            double phase = (((d - 6.0) % 29.530588853) + 29.530588853) % 29.530588853 / 29.530588853; // 0 = new moon (2000-01-06)
            return moon[0] + ";" + moon[1] + ";" + illumination + ";" + String.format(Locale.US, "%.2f", phase) + ";" + sun[0] + ";" + sun[1];
        }

        /** Rise and set "H:MM" of the sun or moon in the day from jd0, by 10-minute altitude steps; "—" if none. */
        static String[] riseSet(double jd0, double lat, double lon, boolean sun) {
            String rise = "—", set = "—";
            double h0 = Math.toRadians(sun ? -0.833 : 0.125), prev = 0;
            for (int i = 0; i <= 144; i++) {
                double jd = jd0 + i / 144.0, d = jd - 2451545.0;
                double[] rd = sun ? sunRaDec(d) : moonRaDec(d);
                double lst = Math.toRadians(280.46061837 + 360.98564736629 * d + lon);
                double ha = lst - rd[0];
                double alt = Math.asin(Math.sin(Math.toRadians(lat)) * Math.sin(rd[1]) + Math.cos(Math.toRadians(lat)) * Math.cos(rd[1]) * Math.cos(ha)) - h0;
                if (i > 0 && prev < 0 && alt >= 0 && rise.equals("—")) rise = hhmm((i - alt / (alt - prev)) * 10);
                if (i > 0 && prev >= 0 && alt < 0 && set.equals("—")) set = hhmm((i - 1 + prev / (prev - alt)) * 10);
                prev = alt;
            }
            return new String[] {rise, set};
        }

        static String hhmm(double minutes) {
            int m = (int) Math.round(minutes);
            m = Math.min(m, 23 * 60 + 59);
            return String.format(Locale.US, "%d:%02d", m / 60, m % 60);
        }

        static double[] sunRaDec(double d) {
            double g = Math.toRadians(357.529 + 0.98560028 * d), q = 280.459 + 0.98564736 * d;
            double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
            return eclipticToEquatorial(l, 0, d);
        }

        static double[] moonRaDec(double d) {
            double l = Math.toRadians(218.316 + 13.176396 * d), m = Math.toRadians(134.963 + 13.064993 * d), f = Math.toRadians(93.272 + 13.229350 * d);
            return eclipticToEquatorial(l + Math.toRadians(6.289) * Math.sin(m), Math.toRadians(5.128) * Math.sin(f), d);
        }

        static double[] eclipticToEquatorial(double l, double b, double d) {
            double e = Math.toRadians(23.439 - 0.0000004 * d);
            double ra = Math.atan2(Math.sin(l) * Math.cos(e) - Math.tan(b) * Math.sin(e), Math.cos(l));
            double dec = Math.asin(Math.sin(b) * Math.cos(e) + Math.cos(b) * Math.sin(e) * Math.sin(l));
            return new double[] {ra, dec};
        }

        static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
            double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
            return 6371 * Math.acos(Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl)));
        }
    }
}

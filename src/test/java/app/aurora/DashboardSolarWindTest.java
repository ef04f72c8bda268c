package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.dispatch.HttpClient;
import app.prefs.MultiRoleHolder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** The dashboard's solar-wind fetch (MultiRoleHolder kind 15) fed NOAA's propagated-solar-wind JSON. */
public class DashboardSolarWindTest {
    private static final String HEADER =
            "[\"time_tag\",\"speed\",\"density\",\"temperature\",\"bx\",\"by\",\"bz\",\"bt\",\"vx\",\"vy\",\"vz\",\"propagated_time_tag\"]";
    private HttpServer server;

    /** Serves body for every request and routes the app's HTTP layer to it. */
    private void serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.setProperty("aurora.standin", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        System.clearProperty("aurora.standin");
        if (server != null) server.stop(0);
    }

    private static String row(String time, double speed, double density, double bz, double bt, String propagated) {
        return ",[\"" + time + "\",\"" + speed + "\",\"" + density + "\",\"1e5\",\"0\",\"0\",\"" + bz + "\",\"" + bt
                + "\",\"0\",\"0\",\"0\",\"" + propagated + "\"]";
    }

    @Test
    public void picksTheSampleArrivingNowAndTheLatestOne() throws Exception {
        serve("[" + HEADER
                + row("2026-12-17 10:00:00.000", 400, 5, -3, 6, "2026-12-17 10:45:00.000")
                + row("2026-12-17 10:30:00.000", 600, 2, 4, 8, "2026-12-17 11:10:00.000")
                // propagated before measured: dropped
                + row("2026-12-17 10:40:00.000", 900, 1, 1, 1, "2026-12-17 10:20:00.000") + "]");
        long arrivingNow = SpaceWeatherSeries.parseTimestamp("2026-12-17 10:46:00.000");
        ParamsPair pair = new MultiRoleHolder(new HttpClient(23), 15).fetchSolarWindData(arrivingNow, false);

        assertEquals("DSCOVR", pair.label);
        assertEquals(400, pair.first.speed, 0);   // now: the sample propagated closest to now
        assertEquals(-3, pair.first.bz, 0);
        assertEquals(600, pair.second.speed, 0);  // future: the latest measured sample
        assertEquals(8, pair.second.bt, 0);
    }

    @Test
    public void feedWithoutABtColumnIsRejected() throws Exception {
        serve("[" + HEADER.replace("\"bt\"", "\"b_total\"")
                + row("2026-12-17 10:00:00.000", 400, 5, -3, 6, "2026-12-17 10:45:00.000") + "]");
        MeasurementLoader loader = new MeasurementLoader(new MultiRoleHolder(new HttpClient(23), 15), 0L, 0);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> loader.lookup("https://services.swpc.noaa.gov/products/geospace/propagated-solar-wind-1-hour.json"));
        assertEquals("Missing column", e.getMessage());
    }
}

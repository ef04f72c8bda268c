/*
 * Sends one JSON request with HttpURLConnection and returns the status code together with the
 * body, decoded as UTF-8, in a ResultInfo. For GET the token is added to the query string. A
 * non-null body is sent as fixed-length JSON. A DispatchRunnable is scheduled on the shared
 * timeoutExecutor for 20 seconds and is cancelled in the finally block once the exchange ends. The
 * read loop also caps the body at 65536 bytes and applies its own 20-second deadline, measured
 * from just after the connection object is created.
 */
package app.aurora;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.dispatch.DispatchRunnable;

public final class ApiClient {

    /**
     * One scheduler thread is shared by every call, so tasks queued on it run one at a time.
     */
    public static final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();

    public final ResultInfo send(String method, String token, JSONObject body) throws IOException {
        String path = "https://api.example/need_review.php";
        // Only GET carries the token, URL-encoded as a query parameter. For any other method the
        // bare path is used and the token is not sent.
        String PREFIX = path + ("GET".equals(method) ? "?platform=android&token=" + URLEncoder.encode(token, "UTF-8") : "");
        HttpURLConnection connection = (HttpURLConnection) HttpClient.route(PREFIX).openConnection();
        // Scheduled before any I/O starts, so the 20 seconds cover connecting, writing and
        // reading. cancel(false) in the finally block stops it only if it has not started yet, and
        // never interrupts it.
        Future<?> future = timeoutExecutor.schedule(new DispatchRunnable(connection, 13), 20L, TimeUnit.SECONDS);
        // Start of the wall-clock budget that the read loop checks.
        long startTime = System.nanoTime();

        ResultInfo info;
        try {
            // Redirects are not followed, so a 3xx response counts as non-2xx and its body is read
            // from the error stream.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");

            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // The length is the UTF-8 byte count, not the character count, so multi-byte
                // characters are sized correctly. This must be set before getOutputStream is
                // called.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                try (OutputStream os = connection.getOutputStream()) {
                    os.write(bytes);
                }
            }

            int code = connection.getResponseCode();
            // getErrorStream can return null when there is no error body. That case skips the loop
            // and produces an empty string.
            InputStream is = (code < 200 || code >= 300) ? connection.getErrorStream() : connection.getInputStream();

            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (is != null) {
                    byte[] chunk = new byte[2048];
                    int len;

                    // Stop on oversized responses or when the whole exchange takes too long.
                    while ((len = is.read(chunk)) != -1) {
                        // Checked before each write, so the buffer never goes over 65536 bytes.
                        // For example, with 65000 bytes stored, a 2048-byte chunk would make
                        // 67048, so the call aborts. The time check only runs after a read
                        // returns, so a single blocked read is bounded by the 15-second read
                        // timeout instead.
                        if (buffer.size() + len > 65536 || System.nanoTime() - startTime > TimeUnit.SECONDS.toNanos(20L)) {
                            throw new IOException("Response limit");
                        }
                        buffer.write(chunk, 0, len);
                    }
                }

                // This String constructor replaces malformed UTF-8 sequences instead of throwing.
                info = new ResultInfo(code, new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } finally {
            // Runs on success and on every exception, including the "Response limit" one, so the
            // scheduled task and the connection are released on all paths.
            future.cancel(false);
            connection.disconnect();
        }

        return info;
    }
}

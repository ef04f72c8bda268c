package app.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.aurora.HttpClient;

/**
 * Sends the problem report of the feedback dialog (kind 6) as JSON to the app's backend; any
 * status outside 2xx throws (HttpErrorException), so the caller reports the send as failed.
 */
public final class ReportingHttpClient {
    public final int kind;

    public ReportingHttpClient(int kind) {
        this.kind = kind;
    }

    public void sendProblemReport(JSONObject report) throws IOException {
        HttpClient.request("https://service.example/api/android/feedback.php", 16_384, 15_000, null,
                report.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }
}

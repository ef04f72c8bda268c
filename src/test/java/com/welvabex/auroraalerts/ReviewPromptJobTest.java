package com.welvabex.auroraalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.StandInServer;

/** The server-requested review prompt: the daily need_review.php check and the "need-review" dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApp.class)
public class ReviewPromptJobTest extends AgainstStandIn {

    /** Writes to the stand-in's review records as the backend's operators do. */
    private static void needReview(StandInServer server, String method, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api.example/need_review.php").openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void reviewRecordForTheDeviceBringsUpThePrompt() throws Exception {
        String token = "device-token-review";
        needReview(server, "POST", "{\"platform\":\"android\",\"token\":\"" + token + "\"}");
        needReview(server, "PUT", "{\"platform\":\"android\",\"token\":\"" + token + "\",\"need_show_review\":1}");
        MainActivity main = AsUser.launch();
        // Firebase hands the app its token some time after the start.
        System.gc();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);

        assertTrue(AsUser.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("need-review") != null));
    }
}

package client;

import app.aurora.HttpClient;

import java.io.IOException;

/**
 * Reader of the aurora overlay service that ForecastOverlay.DEFAULT is built with (kinds 12 and
 * 13; the overlay keeps the first). fetch returns the service's latest.php document.
 */
public final class OverlayClient {
    public final int kind;

    public OverlayClient(int kind) {
        this.kind = kind;
    }

    public String fetch() throws IOException {
        return HttpClient.fetchString("https://console.service.example/overlay-api/latest.php");
    }
}

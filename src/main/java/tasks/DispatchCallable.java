package tasks;

import app.aurora.ForecastOverlay;
import app.aurora.ForecastResult;

import client.OverlayClient;

import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kind 2: the fetch ForecastOverlay.load runs for the hourly panel. It reads the overlay service's
 * document through the overlay's client and returns its hourly forecast as a ForecastResult:
 * "hourly": {"hp60": [[epochMillis, value], ...], "kp": [[epochMillis, value], ...]}. Rows the
 * same shape as the hourly weather rows (AlertTask case 2): a numeric time first, a value that
 * ForecastResult.toValidPercent accepts second; other rows are skipped, a later row at the same
 * time replaces an earlier one. A document without any hourly value fails the load.
 */
public final class DispatchCallable implements Callable {
    public final ForecastOverlay overlay;
    public final int kind;

    public DispatchCallable(ForecastOverlay overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception {
        String body = ((OverlayClient) overlay.timestamp).fetch();
        if (body.length() > 65536) throw new IllegalArgumentException("Response too large");
        JSONObject hourly = new JSONObject(body).getJSONObject("hourly");
        TreeMap hp60 = series(hourly.optJSONArray("hp60"));
        TreeMap kp = series(hourly.optJSONArray("kp"));
        if (hp60.isEmpty() && kp.isEmpty()) throw new IllegalArgumentException("No hourly forecast");
        // ForecastResult reads its second map for the Kp view and its first for Hp60.
        return new ForecastResult(hp60, kp);
    }

    private static TreeMap series(JSONArray rows) {
        TreeMap values = new TreeMap();
        if (rows == null || rows.length() > 1000) return values;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row != null && row.opt(0) instanceof Number) {
                Double value = ForecastResult.toValidPercent(row.opt(1));
                if (value != null) values.put(row.optLong(0), value);
            }
        }
        return values;
    }
}

/*
 * Removes one report, keyed by the entry's key, from the systemReports object in a shared rating
 * store, but only when the type and tag count as a success response. The whole edit runs under the
 * store's lock, so concurrent removals on the same store are serialized. call always returns null.
 */
package app.aurora;

import app.rating.RatingStateHolder;
import app.rating.ReportClient;
import app.rating.ReviewState;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportRemovalTask implements Callable {
    public final ReportClient client;
    public final Map.Entry entry;
    public final int type;
    public final String reportTag;

    public ReportRemovalTask(ReportClient reportClient, Map.Entry entry, int i, String str) {
        this.client = reportClient;
        this.entry = entry;
        this.type = i;
        this.reportTag = str;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws IOException, JSONException {
        ReportClient reportClient = this.client;
        Map.Entry entry = this.entry;
        // Assumes the client's auroraClient is a ReportSubmitter; anything else throws
        // ClassCastException.
        RatingStateHolder store = ((ReportSubmitter) reportClient.auroraClient).reportStore;
        String key = (String) entry.getKey();
        synchronized (store) {
            // When the response is not a success, the store is left untouched.
            if (ReviewState.isSuccessResponse(this.type, this.reportTag)) {
                // Edit a copy and store it only when the report was present
                JSONObject jSONObject = new JSONObject(((JSONObject) store.state).toString());
                JSONObject systemReports = jSONObject.optJSONObject("systemReports");
                if (systemReports != null && systemReports.has(key)) {
                    systemReports.remove(key);
                    // Saves only after an actual removal, so a missing key or a missing
                    // systemReports object writes nothing.
                    store.save(jSONObject);
                }
            }
        }
        return null;
    }
}

/*
 * Pairs two wind samples with a label and a value derived from the second sample's speed, and
 * writes one sample's four measurements as a JSON array.
 */
package app.aurora;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public final class ParamsPair {
    public final String label;
    public final WindSampleParams first, second;
    public final long timestamp;

    public ParamsPair(WindSampleParams params1, WindSampleParams params2, String label) {
        this.first = params1;
        this.second = params2;
        this.label = label;
        // Derived from the second sample's speed through AppUtils.speedToDelay, not from either
        // sample's own times.
        this.timestamp = AppUtils.speedToDelay(params2.speed);
    }

    public static JSONArray toJsonArray(WindSampleParams params1) {
        // The order is speed, density, bz, bt. Readers must use the same order.
        List list = Arrays.asList(new Double[]{params1.speed, params1.density, params1.bz, params1.bt});
        return new JSONArray(list);
    }
}

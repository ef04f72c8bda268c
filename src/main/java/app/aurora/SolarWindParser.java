package app.aurora;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the dashboard's cached solar wind ("solar_wind_cache"): {"now": [...], "future": [...],
 * "source": ...}, each sample in ParamsPair.toJsonArray order (speed, density, bz, bt). A missing
 * or malformed cache throws, and the samples go through WindSampleParams' range checks.
 */
public final class SolarWindParser {
    public static ParamsPair parse(String json) throws Exception {
        JSONObject cache = new JSONObject(json);
        return new ParamsPair(sample(cache.getJSONArray("now")), sample(cache.getJSONArray("future")),
                cache.getString("source"));
    }

    private static WindSampleParams sample(JSONArray values) throws Exception {
        return new WindSampleParams(values.getDouble(0), values.getDouble(1), values.getDouble(2), values.getDouble(3), 0L, 0L);
    }
}

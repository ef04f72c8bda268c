/*
 * Performs the network work for a FetchAsyncTask, picking a route from the URL in args[0] and the
 * feed type in args[1]. compute sends settings, time and latlng through SettingsUtils, and answers
 * one exact three-day Kp JSON request from KpForecastSource. Otherwise it fetches the URL
 * directly, or through mirrors when a widget update is pending, with this object's lookup handling
 * each mirror. lookup downloads a body, parses it for the feed type and stores the raw body and
 * kind on the task for onPostExecute. A failure returns the string UNDEFINED and logs a warning
 * unless the task was cancelled.
 */
package app.aurora;

import android.util.Log;

import java.util.Arrays;


public final class NetworkRequest2 implements ResultTask, ValueSource {
    public final FetchAsyncTask task;
    public final String[] args;

    public NetworkRequest2(FetchAsyncTask task, String[] args) {
        this.task = task;
        this.args = args;
    }

    @Override
    public Object lookup(String key) {
        FetchAsyncTask task = this.task;
        String body;
        // The checked IOException is rethrown unchecked because lookup does not declare it.
        try { body = HttpClient.fetchString(key); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        String[] args = this.args;
        String result = NumberParser.parseFeedBody(args[1], body);
        // Set only after parsing returns, so a body whose parse throws never reaches the task.
        task.body = body;
        task.kind = args[1];
        return result;
    }

    @Override
    public final Object compute() {
        String[] args = this.args;
        FetchAsyncTask task = this.task;
        // Fewer than two arguments or an already cancelled task give UNDEFINED without any
        // request.
        if (args == null || args.length < 2 || task.isCancelled()) {
            return "UNDEFINED";
        }
        try {
            if ("settings".equals(args[1]) || "time".equals(args[1]) || "latlng".equals(args[1])) {
                return SettingsUtils.postSettings(args[0], args[1]);
            }
            if ("kp3_json".equals(args[1]) && "https://api.kpindex.app/kp_3days.json".equals(args[0])) {
                return KpForecastSource.instance.fetchForecastJson(task.started);
            }
            // Mirrors are used only when a widget update is waiting for the raw body, which lookup
            // records on the task.
            return task.pendingUpdate != null ? (String) AppUtils.fetchFromMirrors(args[0], new NetworkRequest2(task, args)) : AppUtils.fetchUrl(args[0], args[1]);
        } catch (Exception e) {
            // A cancelled task fails without logging.
            if (!task.isCancelled()) {
                String simpleName = e.getClass().getSimpleName();
                // For an ApiException the logged name also carries its message field, for example
                // ApiException: followed by that text.
                if (e instanceof ApiException) {
                    simpleName = new StringBuilder(simpleName).append(": ").append(((ApiException) e).message).toString();
                }
                String message = e.getMessage();
                // Only known, non-sensitive messages are included in the log
                Log.w("AuroraNetwork", "Service response unavailable (code " + task.taskId + "): " + ((Arrays.asList("Incomplete weather forecast", "No data", "Missing number", "Invalid number", "Number outside range", "Expected integer", "Incomplete response", "Truncated response", "Empty response", "Response too large").contains(message) || (message != null && message.matches("HTTP [0-9]{3}"))) ? simpleName + ": " + message : simpleName));
            }
            return "UNDEFINED";
        }
    }
}

package app.aurora;

import org.json.JSONObject;

import app.tasks.ErrorCallback;
import app.tasks.ResultCallback;
import app.tasks.TaskCallback;

/**
 * Passes task results to a ResultCallback. A success value that is not a JSONObject fails the cast
 * with ClassCastException.
 */
public final class JsonCallbackAdapter implements TaskCallback, ErrorCallback {
    public final ResultCallback callback;

    public JsonCallbackAdapter(final ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(final Object value) {
        callback.onResult((JSONObject) value);
    }

    @Override
    public void onFailure(final Exception exception) {
        callback.onError(exception);
    }
}

package app.aurora;

import org.json.JSONObject;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Passes task results to a TaskCompletionSource. A success value that is not a JSONObject fails the cast
 * with ClassCastException.
 */
public final class JsonCallbackAdapter implements OnSuccessListener, OnFailureListener {
    public final TaskCompletionSource callback;

    public JsonCallbackAdapter(final TaskCompletionSource callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(final Object value) {
        callback.trySetResult((JSONObject) value);
    }

    @Override
    public void onFailure(final Exception exception) {
        callback.trySetException(exception);
    }
}

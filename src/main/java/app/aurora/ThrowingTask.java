/*
 * A unit of work that may throw IOException or JSONException, which its caller must handle.
 */
package app.aurora;

import java.io.IOException;

import org.json.JSONException;

public interface ThrowingTask {
    void run() throws IOException, JSONException;
}

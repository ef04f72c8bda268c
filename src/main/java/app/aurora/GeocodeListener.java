/*
 * Single-method callback that receives one result as a plain Object.
 */
package app.aurora;

public interface GeocodeListener {
    void onResult(Object result);
}

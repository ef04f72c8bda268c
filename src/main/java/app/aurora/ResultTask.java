/*
 * Single-method callback that computes and returns a result of any type.
 */
package app.aurora;

public interface ResultTask {
    Object compute();
}

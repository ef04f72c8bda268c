/*
 * Single-method contract returning an Object for a string key.
 */
package app.aurora;

public interface ValueSource {
    Object lookup(String key);
}

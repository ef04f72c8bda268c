/*
 * Empty marker interface with no members to implement.
 */
package app.aurora;

public interface AlertMarker {
}

/*
 * Holds the log tag for the storage-not-low tracker.
 */
package app.constraints

import app.logging.Logger

object StorageNotLowTracking {
    val TAG = Logger.tagWithPrefix("StorageNotLowTracker")
}

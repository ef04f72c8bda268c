/*
 * Holds the shared log tag for constraint tracker classes.
 */
package app.constraints

import app.logging.Logger

object ConstraintTracking {
    val TAG = Logger.tagWithPrefix("ConstraintTracker")
}

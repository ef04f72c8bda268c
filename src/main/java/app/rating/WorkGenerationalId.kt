/*
 * Value type pairing a work spec id with a generation number, equal when both match.
 */
package app.rating

data class WorkGenerationalId(
    @JvmField val workSpecId: String,
    @JvmField val generation: Int
)

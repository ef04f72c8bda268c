/*
 * Immutable holder pairing a name with an optional string value.
 */
package app.rating

class NamedValue(
    @JvmField val name: String,
    @JvmField val value: String?
)

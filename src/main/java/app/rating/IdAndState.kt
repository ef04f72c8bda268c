/*
 * Pairs a string id with an integer state and compares by both fields; the hash mixes the id's
 * hash with TextUtils2.hashOf(state), and toString renders the state through TextUtil.nameOf.
 */
package app.rating

import app.util.TextUtils2
import app.util.TextUtil

class IdAndState {
    /**
     * Must be assigned before equals, hashCode or toString run, because reading an unset lateinit
     * property throws.
     */
    lateinit var id: String
    @JvmField var state: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is IdAndState) {
            return false
        }
        return id == other.id && state == other.state
    }

    override fun hashCode(): Int {
        var result = 31 * id.hashCode()
        result += TextUtils2.hashOf(state)
        return result
    }

    override fun toString(): String {
        return "IdAndState(id=$id, state=" + TextUtil.nameOf(state) + ")"
    }
}

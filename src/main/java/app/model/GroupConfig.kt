/*
 * Holds settings for one ownership group; copy duplicates every field, isSameAs compares only
 * enabled and label while ignoring timestamp and group, and reset returns it to disabled with no
 * label.
 */
package app.model

class GroupConfig(val group: OwnershipStatus, var enabled: Boolean) {
    var label: String? = null
    var timestamp: Long? = null

    fun copy(): GroupConfig {
        return GroupConfig(group, enabled).also {
            it.label = label
            it.timestamp = timestamp
        }
    }

    fun isSameAs(other: GroupConfig): Boolean {
        return enabled.equals(other.enabled) && label == other.label
    }

    fun reset() {
        label = null
        timestamp = null
        enabled = false
    }
}

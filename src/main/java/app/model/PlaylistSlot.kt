package app.model

import java.io.Serializable

class PlaylistSlot : Serializable {
    /**
     * The rating value; -1 means no value has been set, and hasIndex tests for it.
     */
    var value: Int = -1
    var description: String? = null
    var enabled: Boolean = false
    var pinned: Boolean = false

    fun copyFrom(item: PlaylistSlot) {
        this.value = item.value
        this.description = item.description
        this.enabled = item.enabled
        this.pinned = item.pinned
    }

    /**
     * Resets value, description and pinned only; enabled keeps its value.
     */
    fun clear() {
        this.value = -1
        this.description = null
        this.pinned = false
    }

    fun hasIndex(): Boolean {
        return this.value != -1
    }

}

package app.model

import java.io.Serializable

class PlaylistSlot : Serializable {
    /**
     * -1 means no index has been set; hasIndex tests for it.
     */
    var index: Int = -1
    var description: String? = null
    var enabled: Boolean = false
    var pinned: Boolean = false

    fun copyFrom(item: PlaylistSlot) {
        this.index = item.index
        this.description = item.description
        this.enabled = item.enabled
        this.pinned = item.pinned
    }

    /**
     * Resets index, description and pinned only; enabled keeps its value.
     */
    fun clear() {
        this.index = -1
        this.description = null
        this.pinned = false
    }

    fun hasIndex(): Boolean {
        return this.index != -1
    }

}

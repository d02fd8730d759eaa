package app.model

import android.text.TextUtils
import java.io.Serializable

class ServerInfo : Serializable {

    var serverId: String? = null
    var lastSync: Long? = null


    fun copyFrom(info: ServerInfo) {
        this.serverId = info.serverId
        this.lastSync = info.lastSync
    }

    fun clear() {
        this.serverId = null
        this.lastSync = null
    }

    /**
     * A null serverId and an empty one both count as absent.
     */
    fun hasServerId(): Boolean {
        return !TextUtils.isEmpty(serverId)
    }
}

package app.model

import android.text.TextUtils
import java.io.Serializable

/**
 * The loan of a title: to whom it is lent and when it is due back.
 */
class ServerInfo : Serializable {

    var lentTo: String? = null
    var dueDate: Long? = null


    fun copyFrom(info: ServerInfo) {
        this.lentTo = info.lentTo
        this.dueDate = info.dueDate
    }

    fun clear() {
        this.lentTo = null
        this.dueDate = null
    }

    /**
     * A null lentTo and an empty one both count as absent.
     */
    val isLent: Boolean
        get() = !TextUtils.isEmpty(lentTo)
}

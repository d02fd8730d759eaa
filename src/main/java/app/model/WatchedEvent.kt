/*
 * Records one viewing of a title, with its date, name, notes and how, and orders such events by
 * date.
 */
package app.model

import android.text.TextUtils
import app.core.MediaUtils
import java.io.Serializable

data class WatchedEvent(
        var dateTimestamp: Long? = null,
        var name: String? = "",
        var notes: String? = "",
        var how: String? = "",
        var before: Boolean = false,
        var state: Int = -1
) : Comparable<WatchedEvent>, Serializable {
    /**
     * A timestamp that MediaUtils.isValidTimestamp rejects becomes Long.MIN_VALUE, which sorts
     * before any real date.
     */
    val dateTimestampOrMin: Long
        get() {
            return if (MediaUtils.isValidTimestamp(dateTimestamp)) dateTimestamp!! else Long.MIN_VALUE
        }

    /**
     * Gives 0 when the dates match and name, notes and how all match, with null and empty counted
     * alike; before and state are ignored. Otherwise dates 5 and 9 give -1, dates 9 and 5 give 1,
     * equal dates with different names give -1, and a null date on either side gives 0.
     */
    override fun compareTo(other: WatchedEvent): Int {
        val equalName = (TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name) || !TextUtils.isEmpty(name) && name.equals(other.name))
        val equalNotes = (TextUtils.isEmpty(notes) && TextUtils.isEmpty(other.notes) || !TextUtils.isEmpty(notes) && notes.equals(other.notes))
        val equalHow = (TextUtils.isEmpty(how) && TextUtils.isEmpty(other.how) || !TextUtils.isEmpty(how) && how.equals(other.how))
        if (dateTimestamp == other.dateTimestamp && equalName && equalNotes && equalHow) {
            return 0
        }
        return if (dateTimestamp != null && other.dateTimestamp != null) {
            if (dateTimestamp!! <= other.dateTimestamp!!) -1 else 1
        } else 0
    }
}

/*
 * Holds an enabled flag and a list of subtitles; copyFrom replaces both with the source's flag and
 * each item's copy(), and clear resets both.
 */
package app.model

import java.io.Serializable

class TrackList : Serializable {

    var enabled = false
    val items = ArrayList<Subtitle>()

    fun copyFrom(item: TrackList) {
        enabled = item.enabled
        items.clear()
        for (i in item.items) {
            items.add(i.copy())
        }
    }

    fun clear() {
        enabled = false
        items.clear()
    }

}

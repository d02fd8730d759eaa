/*
 * Records which fields of an entry are filled in, grouped into actor, writer, director and other
 * columns, along with a count and three flags for actor-count ranges. Each group can be turned
 * into one comma-separated line of localized titles. copyFrom and reset change the state in place,
 * so anything holding the object sees the update. The four get...Labels methods read that state
 * and resolve each column's titleResId through the given Context.
 */
package app.model

import android.content.Context
import dk.alvelor.mymovies3forandroidfree.R
import java.io.Serializable

class CompletenessInfo : Serializable {
    var count = 0
    val actorFields = ArrayList<ItemColumn>()
    val writerFields = ArrayList<ItemColumn>()
    val directorFields = ArrayList<ItemColumn>()
    val otherFields = ArrayList<ItemColumn>()
    var hasActors1To5 = false
    var hasActors6To10 = false
    var hasActorsOver11 = false

    /**
     * Lists are refilled in place with the source's elements. count is taken from the source. The
     * three hasActors flags are also taken from the source.
     */
    fun copyFrom(completenessInfo: CompletenessInfo) {
        count = completenessInfo.count
        hasActors1To5 = completenessInfo.hasActors1To5
        hasActors6To10 = completenessInfo.hasActors6To10
        hasActorsOver11 = completenessInfo.hasActorsOver11
        actorFields.clear()
        actorFields.addAll(completenessInfo.actorFields)
        directorFields.clear()
        directorFields.addAll(completenessInfo.directorFields)
        writerFields.clear()
        writerFields.addAll(completenessInfo.writerFields)
        otherFields.clear()
        otherFields.addAll(completenessInfo.otherFields)
    }

    fun getOtherLabels(context: Context): String {
        var ris = ""
        for (`val` in otherFields) {
            if (`val` == ItemColumn.UNDEFINED) {
                continue
            }
            ris = ris + context.getString(`val`.titleResId) + ", "
        }
        // Each title is appended with a trailing ", " and this substring drops the last two
        // characters, so titles A and B give "A, B"; UNDEFINED columns are skipped.
        return ris.substring(0, ris.length - 2)
    }

    /**
     * Uses the same joining as getOtherLabels, over writerFields.
     */
    fun getWriterLabels(context: Context): String {
        var ris = ""
        for (`val` in writerFields) {
            if (`val` == ItemColumn.UNDEFINED) {
                continue
            }
            ris = ris + context.getString(`val`.titleResId) + ", "
        }
        return ris.substring(0, ris.length - 2)

    }

    fun reset() {
        count = 0
        actorFields.clear()
        directorFields.clear()
        writerFields.clear()
        otherFields.clear()
        // The chained assignments set all three actor range flags to false.
        hasActorsOver11 = false
        hasActors6To10 = hasActorsOver11
        hasActors1To5 = hasActors6To10
    }

    fun getDirectorLabels(context: Context): String {
        var ris = ""
        for (`val` in directorFields) {
            if (`val` == ItemColumn.UNDEFINED) {
                continue
            }
            ris = ris + context.getString(`val`.titleResId) + ", "
        }
        return ris.substring(0, ris.length - 2)

    }

    fun getActorLabels(context: Context): String {

        var ris = ""
        // Example: actorFields [A, ACTORS_COUNT] with hasActors1To5 and hasActorsOver11 set gives
        // A's title, then the actors_1_5 and actors_greater_11 strings, joined by ", ".
        for (`val` in actorFields) {
            // The actor count column expands into one label per selected range
            if (`val` == ItemColumn.ACTORS_COUNT) {
                if (hasActors1To5) {
                    ris = ris + context.getString(R.string.actors_1_5) + ", "
                }
                if (hasActors6To10) {
                    ris = ris + context.getString(R.string.actors_6_10) + ", "
                }
                if (hasActorsOver11) {
                    ris = ris + context.getString(R.string.actors_greater_11) + ", "
                }
                // With no range flag set, the count column falls back to the actors_greater_11
                // label.
                if (!hasActors1To5 && !hasActors6To10 && !hasActorsOver11) {
                    ris = ris + context.getString(R.string.actors_greater_11) + ", "
                }
            } else {
                ris = ris + context.getString(`val`.titleResId) + ", "
            }
        }
        return ris.substring(0, ris.length - 2)
    }
}

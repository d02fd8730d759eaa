/*
 * Holds the text fields and the audio track, subtitle and tag lists of one add-missing-data
 * request as a Serializable object. Every field can be reassigned except tags.
 */
package app.contribute

import app.model.AudioTrack
import app.model.Subtitle
import java.io.Serializable

class AddMissingDataRequest: Serializable {
    var sourceName: String? = null
    var title: String? = null
    var subtitle: String? = null
    var country: String? = null
    var language: String? = null
    var format: String? = null
    var items: ArrayList<AudioTrack> = ArrayList()
    var contributors: ArrayList<Subtitle> = ArrayList()
    val tags: ArrayList<String> = ArrayList()
}

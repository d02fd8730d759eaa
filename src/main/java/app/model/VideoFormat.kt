/*
 * Lists video formats with their display labels. fromLabel maps a label back to its constant, and
 * getLabels returns the labels of every format except UNDEFINED, in declaration order.
 */
package app.model

import android.text.TextUtils

/** List all the types of video formats supported */
enum class VideoFormat(val label: String) {
    UNDEFINED(""),
    AMAZON_INSTANT_VIDEO("Amazon Instant Video"),
    DIGITAL_COPY("Digital Copy"),
    GOOGLE_PLAY("Google Play"),
    ITUNES("iTunes"),
    LASER_DISC("LaserDisc"),
    MOVIES_ANYWHERE("Movies Anywhere"),
    NETFLIX("Netflix"),
    ULTRA_VIOLET("UltraViolet"),
    UMD("UMD"),
    VHS("VHS"),
    VIDEO_CD("Video CD"),
    VUDU("Vudu");

    companion object {
        fun fromLabel(s: String?): VideoFormat {
            values().forEach {
                // TextUtils.equals is case-sensitive, and no constant's label is null, so a null
                // label falls through to UNDEFINED.
                if (TextUtils.equals(it.label, s))
                    return it
            }
            return UNDEFINED
        }

        fun getLabels(): ArrayList<String> {
            val list = ArrayList<String>()
            values().forEach {
                if (it != UNDEFINED)
                    list.add(it.label)
            }
            return list
        }
    }
}

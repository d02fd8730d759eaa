/*
 * Lists video standards by their stored strings and maps a string back to its constant, giving
 * UNDEFINED for null, empty or unknown input.
 */
package app.model

import android.text.TextUtils

enum class VideoStandard(val value: String) {
    UNDEFINED(""),
    PAL("PAL"),
    NTSC("NTSC"),
    /**
     * A Kotlin name cannot start with a digit, hence the leading underscore; value holds the
     * string without it.
     */
    _480i("480i"),
    _480p("480p"),
    _720i("720i"),
    _720p("720p"),
    _1080i("1080i"),
    _1080p("1080p"),
    _2160i("2160i"),
    _2160p("2160p");

    companion object LOOKUP {

        fun fromValue(value: String?): VideoStandard {
            if (TextUtils.isEmpty(value)) {
                return UNDEFINED
            }
            for (videoStandard in values()) {
                if (videoStandard.value == value) {
                    return videoStandard
                }
            }
            return UNDEFINED
        }
    }
}

/*
 * Lists the kinds of backdrop content, each pairing a stored string with a label string resource,
 * and maps a stored string back to its constant.
 */
package app.model

import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R

enum class BackdropContentType(val value: String, val labelResId: Int) {

    UNDEFINED("", -1),
    SCREEN_CAPTURE("ScreenCapture", R.string.backdrop_content_type_screen_capture),
    ARTWORK("ArtWork", R.string.backdrop_content_type_artwork);

    companion object LOOKUP {

        @JvmStatic
        fun fromValue(value: String?): BackdropContentType {
            if (TextUtils.isEmpty(value)) {
                return UNDEFINED
            }
            for (contentType in values()) {
                if (contentType.value == value) {
                    return contentType
                }
            }
            return UNDEFINED
        }
    }
}

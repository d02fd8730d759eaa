package app.model

import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R

enum class BackdropAlignment(val label: String, val labelResId: Int) {

    /**
     * Has an empty label and no string resource (-1). fromLabel returns it for null, empty or
     * unknown input.
     */
    UNDEFINED("", -1),
    FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
    RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
    LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);

    companion object {

        /**
         * Returns the BackdropAlignment whose label equals the given string
         * @param label string
         * @return matching BackdropAlignment, or UNDEFINED if none matches
         */
        fun fromLabel(label: String?): BackdropAlignment {
            if (TextUtils.isEmpty(label)) {
                return UNDEFINED
            } else {
                // The match is exact and case-sensitive, so "full screen" gives UNDEFINED.
                for (a in BackdropAlignment.values()) {
                    if (a.label == label) {
                        return a
                    }
                }
                return UNDEFINED
            }
        }
    }
}

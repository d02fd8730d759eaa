/*
 * Lists disc formats with a display label, an HD flag, an icon and a rank, and resolves stored
 * labels or ranks back to constants, defaulting to UNDEFINED.
 */
package app.model

import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R

enum class MediaFormat(val label: String, val highDefinition: Boolean, val iconResId: Int, val rank: Int) {
    UNDEFINED("", false, 2131230967, -1),
    DVD("DVD", false, R.drawable.media_format_dvd, 4),
    HD_DVD("HD DVD", true, R.drawable.media_format_hd_dvd, 3),
    BLU_RAY("Blu-ray", true, R.drawable.media_format_bluray, 2),
    _4K_ULTRA_HD("4K Ultra HD", true, R.drawable.media_format_4k_ultra_hd, 1),
    LASER_DISC("LaserDisc", false, R.drawable.media_format_laser_disc, 5);

    companion object LOOKUP {
        /**
         * Defined ranks are unique, so fromRank(2) returns BLU_RAY. Any rank outside 1 to 5,
         * including -1, yields UNDEFINED.
         */
        fun fromRank(rank: Int): MediaFormat {
            for (mediaFormat in values()) {
                if (mediaFormat.rank == rank) {
                    return mediaFormat
                }
            }
            return UNDEFINED
        }

        fun fromLabel(label: String?): MediaFormat {
            // A null or empty label returns UNDEFINED here. Any other label must match exactly,
            // including case.
            if (TextUtils.isEmpty(label)) {
                return UNDEFINED
            }

            for (mediaFormat in values()) {
                if (mediaFormat.label == label) {
                    return mediaFormat
                }
            }
            return UNDEFINED
        }
    }
}

/*
 * Describes one cover image at one size: where it can be fetched or found on disk, plus its pixel
 * size, dpi and quality. The nested size enum maps labels and widths to size classes.
 */
package app.model

import android.text.TextUtils
import java.io.Serializable

class CoverInfo(val type :CoverInfo.CoverSize) : Serializable {

    var url: String? = null
    /**
     * The numeric fields stay -1 until set; copyFrom overwrites all six but keeps type.
     */
    var width = -1
    var height = -1
    var localPath: String? = null
    var dpi = -1
    var quality = -1

    fun copyFrom(cover: CoverInfo) {
        url = cover.url
        width = cover.width
        height = cover.height
        localPath = cover.localPath
        dpi = cover.dpi
        quality = cover.quality
    }

    fun hasLocalPath(): Boolean {
        return !TextUtils.isEmpty(localPath)
    }

    fun hasUrl(): Boolean {
        return !TextUtils.isEmpty(url)
    }


    enum class CoverSide {
        FRONT,
        BACK
    }

    enum class CoverSize(val width: Int, val label: String) {
        UNDEFINED(-1, ""),
        THUMB(100, ""),
        BIG_THUMB(200, "CoverSizeThumbnail"),
        MEDIUM(343, "CoverSizeMedium"),
        FULL_SIZE(762, "CoverSizeFullsize"),
        ULTRA(0, "");

        companion object {

            /**
             * Labels are compared exactly. UNDEFINED, THUMB and ULTRA share the empty label, and
             * because UNDEFINED comes first in values(), "" maps to UNDEFINED.
             */
            fun fromLabel(label: String?): CoverSize {
                if (label == null) {
                    return CoverSize.UNDEFINED
                }
                for (size in CoverSize.values()) {
                    if (size.label == label) {
                        return size
                    }

                }
                return CoverSize.UNDEFINED
            }

            // Smallest of BIG_THUMB, MEDIUM and FULL_SIZE that is at least as wide as the given width
            fun forWidth(width: Int): CoverSize {
                var coverSize = BIG_THUMB
                // Example: 150 gives BIG_THUMB, 250 gives MEDIUM, 343 stays MEDIUM because the
                // test is strictly greater, and 800 gives FULL_SIZE.
                if (width > BIG_THUMB.width) {
                    coverSize = MEDIUM
                    if (width > MEDIUM.width) {
                        coverSize = FULL_SIZE
                    }
                }
                return coverSize
            }

            /**
             * The order is fixed by list position, largest first, not by the width field, so ULTRA
             * leads.
             */
            val descending: ArrayList<CoverSize> = arrayListOf(ULTRA, FULL_SIZE, MEDIUM, BIG_THUMB, THUMB)
        }
    }
}

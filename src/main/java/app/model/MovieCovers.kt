package app.model

import android.text.TextUtils
import java.io.Serializable

/**
 * Groups the cover images of one media item, with one CoverInfo per size class, plus side and scan
 * flags and image metadata. bestCover picks the largest size that has a URL. copyFrom copies
 * another instance's fields into this one's existing CoverInfo objects.
 */
class MovieCovers : Serializable {
    var mediaId: Long? = null
    var type: String? = null
    var front = false
    var back = false
    var scan = false
    /**
     * Each size except UNDEFINED gets its own CoverInfo at construction; bestCover and copyFrom
     * call getValue on these five keys, which throws if one is removed.
     */
    val covers: MutableMap<CoverInfo.CoverSize, CoverInfo> =
            mutableMapOf(
                    CoverInfo.CoverSize.THUMB to CoverInfo(CoverInfo.CoverSize.THUMB),
                    CoverInfo.CoverSize.BIG_THUMB to CoverInfo(CoverInfo.CoverSize.BIG_THUMB),
                    CoverInfo.CoverSize.MEDIUM to CoverInfo(CoverInfo.CoverSize.MEDIUM),
                    CoverInfo.CoverSize.FULL_SIZE to CoverInfo(CoverInfo.CoverSize.FULL_SIZE),
                    CoverInfo.CoverSize.ULTRA to CoverInfo(CoverInfo.CoverSize.ULTRA)
            )
    var imageWidth = -1
    var imageHeight = -1
    var dpi = -1
    var quality = -1

    // Largest cover size that has a URL, or null if none has one
    val bestCover: CoverInfo?
        get() = if (!TextUtils.isEmpty(covers.getValue(CoverInfo.CoverSize.ULTRA).url))
            /**
             * Only url is tested, not localPath; for example, with URLs set just for MEDIUM and
             * THUMB, the chain falls through to MEDIUM.
             */
            covers.getValue(CoverInfo.CoverSize.ULTRA)
        else
            if (!TextUtils.isEmpty(covers.getValue(CoverInfo.CoverSize.FULL_SIZE).url))
                covers.getValue(CoverInfo.CoverSize.FULL_SIZE)
            else
                if (!TextUtils.isEmpty(covers.getValue(CoverInfo.CoverSize.MEDIUM).url))
                    covers.getValue(CoverInfo.CoverSize.MEDIUM)
                else
                    if (!TextUtils.isEmpty(covers.getValue(CoverInfo.CoverSize.BIG_THUMB).url))
                        covers.getValue(CoverInfo.CoverSize.BIG_THUMB)
                    else
                        if (!TextUtils.isEmpty(covers.getValue(CoverInfo.CoverSize.THUMB).url))
                            covers.getValue(CoverInfo.CoverSize.THUMB)
                        else
                            null

    /**
     * Copies into the CoverInfo objects already in covers instead of replacing them, so references
     * taken earlier see the new values, and each CoverInfo keeps its own type.
     */
    fun copyFrom(coversInfo: MovieCovers) {
        mediaId = coversInfo.mediaId
        type = coversInfo.type
        front = coversInfo.front
        back = coversInfo.back
        covers.getValue(CoverInfo.CoverSize.THUMB).copyFrom(coversInfo.covers.getValue(CoverInfo.CoverSize.THUMB))
        covers.getValue(CoverInfo.CoverSize.BIG_THUMB).copyFrom(coversInfo.covers.getValue(CoverInfo.CoverSize.BIG_THUMB))
        covers.getValue(CoverInfo.CoverSize.MEDIUM).copyFrom(coversInfo.covers.getValue(CoverInfo.CoverSize.MEDIUM))
        covers.getValue(CoverInfo.CoverSize.FULL_SIZE).copyFrom(coversInfo.covers.getValue(CoverInfo.CoverSize.FULL_SIZE))
        covers.getValue(CoverInfo.CoverSize.ULTRA).copyFrom(coversInfo.covers.getValue(CoverInfo.CoverSize.ULTRA))
    }
}

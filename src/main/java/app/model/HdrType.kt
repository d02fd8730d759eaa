/*
 * Maps stored HDR text labels to constants, and to localized names through each constant's string
 * resource.
 */
package app.model

import android.content.Context
import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R

enum class HdrType(val label: String, val nameStringResId: Int) {

    /**
     * UNDEFINED has resource id -1, but localizedName never reaches getString with it: its label
     * is empty, and empty input returns before the scan.
     */
    UNDEFINED       ("",                      -1),
    NOT_INCLUDED    ("Not Included",          R.string.high_dynamic_range_type_not_included),
    HDR10           ("HDR10",                 R.string.high_dynamic_range_type_hdr10),
    DOLBY_VISION    ("Dolby Vision",          R.string.high_dynamic_range_type_dolby_vision),
    HDR10PLUS       ("HDR10+",                R.string.high_dynamic_range_type_hdr10plus),
    ;

    companion object {

        /**
         * Null or any unknown label yields UNDEFINED; "" yields UNDEFINED by matching its label.
         */
        fun fromLabel(label:String?) : HdrType {
            HdrType.values().forEach {
                if (it.label == label) {
                    return it
                }
            }

            return UNDEFINED
        }

        fun localizedName(context: Context, internalName: String) : String {
            if (TextUtils.isEmpty(internalName)) return internalName;

            for (highDynamicRangeType in HdrType.values()) {
                if (internalName == highDynamicRangeType.label) {
                    return context.getString(highDynamicRangeType.nameStringResId)
                }
            }

            // Text that matches no label is returned unchanged rather than translated.
            return internalName
        }

    }

}

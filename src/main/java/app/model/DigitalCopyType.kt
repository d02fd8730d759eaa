/*
 * Maps stored digital-copy strings to enum constants, and to localized display names through
 * string resources. fromCode resolves a stored code to a constant and falls back to UNDEFINED.
 * getLocalizedName turns a stored code directly into display text, and returns empty or unknown
 * codes unchanged.
 */
package app.model

import android.content.Context
import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R

enum class DigitalCopyType(val code: String, val nameStringResId: Int) {
    /**
     * Has an empty code and no resource id. getLocalizedName returns early on empty input, so this
     * -1 never reaches getString.
     */
    UNDEFINED("", -1),
    NOT_INCLUDED("Not Included", R.string.digital_copy_type_not_included),
    DIGITAL_COPY_CODE("Digital Copy (Code)", R.string.digital_copy_type_digital_copy_code),
    DIGITAL_COPY_DISC("Digital Copy (Disc)", R.string.digital_copy_type_digital_copy_disc),
    DIGITAL_COPY_PLUS("Digital Copy Plus", R.string.digital_copy_type_digital_copy_plus),
    DIGITAL_HD("Digital HD", R.string.digital_copy_type_digital_hd),
    DISNEY_DIGITAL_COPY("Disney Digital Copy", R.string.digital_copy_type_disney_digital_copy),
    DISNEY_E_COPY("Disney e-copy", R.string.digital_copy_type_disney_e_copy),
    ITUNES_DIGITAL_COPY("iTunes Digital Copy", R.string.digital_copy_type_itunes_digital_copy),
    ULTRA_VIOLET("UltraViolet", R.string.digital_copy_type_ultra_violet),
    ULTRA_VIOLET_HD("UltraViolet HD", R.string.digital_copy_type_ultra_violet_hd),
    OTHER("Other", R.string.digital_copy_type_other);

    companion object LOOKUP {
        /**
         * Matching is exact and case-sensitive. A null or unmatched code gives UNDEFINED, and an
         * empty code also matches UNDEFINED.
         */
        fun fromCode(code: String?): DigitalCopyType {
            for (type in values()) {
                if (type.code == code) {
                    return type
                }
            }
            return UNDEFINED
        }

        fun getLocalizedName(context: Context, internalName: String): String {
            if (TextUtils.isEmpty(internalName)) {
                return internalName
            }

            for (digitalCopyType in values()) {
                if (internalName == digitalCopyType.code) {
                    return context.getString(digitalCopyType.nameStringResId)
                }
            }

            return internalName
        }
    }
}

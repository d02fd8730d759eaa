/*
 * Maps stored region-code strings to enum constants and to localized display names through string
 * resources. fromCode returns UNDEFINED for null or unmatched codes. getLocalizedName returns
 * empty or unknown input unchanged, and calls getString only for a matched code.
 */
package app.model

import android.content.Context
import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R

enum class RegionCode(val code: String, val nameStringResId: Int) {
    /**
     * fromCode matches the empty code to this constant. Its -1 resource id is never looked up,
     * because empty names return early in getLocalizedName.
     */
    UNDEFINED("", -1),
    NO_REGION_CODE("NoRegionCode", R.string.region_code_type_no_region_code),
    REGION_CODE_1("1", R.string.region_code_type_1),
    REGION_CODE_2("2", R.string.region_code_type_2),
    REGION_CODE_3("3", R.string.region_code_type_3),
    REGION_CODE_4("4", R.string.region_code_type_4),
    REGION_CODE_5("5", R.string.region_code_type_5),
    REGION_CODE_6("6", R.string.region_code_type_6),
    REGION_CODE_A("A", R.string.region_code_type_A),
    REGION_CODE_B("B", R.string.region_code_type_B),
    REGION_CODE_C("C", R.string.region_code_type_C);

    companion object LOOKUP {
        fun fromCode(code: String?): RegionCode {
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

            for (regionCodeType in values()) {
                // Matching is case-sensitive, so "a" does not match REGION_CODE_A and is returned
                // unchanged.
                if (internalName == regionCodeType.code) {
                    return context.getString(regionCodeType.nameStringResId)
                }
            }

            return internalName
        }
    }
}

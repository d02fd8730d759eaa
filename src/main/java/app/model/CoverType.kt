package app.model

import android.content.Context
import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R

/**
 * Lists the known packaging types, each with its stored label text and a string resource for its
 * localized name; toDisplayName translates a stored label for display.
 */
enum class CoverType(val label: String, val nameStringResId: Int) {
    UNDEFINED("", -1),
    BOX("Box", R.string.cover_type_Box),
    CLAMSHELL("Clamshell", R.string.cover_type_Clamshell),
    DIGIBOOK("Digibook", R.string.cover_type_Digibook),
    DIGIPACK("Digipack", R.string.cover_type_Digipack),
    DRAWER("Drawer", R.string.cover_type_Drawer),
    ENVELOPE("Envelope", R.string.cover_type_Envelope),
    JEWEL_CASE("Jewel Case", R.string.cover_type_JewelCase),
    KEEP_CASE_HD_LOW("Keep Case (HD, Low)", R.string.cover_type_KeepCaseHDLow),
    KEEP_CASE_HD_SLIM_LOW("Keep Case (HD Slim, Low)", R.string.cover_type_KeepCaseHDSlimLow),
    KEEP_CASE_SDT("Keep Case (Std.)", R.string.cover_type_KeepCaseStd),
    METAL_CASE("Metal Case", R.string.cover_type_MetalCase),
    SLIP_CASE("Slip Case", R.string.cover_type_SlipCase),
    SNAPPER("Snapper", R.string.cover_type_Snapper),
    STEELBOOK("SteelBook", R.string.cover_type_SteelBook),
    THINPAK("THINpak", R.string.cover_type_THINpak),
    OTHER("Other", R.string.cover_type_Other);

    companion object {
        fun toDisplayName(context: Context, internalName: String): String {
            // Empty input returns at once, so UNDEFINED's -1 resource is never handed to
            // getString.
            if (TextUtils.isEmpty(internalName))
                return internalName

            for (coverType in CoverType.values()) {
                // The match is exact and case-sensitive: "Jewel Case" yields the
                // cover_type_JewelCase string, while "jewel case" or any unknown label is returned
                // unchanged.
                if (internalName == coverType.label) {
                    return context.getString(coverType.nameStringResId)
                }
            }
            return internalName
        }
    }
}

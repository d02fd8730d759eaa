/*
 * Defines every ownership state a title can have, each with an integer code for storage, a display
 * position, a text label, a string resource and three icon resources. The three companion lookups
 * scan `values()` in declaration order and fall back to UNDEFINED when nothing matches. As a
 * result, any entry that shares a key with an earlier one can never be found by that key.
 * `themedIcon` picks between the two themed icons by reading the theme preference again on every
 * access.
 */
package app.model

import android.text.TextUtils
import app.core.AppSettings
import dk.alvelor.mymovies3forandroidfree.R

/**
 * `storageCode` and `sortOrder` are independent keys. `isCustom` and `customIndex` are set only by
 * the CUSTOM_n entries, and every other entry keeps false and -1.
 */
enum class OwnershipStatus(
    val storageCode: Int,
    val sortOrder: Int,
    val label: String,
    val titleRes: Int,
    val blackThemeIcon: Int,
    val whiteThemeIcon: Int,
    val iconRes: Int,
    val isCustom: Boolean = false,
    val customIndex: Int = -1
) {
    /**
     * UNDEFINED is the fallback result of every lookup. It is declared first, so
     * `fromStorageCode(-1)` and `fromSortOrder(-1)` resolve to it.
     */
    UNDEFINED(
        storageCode = -1,
        sortOrder = -1,
        label = "",
        titleRes = R.string.empty_string,
        blackThemeIcon = 2131230984,
        whiteThemeIcon = 2131230984,
        iconRes = 2131230984
    ),
    /**
     * This entry shares `storageCode` -1 and an empty label with UNDEFINED, so `fromStorageCode`
     * and `fromLabel` never return it. Only `fromSortOrder(0)` reaches it.
     */
    DUMMY_ALL(
        storageCode = -1,
        sortOrder = 0,
        label = "",
        titleRes = R.string.all_groups,
        blackThemeIcon = 2131231083,
        whiteThemeIcon = 2131231084,
        iconRes = 2131231082
    ),
    /**
     * Its label joins several other labels with underscores, so it matches in `fromLabel` only as
     * this whole string. Its `iconRes` is -1, unlike the other entries.
     */
    DUMMY_OWNED_RENTAL_DIGITAL(
        storageCode = -1,
        sortOrder = 1,
        label = "Owned_Sale_Trade_SaleOrTrade_Rented_Digital",
        titleRes = R.string.owned_rental_and_digital,
        blackThemeIcon = 2131231100,
        whiteThemeIcon = 2131231101,
        iconRes = -1
    ),
    /**
     * Storage codes do not follow display order. For example, DIGITAL is stored as 10 but sorted
     * at 6, and SEEN is stored as 12 but sorted at 8.
     */
    OWNED_FOR_KEEPS(
        storageCode = 1,
        sortOrder = 2,
        label = "Owned",
        titleRes = R.string.Owned,
        blackThemeIcon = 2131231098,
        whiteThemeIcon = 2131231099,
        iconRes = 2131231097
    ),
    OWNED_FOR_SALE(
        storageCode = 2,
        sortOrder = 3,
        label = "Sale",
        titleRes = R.string.Sale,
        blackThemeIcon = 2131231112,
        whiteThemeIcon = 2131231113,
        iconRes = 2131231111
    ),
    OWNED_FOR_TRADE(
        storageCode = 3,
        sortOrder = 4,
        label = "Trade",
        titleRes = R.string.Trade,
        blackThemeIcon = 2131231121,
        whiteThemeIcon = 2131231122,
        iconRes = 2131231120
    ),
    OWNED_FOR_TRADE_OR_SALE(
        storageCode = 4,
        sortOrder = 5,
        label = "SaleOrTrade",
        titleRes = R.string.SaleOrTrade,
        blackThemeIcon = 2131231115,
        whiteThemeIcon = 2131231116,
        iconRes = 2131231114
    ),
    DIGITAL(
        storageCode = 10,
        sortOrder = 6,
        label = "Digital",
        titleRes = R.string.Digital,
        blackThemeIcon = 2131231089,
        whiteThemeIcon = 2131231090,
        iconRes = 2131231088
    ),
    PREVIOUSLY_OWNED(
        storageCode = 5,
        sortOrder = 7,
        label = "PreOwned",
        titleRes = R.string.PreOwned,
        blackThemeIcon = 2131231103,
        whiteThemeIcon = 2131231104,
        iconRes = 2131231102
    ),
    SEEN(
        storageCode = 12,
        sortOrder = 8,
        label = "Seen",
        titleRes = R.string.Seen,
        blackThemeIcon = 2131231118,
        whiteThemeIcon = 2131231119,
        iconRes = 2131231117
    ),
    ORDERED(
        storageCode = 6,
        sortOrder = 9,
        label = "Ordered",
        titleRes = R.string.Ordered,
        blackThemeIcon = 2131231095,
        whiteThemeIcon = 2131231096,
        iconRes = 2131231094
    ),
    WISHED(
        storageCode = 7,
        sortOrder = 10,
        label = "Wished",
        titleRes = R.string.Wished,
        blackThemeIcon = 2131231124,
        whiteThemeIcon = 2131231125,
        iconRes = 2131231123
    ),
    INTERESTED(
        storageCode = 11,
        sortOrder = 11,
        label = "Interested",
        titleRes = R.string.Interested,
        blackThemeIcon = 2131231092,
        whiteThemeIcon = 2131231093,
        iconRes = 2131231091
    ),
    RENTED(
        storageCode = 8,
        sortOrder = 12,
        label = "Rented",
        titleRes = R.string.Rented,
        blackThemeIcon = 2131231109,
        whiteThemeIcon = 2131231110,
        iconRes = 2131231108
    ),
    PREVIOUSLY_RENTED(
        storageCode = 9,
        sortOrder = 13,
        label = "PreRented",
        titleRes = R.string.PreRented,
        blackThemeIcon = 2131231106,
        whiteThemeIcon = 2131231107,
        iconRes = 2131231105
    ),
    /**
     * Constructor arguments are positional, in this order: `storageCode` 13 to 32, `sortOrder` 14
     * to 33, label, `titleRes`, the three icons, `isCustom`, and `customIndex` 1 to 20. All twenty
     * share the same title resource and icons, so only label, codes and `customIndex` tell them
     * apart.
     */
    CUSTOM_1(13, 14, "Custom1", R.string.custom, 2131231086, 2131231087, 2131231085, true, 1),
    CUSTOM_2(14, 15, "Custom2", R.string.custom, 2131231086, 2131231087, 2131231085, true, 2),
    CUSTOM_3(15, 16, "Custom3", R.string.custom, 2131231086, 2131231087, 2131231085, true, 3),
    CUSTOM_4(16, 17, "Custom4", R.string.custom, 2131231086, 2131231087, 2131231085, true, 4),
    CUSTOM_5(17, 18, "Custom5", R.string.custom, 2131231086, 2131231087, 2131231085, true, 5),
    CUSTOM_6(18, 19, "Custom6", R.string.custom, 2131231086, 2131231087, 2131231085, true, 6),
    CUSTOM_7(19, 20, "Custom7", R.string.custom, 2131231086, 2131231087, 2131231085, true, 7),
    CUSTOM_8(20, 21, "Custom8", R.string.custom, 2131231086, 2131231087, 2131231085, true, 8),
    CUSTOM_9(21, 22, "Custom9", R.string.custom, 2131231086, 2131231087, 2131231085, true, 9),
    CUSTOM_10(22, 23, "Custom10", R.string.custom, 2131231086, 2131231087, 2131231085, true, 10),
    CUSTOM_11(23, 24, "Custom11", R.string.custom, 2131231086, 2131231087, 2131231085, true, 11),
    CUSTOM_12(24, 25, "Custom12", R.string.custom, 2131231086, 2131231087, 2131231085, true, 12),
    CUSTOM_13(25, 26, "Custom13", R.string.custom, 2131231086, 2131231087, 2131231085, true, 13),
    CUSTOM_14(26, 27, "Custom14", R.string.custom, 2131231086, 2131231087, 2131231085, true, 14),
    CUSTOM_15(27, 28, "Custom15", R.string.custom, 2131231086, 2131231087, 2131231085, true, 15),
    CUSTOM_16(28, 29, "Custom16", R.string.custom, 2131231086, 2131231087, 2131231085, true, 16),
    CUSTOM_17(29, 30, "Custom17", R.string.custom, 2131231086, 2131231087, 2131231085, true, 17),
    CUSTOM_18(30, 31, "Custom18", R.string.custom, 2131231086, 2131231087, 2131231085, true, 18),
    CUSTOM_19(31, 32, "Custom19", R.string.custom, 2131231086, 2131231087, 2131231085, true, 19),
    CUSTOM_20(32, 33, "Custom20", R.string.custom, 2131231086, 2131231087, 2131231085, true, 20);

    /**
     * Only the exact value "White" selects the white icon. A missing preference defaults to
     * "Black", and any other value also yields the black icon.
     */
    val themedIcon: Int
        get() = if (AppSettings.getInstance().getDefaultPreferences().getString("ApplicationTheme", "Black") == "White") {
            whiteThemeIcon
        } else {
            blackThemeIcon
        }

    companion object {
        /**
         * Unknown codes give UNDEFINED, and so does -1, because UNDEFINED precedes the other
         * entries that use -1.
         */
        fun fromStorageCode(storageCode: Int): OwnershipStatus {
            return values().firstOrNull { it.storageCode == storageCode } ?: UNDEFINED
        }

        fun fromLabel(label: String?): OwnershipStatus {
            // `TextUtils.isEmpty` returns true for both null and "", so neither is compared
            // against the empty labels of UNDEFINED and DUMMY_ALL. The comparison that follows is
            // case-sensitive.
            if (TextUtils.isEmpty(label)) return UNDEFINED
            return values().firstOrNull { it.label == label } ?: UNDEFINED
        }

        /**
         * Sort orders run uniquely from -1 to 33, so each one in that range maps to exactly one
         * entry. Anything outside that range gives UNDEFINED.
         */
        fun fromSortOrder(sortOrder: Int): OwnershipStatus {
            return values().firstOrNull { it.sortOrder == sortOrder } ?: UNDEFINED
        }

        /**
         * The result is a new list of the 32 selectable labels: twelve fixed statuses followed by
         * Custom1 to Custom20. Declaration order here matches ascending `sortOrder`.
         */
        fun getLabels(): ArrayList<String> {
            return values()
                .filterNot { status ->
                    status == UNDEFINED || status == DUMMY_ALL || status == DUMMY_OWNED_RENTAL_DIGITAL
                }
                .map { it.label }
                .toCollection(ArrayList())
        }
    }
}

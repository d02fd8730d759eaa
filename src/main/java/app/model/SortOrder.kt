/*
 * Sort orders with a stored value, a theme-attribute icon, a direction and a label. fromValue maps
 * 0 or 1 back to a constant, and any other value to UNDEFINED.
 */
package app.model

import dk.alvelor.mymovies3forandroidfree.R

enum class SortOrder(val value: Int, val iconResId: Int, val sortDirection: Int, val label: String) {
    UNDEFINED(-1, -1, -1, ""),
    ASCENDING(0, R.attr.ic_sort_asc_drawable, 0, "asc"),
    DESCENDING(1, R.attr.ic_sort_desc_drawable, 1, "desc");

    companion object LOOKUP {
        /**
         * Lets Java call SortOrder.fromValue directly.
         */
        @JvmStatic
        fun fromValue(value: Int): SortOrder {
            for (sortOrder in values()) {
                if (sortOrder.value == value) {
                    return sortOrder
                }
            }
            return UNDEFINED
        }
    }
}

/*
 * Lists the sort options. Each entry carries a numeric code, an Android string resource for its
 * label, a SortOrder and a text key that is empty for options that have none. fromCode and
 * findByCode turn a stored integer back into an option: first by matching an entry's own code,
 * then through a second numbering from 0 to 33 with two codes per option, and otherwise giving
 * UNDEFINED.
 */
package app.model

import dk.alvelor.mymovies3forandroidfree.R

/**
 * UNDEFINED uses -1 as its code and label resource and is the only entry with SortOrder.UNDEFINED;
 * the other codes run from 100 to 117 in declaration order.
 */
enum class SortField(val code: Int, val labelRes: Int, val direction: SortOrder, val key: String) {
    UNDEFINED(-1, -1, SortOrder.UNDEFINED, ""),
    TITLE(100, R.string.sort_by_title, SortOrder.ASCENDING, "title"),
    COLLECTION_NUM(101, R.string.sort_by_collection_number, SortOrder.DESCENDING, ""),
    RATING(102, R.string.sort_by_rating, SortOrder.DESCENDING, "rating"),
    PRODUCTION_YEAR(103, R.string.sort_by_production_year, SortOrder.DESCENDING, "productionyear"),
    RUNNING_TIME(104, R.string.sort_by_running_time, SortOrder.ASCENDING, "runningtime"),
    PARENTAL_RATING(105, R.string.sort_by_parental_level, SortOrder.ASCENDING, ""),
    RELEASE_DATE(106, R.string.sort_by_release_date, SortOrder.DESCENDING, "releasedate"),
    ADDED_DATE(107, R.string.sort_by_added_date, SortOrder.DESCENDING, "addeddate"),
    WATCHED_DATE(108, R.string.sort_by_watched, SortOrder.ASCENDING, "lastwatched"),
    GENRES(109, R.string.sort_by_genre, SortOrder.ASCENDING, ""),
    CATEGORY(110, R.string.sort_by_category, SortOrder.ASCENDING, ""),
    DIRECTOR(111, R.string.sort_by_director, SortOrder.ASCENDING, ""),
    DISC_TYPE(112, R.string.sort_by_type, SortOrder.ASCENDING, ""),
    GROUPS(113, R.string.sort_by_group, SortOrder.ASCENDING, ""),
    COUNTRY(114, R.string.sort_by_country, SortOrder.ASCENDING, ""),
    MEDIA_TYPES(115, R.string.sort_by_media_type, SortOrder.ASCENDING, ""),
    STUDIOS(116, R.string.sort_by_company, SortOrder.ASCENDING, ""),
    COMPLETENESS(117, R.string.completeness, SortOrder.ASCENDING, "");

    companion object {
        @JvmStatic
        fun fromCode(code: Int): SortField {
            return findByCode(code)
        }

        fun findByCode(code: Int): SortField {
            // Each entry's own code is checked first, so -1 gives UNDEFINED and 107 gives
            // ADDED_DATE before the fallback table is reached.
            for (f in values()) {
                if (f.code == code) return f
            }
            // Codes outside the enum's own: two per field (0/1 -> TITLE and so on), anything else is UNDEFINED
            return when (code) {
                // For example, 15 gives ADDED_DATE and 33 gives STUDIOS. COMPLETENESS has no pair
                // here, so only 117 reaches it, and codes such as 34 or -5 give UNDEFINED.
                0, 1 -> TITLE
                2, 3 -> COLLECTION_NUM
                4, 5 -> RATING
                6, 7 -> PRODUCTION_YEAR
                8, 9 -> RUNNING_TIME
                10, 11 -> PARENTAL_RATING
                12, 13 -> RELEASE_DATE
                14, 15 -> ADDED_DATE
                16, 17 -> WATCHED_DATE
                18, 19 -> GENRES
                20, 21 -> CATEGORY
                22, 23 -> DIRECTOR
                24, 25 -> DISC_TYPE
                26, 27 -> GROUPS
                28, 29 -> COUNTRY
                30, 31 -> MEDIA_TYPES
                32, 33 -> STUDIOS
                else -> UNDEFINED
            }
        }
    }
}

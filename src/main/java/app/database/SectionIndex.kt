/*
 * Holds a database cursor alongside lists of list items, filter entries and titles, plus
 * selection, scroll and per-item state that other code fills and reads. The companion object works
 * one cursor row at a time for a chosen SortField. getSectionLabel turns the current row into a
 * display label for its group. isSectionBoundary decides whether that row opens a new group by
 * comparing it with the row before. Each boundary branch steps the cursor back one row and then
 * moves it back to where it was, so a caller walking the cursor forward can call it on every row.
 */
package app.database

import android.database.Cursor
import android.text.TextUtils
import app.core.DateFormatter
import app.core.LocalizedStrings
import app.model.Country
import app.model.MediaFormat
import app.model.MediaType2 as CollectionItemType
import app.model.SortField
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The cursor is kept as given; the init block uses its row count only to size the four lists, and
 * nothing shown here moves or closes it.
 */
class SectionIndex(val cursor: Cursor) {
    
    // A normal section item, i.e. something from the list
    class SectionItem(
        var isHighlighted: Boolean,
        val title: String,
        val sectionTitle: String,
        val subtitle: String?,
        val isOwned: Boolean,
        val isWatched: Boolean,
        val discItemType: MediaFormat,
        val collectionItemType: CollectionItemType
    ) {
        /**
         * Builds a plain item with no subtitle, not owned, not watched and both type fields set to
         * UNDEFINED, so only the highlight and the two titles vary.
         */
        constructor(highlighted: Boolean, title: String, sectionTitle: String) : this(
            highlighted,
            title,
            sectionTitle,
            null,
            false,
            false,
            MediaFormat.UNDEFINED,
            CollectionItemType.UNDEFINED
        )
    }

    /**
     * Mutable per-item flags kept in itemStates under itemId; the flags are vars so an entry can
     * be updated in place without replacing it in the map.
     */
    class ItemState(
        val itemId: String,
        var isFavorite: Boolean,
        var isWatched: Boolean,
        var isHidden: Boolean
    )
    
    // A selectable filter entry with its label and disc type
    class FilterItem {
        /**
         * A new entry starts unselected with an empty label, UNDEFINED type and no subtitle until
         * a caller fills it in.
         */
        var selected = false
        var label = ""
        var type = MediaFormat.UNDEFINED
        var subtitle: String? = null
    }

    var grouped = false
    /**
     * Assigned once in init with capacity cursor.count; the list starts empty and the reference
     * never changes.
     */
    val titles : ArrayList<String>
    /**
     * Declared var, so the whole list can be swapped, unlike titles and the two item lists, whose
     * references are fixed after init.
     */
    var sections : ArrayList<FilterItem>
    /**
     * Starts empty; being var, the list can be replaced wholesale instead of cleared.
     */
    var sectionKeys = ArrayList<String>()
    /**
     * Maps a key string to a list of integer positions; several positions can share one key, and
     * the map starts empty.
     */
    var positionsByKey = HashMap<String, ArrayList<Int>>()
    /**
     * Both item lists get capacity cursor.count in init; their contents are mutable but the
     * references are fixed.
     */
    val filteredItems: ArrayList<SectionItem>
    val items: ArrayList<SectionItem>
    /**
     * One ItemState per item id; a second put with the same id replaces the earlier entry.
     */
    val itemStates = HashMap<String, ItemState>()

    /**
     * Selection and scroll counters all start at zero; nothing in this class updates them.
     */
    var selectedIndex : Int = 0

    var visibleCount : Int = 0

    var scrollOffset : Int = 0

    /**
     * Null until a caller sets it, as is selectedIds below.
     */
    var currentSection: String? = null

    var selectedIds: ArrayList<String>? = null

    companion object {
        /**
         * Produces a "month,year" key used only to compare two timestamps, never for display;
         * Calendar.MONTH is zero-based, so a date in January 2020 gives "0,2020". The calendar
         * uses the default time zone and locale.
         */
        private fun formatMonthYear(ts: Long): String {
            val date = Date(ts)
            val cal = Calendar.getInstance()
            cal.time = date
            return "${cal.get(Calendar.MONTH)},${cal.get(Calendar.YEAR)}"
        }

        /**
         * Sorts a watched timestamp into a relative bucket and returns its localized text; 0 and
         * 4102434000000 both count as no date and give notWatched. Only year and day-of-year are
         * compared, not the time of day.
         */
        private fun describeWatchedDate(ts: Long): String {
            if (ts != 0L && ts != 4102434000000) {
                val now = Calendar.getInstance()
                val wd = Calendar.getInstance()
                wd.time = Date(ts)
                // Any later calendar year is in the future, whatever the day.
                if (wd.get(Calendar.YEAR) > now.get(Calendar.YEAR))
                    return LocalizedStrings.inFuture

                if (wd.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    // In the same year a later day is also future, so dayDiff below is never
                    // negative.
                    if (wd.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR))
                        return LocalizedStrings.inFuture

                    // Example: today is day 100 and the watch was day 95, so dayDiff is 5 and the
                    // result is pastWeek; day 2 gives 98 and falls to the year text.
                    val dayDiff = now.get(Calendar.DAY_OF_YEAR) - wd.get(Calendar.DAY_OF_YEAR);
                    return when (dayDiff) {
                        0 -> LocalizedStrings.thisDay
                        1 -> LocalizedStrings.yesterday
                        in 2..7 -> LocalizedStrings.pastWeek
                        in 8..14 -> LocalizedStrings.past2Weeks
                        in 15..31 -> LocalizedStrings.pastMonth
                        in 32..92 -> LocalizedStrings.past3Months
                        else -> "" + wd.get(Calendar.YEAR)
                    }
                }

                // Lets the three-month bucket span New Year: today day 20, watched day 300 of last
                // year gives 20 + 365 - 300 = 85, which is at most 92, so past3Months. The 365 is
                // fixed and does not change in leap years.
                if (wd.get(Calendar.YEAR) == now.get(Calendar.YEAR) - 1) {
                    val dayDiff = now.get(Calendar.DAY_OF_YEAR) + 365 - wd.get(Calendar.DAY_OF_YEAR);
                    if (dayDiff <= 92)
                        return LocalizedStrings.past3Months
                }
                // Anything older, or last year but more than 92 days back, is labelled with its
                // four-digit year.
                return "" + wd.get(Calendar.YEAR);
            }
            return LocalizedStrings.notWatched
        }

        /**
         * Mirrors describeWatchedDate step for step but returns fixed codes instead of localized
         * text. The codes map one to one to its buckets: IF future, T today, Y yesterday, PW, P2W,
         * PM, P3M, the year, and NW for no date. isSectionBoundary compares these codes, so rows
         * in the same bucket stay in one section whatever the locale strings are.
         */
        private fun toIsoDuration(ts: Long): String {
            if (ts != 0L && ts != 4102434000000) {
                val now = Calendar.getInstance()
                val wd = Calendar.getInstance()
                wd.time = Date(ts)
                if (wd.get(Calendar.YEAR) > now.get(Calendar.YEAR))
                    return "IF"

                if (wd.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    if (wd.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR))
                        return "IF"

                    val dayDiff = now.get(Calendar.DAY_OF_YEAR) - wd.get(Calendar.DAY_OF_YEAR);
                    return when (dayDiff) {
                        0 -> "T"
                        1 -> "Y"
                        in 2..7 -> "PW"
                        in 8..14 -> "P2W"
                        in 15..31 -> "PM"
                        in 32..92 -> "P3M"
                        else -> "" + wd.get(Calendar.YEAR)
                    }
                }

                if (wd.get(Calendar.YEAR) == now.get(Calendar.YEAR) - 1) {
                    val dayDiff = now.get(Calendar.DAY_OF_YEAR) + 365 - wd.get(Calendar.DAY_OF_YEAR);
                    if (dayDiff <= 92)
                        return "P3M"
                }
                return "" + wd.get(Calendar.YEAR);
            }
            return "NW"
        }
        
        // builds the section label of the current row for the given sort type
        fun getSectionLabel(cursor: Cursor, sortType: SortField): String {
            // sectionTitle is only used by the TITLE branch; every branch writes its result to
            // label, which starts as "" for sort fields not listed.
            var sectionTitle = ""
            var label = ""
            when (sortType) {
                SortField.TITLE -> {
                    // The title is stripped of accents before its first character is upper-cased
                    // with the default locale. For example "Élan" becomes "Elan" and then "E",
                    // while "2001" gives "2", which the next check turns into "#". An empty title
                    // gives notSpecified, which is only kept if its first character is a letter.
                    val titleColumn = DateFormatter.deaccent(cursor.getString(cursor.getColumnIndex("sort_order_title")))
                    sectionTitle = if (titleColumn.length > 0) titleColumn.substring(0, 1).uppercase(Locale.getDefault()) else LocalizedStrings.notSpecified
                    if (!sectionTitle[0].isLetter()) {
                        sectionTitle = "#"
                    }
                    label = sectionTitle
                }
                SortField.COLLECTION_NUM -> {
                    val col_num = cursor.getString(cursor.getColumnIndex("_collection_num"))
                    var num = -1

                    // A null or non-numeric value throws here and is swallowed, leaving num at -1
                    // so it is labelled notSpecified below.
                    try {
                        num = col_num.toInt()
                    } catch (e: Exception) {
                    }

                    if (TextUtils.isEmpty(col_num) || num <= 0) {
                        label = LocalizedStrings.notSpecified
                    }
                    else {
                        // Groups numbers into bands of ten: 37 gives 30 to 39 and 10 gives 10 to
                        // 19. The lowest band would start at 0, so it is bumped to 1, giving 5 the
                        // band 1 to 9.
                        var sectionStartNumber = (num / 10) * 10
                        if (sectionStartNumber == 0)
                            sectionStartNumber = sectionStartNumber + 1
                        val sectionEndNumber = (num / 10) * 10 + 9
                        label = String.format(
                            LocalizedStrings.xToYFormat,
                            sectionStartNumber.toString(),
                            sectionEndNumber.toString()
                        )
                    }
                }
                SortField.RATING -> {
                    // the rounded rating is halved, giving half-star steps
                    var ratingIndicator =
                        (Math.round(cursor.getDouble(cursor.getColumnIndex("rating"))) / 2f).toDouble()

                    // A rating that rounds to zero or below, negatives included, is labelled
                    // notAssigned rather than given stars.
                    if (ratingIndicator <= 0.0) {
                        label = LocalizedStrings.notAssigned
                    } else {
                        val starBuilder = java.lang.StringBuilder()

                        // Example: a rating of 7.4 rounds to 7 and halves to 3.5. The loop adds
                        // three filled stars and leaves 0.5, which adds one outline star, giving
                        // "★★★☆". A rating of 6.6 also rounds to 7 and gets the same label.
                        while (ratingIndicator >= 1.0) {
                            starBuilder.append("★")
                            ratingIndicator -= 1.0
                        }

                        if (ratingIndicator > 0.0)
                            starBuilder.append("☆")

                        label = starBuilder.toString()
                    }
                }
                SortField.PRODUCTION_YEAR -> {
                    val year = cursor.getString(cursor.getColumnIndex("production_year"))
                    // The three values "0", "1900" and "10000" all share notAssigned; any other
                    // year string is shown as stored.
                    label = if (year != "0" && year != "1900" && year != "10000") year else LocalizedStrings.notAssigned
                }
                SortField.RUNNING_TIME -> {
                    val runningTime = cursor.getInt(cursor.getColumnIndex("running_time"))
                    // Prints the 10-minute band as hours and minutes, e.g. 135 gives "2:10". Zero
                    // or less prints notSpecified.
                    val band = runningTime / 10 * 10
                    label = if (runningTime > 0) "${(band / 60).toString()}:${(band % 60).toString().padStart(2, '0')}" else LocalizedStrings.notSpecified
                }
                SortField.PARENTAL_RATING -> {
                    // 0 means unrated, while -1 and 10000 both mean notSpecified. Every other
                    // value is looked up in a per-country table, with series and other titles
                    // using different tables.
                    val rating = cursor.getInt(cursor.getColumnIndex("parental_rating"))
                    val isSerie = cursor.getInt(cursor.getColumnIndex("is_serie")) == 1
                    if (rating == 0)
                        label = LocalizedStrings.unrated
                    else if (rating == -1 || rating == 10000)
                        label = LocalizedStrings.notSpecified
                    else {
                        val c = Country.fromName(cursor.getString(cursor.getColumnIndex("country_name")))
                        if (isSerie) {
                            val serieRatingLabel =
                                LocalizedStrings.tvSerieRatingLabels[c]?.get(rating) ?: rating.toString()
                            label = "$serieRatingLabel (${cursor.getString(cursor.getColumnIndex("country_name"))})"

                        } else {
                            val ratingLabel =
                                LocalizedStrings.otherRatingLabels[c]?.get(rating) ?: rating.toString()
                            label =
                                "$ratingLabel (${cursor.getString(cursor.getColumnIndex("country_name"))})"
                        }
                    }
                }
                SortField.RELEASE_DATE -> {
                    val releaseDate = cursor.getLong(cursor.getColumnIndex("release_date"))
                    // The same two timestamp values that mean no watched date here mean no release
                    // date; all others become a month and year string.
                    if (releaseDate == 0L || releaseDate == 4102434000000)
                        label = LocalizedStrings.notSpecified
                    else
                        label = DateFormatter.getMonthAndYearString(releaseDate)
                }
                SortField.ADDED_DATE -> {
                    val addedDate = cursor.getLong(cursor.getColumnIndex("_added_date"))
                    // Unlike the release date, the added date has no no-date check; every value, 0
                    // included, is formatted as a month and year.
                    label = DateFormatter.getMonthAndYearString(addedDate)
                }
                SortField.WATCHED_DATE -> {
                    val watchedDate = cursor.getLong(cursor.getColumnIndex("watched_date"))
                    label = describeWatchedDate(watchedDate)
                }
                SortField.GENRES -> {
                    // For this and the other free-text columns below, an empty string or the
                    // literal "zzzzzzzzzz" is shown as notSpecified, and any other value is shown
                    // as stored.
                    val genres = cursor.getString(cursor.getColumnIndex("localized_genre"))
                    label =
                        if (genres.isEmpty() || "zzzzzzzzzz" == genres) LocalizedStrings.notSpecified else genres
                }
                SortField.CATEGORY -> {
                    val category = cursor.getString(cursor.getColumnIndex("category"))
                    label =
                        if (category.isEmpty() || "zzzzzzzzzz" == category) LocalizedStrings.notSpecified else category
                }
                SortField.DIRECTOR -> {
                    val director = cursor.getString(cursor.getColumnIndex("director"))
                    label =
                        if (director.isEmpty() || "zzzzzzzzzz" == director) LocalizedStrings.notSpecified else director
                }
                SortField.DISC_TYPE -> {
                    // If the cursor has no disc_item_type_id column, the row counts as
                    // UNDEFINED.rank and so falls into whatever case that rank matches.
                    var discType = cursor.getColumnIndex("disc_item_type_id").let {
                        if (it >= 0) cursor.getInt(it) else MediaFormat.UNDEFINED.rank
                    }
                    // Only ids 1 to 5, 10 and 11 have labels; every other id, including a missing
                    // one, reads as unknownTitle.
                    label = when (discType) {
                        1 -> LocalizedStrings.type4kUltraHd
                        2 -> LocalizedStrings.typeBluRay
                        3 -> LocalizedStrings.typeHdDvd
                        4 -> LocalizedStrings.typeDvd
                        5 -> LocalizedStrings.typeLaserDisc
                        10 -> LocalizedStrings.tvSerieLabel
                        11 -> LocalizedStrings.movieTitleLabel
                        else -> LocalizedStrings.unknownTitle
                    }
                }
                SortField.GROUPS -> {
                    // A missing column or a null value both give an empty label; empty groups are
                    // not replaced with notSpecified here.
                    label = cursor.getColumnIndex("localized_group").let {
                        if (it >= 0) cursor.getString(it) else ""
                    } ?: ""
                }
                SortField.COUNTRY -> {
                    val country = cursor.getString(cursor.getColumnIndex("localized_country"))
                    label =
                        if (country.isEmpty() || "zzzzzzzzzz" == country) LocalizedStrings.notSpecified else country
                }
                SortField.MEDIA_TYPES -> {
                    val mediaTypes =
                        cursor.getString(cursor.getColumnIndex("localized_media_type"))
                    label =
                        if (mediaTypes.isEmpty() || "zzzzzzzzzz" == mediaTypes) LocalizedStrings.notSpecified else mediaTypes
                }
                SortField.STUDIOS -> {
                    val studio = cursor.getString(cursor.getColumnIndex("studio"))
                    label =
                        if (studio.isEmpty() || "zzzzzzzzzz" == studio) LocalizedStrings.notSpecified else studio
                }
                SortField.COMPLETENESS -> {
                    // Completeness is read as a string for the label, while isSectionBoundary
                    // reads the same column with getInt.
                    val completenessVarchar = cursor.getString(cursor.getColumnIndex("completeness"))
                    label =
                        if (completenessVarchar.isEmpty() || "zzzzzzzzzz" == completenessVarchar) LocalizedStrings.notSpecified else completenessVarchar
                }
                else -> {
                }
            }
            // Sort fields without a branch fall through the empty else and return "".
            return label
        }

        /**
         * Returns true when the current row starts a new section relative to the row before it,
         * and true for the first row. For each handled field it reads the current row, moves to
         * position - 1, reads the previous row and moves back. The cursor must already be on a
         * valid row, and fields without a branch return false.
         */
        fun isSectionBoundary(cursor: Cursor, sortType: SortField): Boolean {
            if (cursor.position == 0)
                return true

            var separator : Boolean = false

            when (sortType) {
                SortField.TITLE -> {
                    val currentTitle = cursor.getString(cursor.getColumnIndex("sort_order_title"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevTitle = cursor.getString(cursor.getColumnIndex("sort_order_title"))
                    val currentTitleDeacc = DateFormatter.deaccent(currentTitle)
                    val prevTitleDeacc = DateFormatter.deaccent(prevTitle)

                    // An empty title compares as a space, which is not a letter, so it groups with
                    // titles that start with a digit or a symbol.
                    val currentChar = if (TextUtils.isEmpty(currentTitleDeacc)) ' ' else currentTitleDeacc[0].uppercaseChar()
                    val prevChar = if (TextUtils.isEmpty(prevTitleDeacc)) ' ' else prevTitleDeacc[0].uppercaseChar()

                    // A change is only a boundary when at least one of the two first characters is
                    // a letter. A previous "300" and a current "1984" give '3' and '1', neither a
                    // letter, so there is no boundary, matching the single "#" label for both. A
                    // previous "alpha" and a current "Beta" give 'A' and 'B', so there is a
                    // boundary.
                    if (currentChar != prevChar &&
                        ((prevChar.isLetter() && !currentChar.isLetter()) ||
                                (!prevChar.isLetter() && currentChar.isLetter()) ||
                                (prevChar.isLetter() && currentChar.isLetter())))
                        separator = true

                    cursor.moveToPosition(currentPosition)
                }
                SortField.COLLECTION_NUM -> {
                    val currentColNum = cursor.getString(cursor.getColumnIndex("_collection_num"))
                    var currentNum = -1
                    // As in the label code, an unparsable or null value leaves -1, and the same
                    // happens for the previous row below.
                    try {
                        currentNum = currentColNum.toInt()
                    } catch (e: Exception) {
                    }
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevColNum = cursor.getString(cursor.getColumnIndex("_collection_num"))
                    var prevNum = -1
                    try {
                        prevNum = prevColNum.toInt()
                    } catch (e: Exception) {
                    }
                    // Compares ten-number bands, but Kotlin integer division truncates toward
                    // zero, so -1, 0 and 5 all land in band 0. The second test splits them
                    // whenever the numbers differ and either is 0 or below. For example, a
                    // previous -1 and a current 5 start a section, while 23 after 27 does not.
                    if ((currentNum / 10) * 10 != (prevNum / 10) * 10 || (currentNum != prevNum && (currentNum <= 0 || prevNum <= 0)))
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.RATING -> {
                    // Uses the same rounding and halving as the label, with everything at or below
                    // zero clamped to 0.0 so all unrated rows group together. The values are
                    // multiples of 0.5, so the exact equality test is reliable.
                    var currentRating = (Math.round(cursor.getDouble(cursor.getColumnIndex("rating"))) / 2f).toDouble()
                    if (currentRating <= 0.0)
                        currentRating = 0.0

                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)

                    var prevRating = (Math.round(cursor.getDouble(cursor.getColumnIndex("rating"))) / 2f).toDouble()
                    if (prevRating <= 0.0)
                        prevRating = 0.0

                    separator = !(currentRating == prevRating)

                    cursor.moveToPosition(currentPosition)
                }
                SortField.PRODUCTION_YEAR -> {
                    var currentYear = cursor.getString(cursor.getColumnIndex("production_year"))
                    // Null, "1900" and "0" all collapse to "0" so they share a section; "10000",
                    // which the label also shows as notAssigned, is compared as its own value.
                    if (currentYear == null || currentYear == "1900" || currentYear == "0")
                        currentYear = "0"

                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)

                    var prevYear = cursor.getString(cursor.getColumnIndex("production_year"))
                    if (prevYear == null || prevYear == "1900" || prevYear == "0")
                        prevYear = "0"

                    separator = !(currentYear == prevYear)

                    cursor.moveToPosition(currentPosition)
                }
                SortField.RUNNING_TIME -> {
                    val currentRunningTime = cursor.getInt(cursor.getColumnIndex("running_time"))
                    val currentPosition = cursor.position

                    // Compares ten-minute bands as the label does: 121 after 128 shares the 120
                    // band with no boundary, while 130 after 129 crosses into a new band.
                    run {
                        cursor.moveToPosition(currentPosition - 1)
                        val prevRunningTime = cursor.getInt(cursor.getColumnIndex("running_time"))
                        if (currentRunningTime / 10 * 10 != prevRunningTime / 10 * 10)
                            separator = true
                        cursor.moveToPosition(currentPosition)
                    }
                }
                SortField.PARENTAL_RATING -> {
                    val currentRating = cursor.getInt(cursor.getColumnIndex("parental_rating"))
                    val currentCountry = cursor.getString(cursor.getColumnIndex("country_name"))
                    val currentPosition = cursor.position
                    val currentIsSerie = cursor.getInt(cursor.getColumnIndex("is_serie")) == 1

                    cursor.moveToPosition(currentPosition - 1)
                    val prevRating = cursor.getInt(cursor.getColumnIndex("parental_rating"))
                    val prevCountry = cursor.getString(cursor.getColumnIndex("country_name"))
                    val prevIsSerie = cursor.getInt(cursor.getColumnIndex("is_serie")) == 1
                    // Any change of rating starts a section. With the same positive rating, a
                    // change of country (only when both are non-null) or of the series flag also
                    // starts one, matching the country and table used in the label. Ratings of 0
                    // or below ignore both.
                    if (currentRating != prevRating)
                        separator = true
                    else if (currentCountry != null && prevCountry != null && currentCountry != prevCountry && currentRating > 0)
                        separator = true
                    else if (currentIsSerie != prevIsSerie && currentRating > 0)
                        separator = true

                    cursor.moveToPosition(currentPosition)
                }
                SortField.RELEASE_DATE -> {
                    // Compares calendar month and year, so two dates in the same month share a
                    // section whatever the day. The no-date values get ordinary keys here.
                    val currentReleaseDate =
                        formatMonthYear(cursor.getLong(cursor.getColumnIndex("release_date")))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevReleaseDate =
                        formatMonthYear(cursor.getLong(cursor.getColumnIndex("release_date")))
                    separator = !(currentReleaseDate == prevReleaseDate)
                    cursor.moveToPosition(currentPosition)
                }
                SortField.ADDED_DATE -> {
                    val currentAddedDate =
                        formatMonthYear(cursor.getLong(cursor.getColumnIndex("_added_date")))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevAddedDate =
                        formatMonthYear(cursor.getLong(cursor.getColumnIndex("_added_date")))
                    separator = !(currentAddedDate == prevAddedDate)
                    cursor.moveToPosition(currentPosition)
                }
                SortField.WATCHED_DATE -> {
                    // Compares the locale-free bucket codes, so, for example, two watches 3 and 6
                    // days ago both give "PW" and stay together.
                    val currentWatchedDate =
                        toIsoDuration(cursor.getLong(cursor.getColumnIndex("watched_date")))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevWatchedDate =
                        toIsoDuration(cursor.getLong(cursor.getColumnIndex("watched_date")))
                    separator = !(currentWatchedDate == prevWatchedDate)
                    cursor.moveToPosition(currentPosition)
                }
                SortField.GENRES -> {
                    val currentGenre = cursor.getString(cursor.getColumnIndex("localized_genre"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevGenre = cursor.getString(cursor.getColumnIndex("localized_genre"))
                    // A boundary happens when the current value is non-null and differs from the
                    // previous one, or is null after a non-null one; two nulls in a row stay
                    // together. The same rule is repeated for each text column below.
                    if ((currentGenre != null && currentGenre != prevGenre) || (currentGenre == null && prevGenre != null))
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.CATEGORY -> {
                    val currentCategory = cursor.getString(cursor.getColumnIndex("category"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevCategory = cursor.getString(cursor.getColumnIndex("category"))
                    if ((currentCategory != null && currentCategory != prevCategory) || (currentCategory == null && prevCategory != null))
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.DIRECTOR -> {
                    val currentDirector = cursor.getString(cursor.getColumnIndex("director"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevDirector = cursor.getString(cursor.getColumnIndex("director"))
                    if ((currentDirector != null && currentDirector != prevDirector) || (currentDirector == null && prevDirector != null))
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.DISC_TYPE -> {
                    // With no disc_item_type_id column, both rows read UNDEFINED.rank and never
                    // differ, so no boundary is found.
                    var currentDiscType = cursor.getColumnIndex("disc_item_type_id").let {
                        if (it >= 0) cursor.getInt(it) else MediaFormat.UNDEFINED.rank
                    }
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevDiscType =  cursor.getColumnIndex("disc_item_type_id").let {
                        if (it >= 0) cursor.getInt(it) else MediaFormat.UNDEFINED.rank
                    }
                    if (currentDiscType != prevDiscType)
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.GROUPS -> {
                    val currentGroup = cursor.getString(cursor.getColumnIndex("localized_group"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevGroup = cursor.getString(cursor.getColumnIndex("localized_group"))
                    if ((currentGroup != null && currentGroup != prevGroup) || (currentGroup == null && prevGroup != null))
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.COUNTRY -> {
                    val currentCountry =
                        cursor.getString(cursor.getColumnIndex("localized_country"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevCountry = cursor.getString(cursor.getColumnIndex("localized_country"))
                    if ((currentCountry != null && currentCountry != prevCountry) || (currentCountry == null && prevCountry != null))
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.MEDIA_TYPES -> {
                    val currentMediaType =
                        cursor.getString(cursor.getColumnIndex("localized_media_type"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevMediaType =
                        cursor.getString(cursor.getColumnIndex("localized_media_type"))
                    if ((currentMediaType != null && currentMediaType != prevMediaType) || (currentMediaType == null && prevMediaType != null))
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.STUDIOS -> {
                    val currentStudio = cursor.getString(cursor.getColumnIndex("studio"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevStudio = cursor.getString(cursor.getColumnIndex("studio"))
                    if ((currentStudio != null && currentStudio != prevStudio) || (currentStudio == null && prevStudio != null))
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                SortField.COMPLETENESS -> {
                    // Compared as an integer, unlike the string read in getSectionLabel.
                    val currentCompleteness =
                        cursor.getInt(cursor.getColumnIndex("completeness"))
                    val currentPosition = cursor.position
                    cursor.moveToPosition(currentPosition - 1)
                    val prevCompleteness =
                        cursor.getInt(cursor.getColumnIndex("completeness"))
                    if (currentCompleteness != prevCompleteness)
                        separator = true
                    cursor.moveToPosition(currentPosition)
                }
                else -> {
                }
            }

            // Stays false for sort fields without a branch, so such sorts only ever get the
            // section started at position 0.
            return separator
        }
    }

    /**
     * The sizes are capacity hints only: the lists start empty and do not follow later changes in
     * the cursor's row count.
     */
    init {
        titles = ArrayList(cursor.count)
        items = ArrayList(cursor.count)
        filteredItems = ArrayList(cursor.count)
        sections = ArrayList(cursor.count)
    }
}

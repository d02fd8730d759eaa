package app.model

import android.database.Cursor
import app.core.MediaUtils

// Each mapper copies one column of a cursor row into the matching field of a collection item.
enum class ItemColumn(val columnName: String) {
    /**
     * Each columnName must match the cursor's column name exactly. Every mapper looks it up with
     * getColumnIndex, gets -1 when the query did not select that column, and then leaves the item
     * unchanged.
     */
    COVER_TYPE("coverType"),
    IS_COVERS_PERSONALIZED("coversPersonalized"),
    IS_PERSONAL("personal"),
    EXCLUDE_FROM_MOBILE_SOFTWARE("excludeFromMobileSoftware"),
    EXCLUDE_FROM_ONLINE_COLLECTION("excludeFromOnlineCollection"),
    PERSONAL_SORT_TITLE("personalSortTitle"),
    PRODUCTION_CODE("productionCode"),
    ABSOLUTE_NUMBER("absoluteNumber"),
    REVENUE("revenue"),
    BUDGET("budget"),
    LANGUAGE_DATA_CHANGED("languageDataChanged"),
    LANGUAGE_ENGLISH_DATA_CHANGED("languageEnglishDataChanged"),
    LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED("lastEpisodeLanguageEnglishDataChanged"),
    MEDIA_TYPE("mediaType"),
    COUNTRY_PARENTAL_RATING("countryParentalRating"),
    PERSONAL_TITLE("personalTitle"),
    /**
     * "rowid" is SQLite's implicit row key, so it is present only when the query selects it
     * explicitly.
     */
    ROWID("rowid"),
    IMDB("imdb");

    /**
     * Every mapper is a stateless singleton typed as a function, so it can be passed wherever a
     * (BaseCollectionItem, Cursor) -> Unit is expected.
     */
    object ImdbIdMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(IMDB.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        // SQL NULL is stored as an empty string, so after mapping a movie, series
                        // or episode always has an "IMDB" key in remotes.
                        if (cursor.isNull(index)) {
                            (item as Movie).remotes.put("IMDB", "")
                        } else {
                            (item as Movie).remotes.put("IMDB", cursor.getString(index))
                        }
                    }
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeries).remotes.put("IMDB", "")
                        } else {
                            (item as TvSeries).remotes.put("IMDB", cursor.getString(index))
                        }
                    }
                    MediaType2.TV_SERIES_EPISODE -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeriesEpisode).remotes.put("IMDB", "")
                        } else {
                            (item as TvSeriesEpisode).remotes.put("IMDB", cursor.getString(index))
                        }
                    }
                    // A disc takes getString as is, with no NULL-to-empty step, unlike the three
                    // types above.
                    MediaType2.DISC -> {
                        (item as Disc).imdbId = cursor.getString(index)
                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }
            }
        }
    }
    object LastEpisodeLanguageChangedMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    // NULL and values rejected by MediaUtils.isValidTimestamp both become null.
                    // The setter is always called, so an earlier value on the series is
                    // overwritten.
                    MediaType2.TV_SERIES -> {
                        var lastEnglishChanged: Long? = null
                        if (!cursor.isNull(index)) {
                            val temp = cursor.getLong(index)
                            lastEnglishChanged = if (MediaUtils.isValidTimestamp(temp)) temp else null
                        }
                        (item as TvSeries).setLastEpisodeLanguageEnglishDataChanged(lastEnglishChanged)
                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    MediaType2.DISC -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    object ExcludeFromOnlineCollectionMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(EXCLUDE_FROM_ONLINE_COLLECTION.columnName)
            if (index != -1) {
                // Only a stored 1 reads as true. A stored 0 or 2 both give false.
                item.people.setExcludeFromOnlineCollection(cursor.getInt(index) == 1)
            }
        }
    }
    object CountryParentalRatingMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(COUNTRY_PARENTAL_RATING.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        (item as Movie).parentalRating.setRatingValue(cursor.getInt(index))
                    }
                    MediaType2.TV_SERIES -> {
                        (item as TvSeries).parentalRating.setRatingValue(cursor.getInt(index))
                    }
                    else -> {

                    }
                }

            }
        }
    }
    object CoverTypeMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(COVER_TYPE.columnName)
            if (index != -1) {
                when (item.itemType) {
                    // Cover type is read only for discs, and other types ignore the column without
                    // throwing.
                    MediaType2.DISC -> {
                        (item as Disc).coverInfo.setCoverType(cursor.getString(index))
                    }
                    else -> {

                    }
                }

            }
        }
    }
    object CoversPersonalizedMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_COVERS_PERSONALIZED.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.DISC -> {
                        (item as Disc).coverInfo.setPersonalized(cursor.getInt(index) == 1)
                    }
                    else -> {

                    }
                }

            }
        }
    }
    object BudgetMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.BUDGET.columnName)
            if (index != -1) {
                when (item.itemType) {
                    // Budget is read as a Long and only for movies.
                    MediaType2.MOVIE -> {
                        (item as Movie).budget = cursor.getLong(index)
                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    object ProductionCodeMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PRODUCTION_CODE.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    // Only episodes carry a production code. The other listed types are no-ops.
                    MediaType2.TV_SERIES_EPISODE -> {
                        (item as TvSeriesEpisode).productionCode = cursor.getString(index)
                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    object PersonalSortTitleMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PERSONAL_SORT_TITLE.columnName)
            if (index != -1) {
                // Applies to every item type through item.people, with no type switch and no NULL
                // handling of its own.
                item.people.setPersonalSortTitle(cursor.getString(index))
            }
        }
    }
    object LanguageDataChangedMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(LANGUAGE_DATA_CHANGED.columnName)
            if (index != -1) {
                // This variable is shared by all branches and holds the raw value only long enough
                // for the validity check.
                var languageDataChanged: Long? = null
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        // NULL becomes null without calling isValidTimestamp. A non-null value
                        // that fails the check also becomes null, so both cases look the same
                        // afterwards.
                        if (cursor.isNull(index)) {
                            (item as Movie).languageDataChanged = null
                        } else {
                            languageDataChanged = cursor.getLong(index)
                            (item as Movie).languageDataChanged = if (MediaUtils.isValidTimestamp(languageDataChanged)) languageDataChanged else null
                        }
                    }
                    MediaType2.TV_SERIES_EPISODE -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeriesEpisode).languageDataChanged = null
                        } else {
                            languageDataChanged = cursor.getLong(index)
                            (item as TvSeriesEpisode).languageDataChanged = if (MediaUtils.isValidTimestamp(languageDataChanged)) languageDataChanged else null
                        }
                    }
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeries).languageDataChanged = null
                        } else {
                            languageDataChanged = cursor.getLong(index)
                            (item as TvSeries).languageDataChanged =
                                    if (MediaUtils.isValidTimestamp(languageDataChanged)) languageDataChanged else null
                        }
                    }
                    MediaType2.DISC -> {

                    }
                    else -> {

                    }
                }
            }
        }
    }
    object MediaTypeMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(MEDIA_TYPE.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    // Only discs take a media type string from this column.
                    MediaType2.DISC -> {
                        (item as Disc).mediaType = cursor.getString(index)
                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    object PersonalFlagMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_PERSONAL.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    // The "personal" column sets Disc.owned. A stored 1 means owned, and any other
                    // value means not owned.
                    MediaType2.DISC -> {
                        (item as Disc).owned = cursor.getInt(index) == 1
                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> {

                    }
                }
            }
        }
    }
    object RevenueMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.REVENUE.columnName)
            if (index != -1) {
                when (item.itemType) {
                    // Revenue is read as a Long and only for movies. The other listed types are
                    // no-ops, and unlisted types throw.
                    MediaType2.MOVIE -> {
                        (item as Movie).revenue = cursor.getLong(index)
                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }
            }
        }
    }
    object AbsoluteNumberMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ABSOLUTE_NUMBER.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    // Only episodes take an absolute number, read with getInt.
                    MediaType2.TV_SERIES_EPISODE -> {
                        (item as TvSeriesEpisode).absoluteNumber = cursor.getInt(index)
                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    object PersonalTitleMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PERSONAL_TITLE.columnName)
            if (index != -1) {
                // Like the personal sort title, this goes to item.people for every item type.
                item.people.setPersonalTitle(cursor.getString(index))
            }
        }
    }
    object LanguageEnglishDataChangedMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED.columnName)
            if (index != -1) {
                var languageEnglishDataChanged: Long? = null
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        // Same rules as LanguageDataChangedMapper: NULL and invalid timestamps
                        // both end up as null on the item.
                        if (cursor.isNull(index)) {
                            (item as Movie).languageEnglishDataChanged = null
                        } else {
                            languageEnglishDataChanged = cursor.getLong(index)
                            (item as Movie).languageEnglishDataChanged = if (MediaUtils.isValidTimestamp(languageEnglishDataChanged)) languageEnglishDataChanged else null
                        }
                    }
                    MediaType2.TV_SERIES_EPISODE -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeriesEpisode).languageEnglishDataChanged = null
                        } else {
                            languageEnglishDataChanged = cursor.getLong(index)
                            (item as TvSeriesEpisode).languageEnglishDataChanged = if (MediaUtils.isValidTimestamp(languageEnglishDataChanged)) languageEnglishDataChanged else null
                        }
                    }
                    // Discs have no English language timestamp, and this branch only keeps them
                    // out of the else branch.
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeries).languageEnglishDataChanged = null
                        } else {
                            languageEnglishDataChanged = cursor.getLong(index)
                            (item as TvSeries).languageEnglishDataChanged =
                                if (MediaUtils.isValidTimestamp(languageEnglishDataChanged)) languageEnglishDataChanged else null
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }
    object RowIdMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.ROWID.columnName)
            if (index != -1) {
                // SQLite rowids are 64-bit, but this reads one with getInt. The position is
                // correct only while the rowid fits in Int range.
                item.setPosition(cursor.getInt(index))
            }
        }
    }
    object ExcludeFromMobileSoftwareMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.EXCLUDE_FROM_MOBILE_SOFTWARE.columnName)
            if (index != -1) {
                // Only a stored 1 reads as excluded, and every other value gives false.
                item.people.setExcludeFromMobileSoftware(cursor.getInt(index) == 1)
            }
        }
    }
}

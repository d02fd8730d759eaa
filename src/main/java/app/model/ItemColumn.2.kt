package app.model

import android.database.Cursor
import app.model.ItemType.DISC
import app.model.ItemType.MOVIE
import app.model.ItemType.TV_SERIES
import app.model.ItemType.TV_SERIES_EPISODE
import app.core.MediaUtils

/**
 * Each columnName must match the cursor's column label exactly. On a mismatch getColumnIndex
 * returns -1 and the binder leaves the item untouched, so renaming a column silently stops its
 * value from loading, with no error.
 */
enum class ItemColumn(val columnName: String) {
    STATUS("status"),
    TITLE("title"),

    ORIGINAL_TITLE("original_title"),

    IS_IN_COLLECTION("is_in_collection"),
    DOWNLOADED("downloaded"),

    WATCHED_COUNT("watched_count"),

    PERSONAL_ONLINE("personal_online"),
    PERSONAL_COMPUTER("personal_computer"),

    RATING("rating"),

    IS_DATA_LOADED("is_data_loaded"),

    PERSONAL_DISC_CONNECTED("personal_disc_connected"),

    IS_NO_EXTRA("is_no_extra"),

    DVD_CHAPTER("dvd_chapter"),

    ADULT("adult"),

    LOCATION("location"),
    LOCATION_TYPES("location_types"),

    LOCAL_TRAILER("local_trailer"),

    LENT_TO("lent_to"),
    LENT_DUE("lent_due"),

    PURCHASE_DATE("purchase_date"),

    ORIGINAL_FIRST_AIRED("original_first_aired"),

    PERSONAL_PATH("personal_path"),
    PERSONAL_PATH_TYPE("personal_path_type"),

    POSTER_HASH("poster_hash"),
    MAX_COVER_HEIGHT_BACK("max_cover_height_back"),
    MAX_COVER_WIDTH_BACK("max_cover_width_back"),

    TAGLINE("tagline");


    // Each binder copies one cursor column into the item; a column missing from the cursor is skipped.
    object AdultBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(ADULT.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE -> {
                        // The cast relies on itemType agreeing with the runtime class. An item
                        // tagged MOVIE that is not a Movie throws ClassCastException here.
                        val movie = item as Movie
                        // The flag is stored as an integer and only exactly 1 reads as true, so 0,
                        // 2 or -1 all give false.
                        movie.adult = cursor.getInt(colIndex) == 1
                    }

                    // Series, episodes and discs have no adult flag, so the column is skipped for
                    // them.
                    TV_SERIES, TV_SERIES_EPISODE, DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object IsDataLoadedBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(IS_DATA_LOADED.columnName)
            if (colIndex != -1) {

                return when (item.itemType) {
                    TV_SERIES_EPISODE -> {
                        val episode = item as TvSeriesEpisode
                        // Same integer flag rule: only 1 marks the episode as loaded. Other item
                        // types ignore the column.
                        episode.isDataLoaded = 1 == cursor.getInt(colIndex)
                    }

                    TV_SERIES, DISC, MOVIE -> Unit
                    else -> Unit
                }
            }
        }
    }

    object DvdChapterBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(DVD_CHAPTER.columnName)
            if (colIndex != -1) {

                return when (item.itemType) {
                    TV_SERIES_EPISODE -> {
                        val episode = item as TvSeriesEpisode
                        // Only episodes take a chapter number. Series, movies and discs ignore the
                        // column.
                        episode.dvdChapter = cursor.getInt(colIndex)
                    }

                    TV_SERIES, MOVIE, DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object TaglineBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(TAGLINE.columnName)
            if (colIndex != -1) {

                return when (item.itemType) {
                    MOVIE -> {
                        val movie = item as Movie
                        // Only movies take a tagline, stored in tagline2. Every other type ignores
                        // the column.
                        movie.tagline2 = cursor.getString(colIndex)
                    }

                    else -> Unit
                }
            }
        }
    }

    object LocalTrailerBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(LOCAL_TRAILER.columnName)
            // Applied to every item type, unlike the type-switched binders.
            if (colIndex != -1) item.people.setLocalTrailer(cursor.getString(colIndex))
        }
    }

    object LocationBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(LOCATION.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    // Only movies and discs take a location. Other types keep whatever location
                    // they already had.
                    MOVIE, DISC -> {
                        // No NULL check here, unlike the lending columns, so the raw getString
                        // result is stored.
                        item.people.location = cursor.getString(colIndex)
                    }
                    else -> {
                        Unit
                    }
                }
            }
        }
    }

    object LentToBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(LENT_TO.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> {
                        // A NULL column explicitly clears lentTo, so a returned loan overwrites
                        // any borrower the item already held.
                        if (cursor.isNull(colIndex)) {
                            item.people.lending.lentTo = null
                        } else {
                            item.people.lending.lentTo = cursor.getString(colIndex)
                        }
                    }

                    else -> {
                        Unit
                    }
                }
            }
        }
    }

    object IsNoExtraBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(IS_NO_EXTRA.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    DISC -> {
                        (item as Disc).setNoExtra(cursor.getInt(colIndex) == 1)
                    }
                    else -> Unit
                }
            }
        }
    }

    object PersonalPathTypeBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PERSONAL_PATH_TYPE.columnName)
            if (colIndex != -1) {
                // Passes the raw string for every item type. No parsing or validation happens at
                // this point.
                return item.people.setPersonalPathType(cursor.getString(colIndex))
            }
        }
    }

    object LentDueBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(LENT_DUE.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> {
                        // NULL clears the due date in the same way lentTo is cleared.
                        if (cursor.isNull(colIndex)) {
                            item.people.lending.lentDue = null
                        } else {
                            // A stored value that fails MediaUtils.isValidTimestamp becomes null.
                            // Afterwards an invalid timestamp and a NULL column look the same to
                            // anything reading lentDue.
                            val timestamp = cursor.getLong(colIndex)
                            item.people.lending.lentDue =
                                if (MediaUtils.isValidTimestamp(timestamp))
                                    timestamp
                                else
                                    null
                        }
                    }
                    else -> {
                        Unit
                    }
                }
            }
        }
    }

    object PurchaseDateBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PURCHASE_DATE.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> {
                        if (cursor.isNull(colIndex)) {
                            item.people.setPurchaseDate(null)
                        } else {
                            // Same rule as lentDue: a NULL column and a value failing
                            // isValidTimestamp both end as a null purchase date.
                            val timestamp = cursor.getLong(colIndex)
                            item.people.setPurchaseDate(
                                if (MediaUtils.isValidTimestamp(timestamp))
                                    timestamp
                                else
                                    null
                            )
                        }
                    }

                    else -> {
                        Unit
                    }
                }
            }
        }
    }

    object OriginalFirstAiredBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(ORIGINAL_FIRST_AIRED.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> Unit
                    TV_SERIES -> {
                        val series = item as TvSeries
                        // Series and episodes share the same NULL and invalid-timestamp handling,
                        // each through its own setter. Movies and discs ignore the column.
                        series.setOriginalFirstAired(
                            if (cursor.isNull(colIndex)) {
                                null
                            } else {
                                val timestamp = cursor.getLong(colIndex)
                                if (MediaUtils.isValidTimestamp(timestamp)) timestamp else null
                            }
                        )
                    }

                    TV_SERIES_EPISODE -> {
                        val episode = item as TvSeriesEpisode
                        episode.setOriginalFirstAired(
                            if (cursor.isNull(colIndex)) {
                                null
                            } else {
                                val timestamp = cursor.getLong(colIndex)
                                if (MediaUtils.isValidTimestamp(timestamp)) timestamp else null
                            }
                        )
                    }

                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object PersonalOnlineBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PERSONAL_ONLINE.columnName)
            return if (colIndex != -1) {
                // Only 1 passes true to setWatched. Any other stored integer passes false.
                item.setWatched(cursor.getInt(colIndex) == 1)
            } else {
                Unit
            }
        }
    }

    object IsInCollectionBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(IS_IN_COLLECTION.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    TV_SERIES_EPISODE -> {
                        val episode = item as TvSeriesEpisode
                        // Only episodes take collection membership from this column, with 1
                        // meaning true. Series, movies and discs ignore it.
                        episode.setInCollection(1 == cursor.getInt(colIndex))
                    }

                    TV_SERIES, MOVIE, DISC -> {
                    }

                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object PersonalPathBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PERSONAL_PATH.columnName)
            // Like the local trailer, this is applied to every item type without a NULL check.
            if (colIndex != -1) item.people.setPersonalPath(cursor.getString(colIndex))
        }
    }

    object OriginalTitleBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {

            val colIndex = cursor.getColumnIndex(ORIGINAL_TITLE.columnName)
            if (colIndex != -1) return when (item.itemType) {
                // Only movies take an original title. Discs, series and episodes ignore the
                // column.
                MOVIE -> (item as Movie).setOriginalTitle(cursor.getString(colIndex))
                DISC, TV_SERIES, TV_SERIES_EPISODE -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }

    object PosterHashBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(POSTER_HASH.columnName)
            if (colIndex != -1) return when (item.itemType) {
                TV_SERIES -> {
                    val series = item as TvSeries
                    series.setPosterHash(
                        if (cursor.isNull(colIndex)) null else cursor.getString(
                            colIndex
                        )
                    )
                }

                MOVIE -> {
                    val movie = item as Movie
                    movie.setPosterHash(
                        if (cursor.isNull(colIndex)) null else cursor.getString(
                            colIndex
                        )
                    )
                }

                // Discs and episodes carry no poster hash from this column.
                DISC,
                TV_SERIES_EPISODE -> Unit

                else -> {
                    TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object MaxCoverHeightBackBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(MAX_COVER_HEIGHT_BACK.columnName)
            if (colIndex != -1) return when (item.itemType) {
                // Only discs have coverInfo. For other types the back-cover height is ignored.
                DISC -> {
                    (item as Disc).coverInfo.maxCoverHeightBack = cursor.getInt(colIndex)
                }

                else -> Unit
            }
        }
    }

    object MaxCoverWidthBackBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(MAX_COVER_WIDTH_BACK.columnName)
            if (colIndex != -1) return when (item.itemType) {
                // Same disc-only rule as the back-cover height.
                DISC -> {
                    (item as Disc).coverInfo.maxCoverWidthBack = cursor.getInt(colIndex)
                }

                else -> Unit
            }
        }
    }

    object RatingBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(RATING.columnName)
            // Read as a double for every item type, so a fractional stored rating such as 7.5 is
            // kept rather than truncated.
            if (colIndex != -1) item.setRating(cursor.getDouble(colIndex))
        }
    }

    object PersonalDiscConnectedBinder : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PERSONAL_DISC_CONNECTED.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    // Movies and series use the same 1-means-true rule through their people
                    // object. Episodes and discs ignore the column.
                    MOVIE -> (item as Movie).people.setPersonalDiscConnected(cursor.getInt(colIndex) == 1)
                    TV_SERIES -> (item as TvSeries).people.setPersonalDiscConnected(
                        cursor.getInt(
                            colIndex
                        ) == 1
                    )

                    TV_SERIES_EPISODE, DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }
}

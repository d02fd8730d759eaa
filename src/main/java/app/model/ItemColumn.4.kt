package app.model

import android.database.Cursor
import app.core.MediaUtils

/**
 * @property type identifies the data type in the table
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
enum class ItemColumn(
    override val columnName: String, tableName: String?, val type: String, val isNullable: Boolean = true
) : DbColumn {
    /**
     * PERSON_ID, TITLE, TYPE, FILE_SIZE and IS_SYSTEM pass isNullable = false. Every other entry
     * keeps the default of true.
     */
    PERSON_ID(DbColumn.PERSON_ID, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE, false),
    NUMBER(DbColumn.NUMBER, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    TITLE(DbColumn.TITLE, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE, false),
    TYPE(DbColumn.TYPE, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE, false),
    FILE_SIZE(DbColumn.FILE_SIZE, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE, false),
    PATH(DbColumn.PATH, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE),
    IS_SYSTEM(DbColumn.IS_SYSTEM, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE, false),
    IS_WATCHED(DbColumn.IS_WATCHED, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    WHEN_ADDED_TO_COLLECTION(DbColumn.WHEN_ADDED_TO_COLLECTION, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE),
    SETTINGS_COUNTRY(DbColumn.SETTINGS_COUNTRY, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE),
    SETTINGS_LANGUAGE(DbColumn.SETTINGS_LANGUAGE, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE),
    LAST_EPISODE_ADDED(DbColumn.LAST_EPISODE_ADDED, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    LAST_EPISODE_PERSONAL_DATA_CHANGED(
        DbColumn.LAST_EPISODE_PERSONAL_DATA_CHANGED, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE
    ),
    LAST_EPISODE_DATA_CHANGED(DbColumn.LAST_EPISODE_DATA_CHANGED, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    COVERS_CHANGED(DbColumn.COVERS_CHANGED, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    COLLECTION_NUMBER(DbColumn.COLLECTION_NUMBER, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    TAGS(DbColumn.TAGS, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE),
    GROUP(DbColumn.GROUP, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE),
    COVERS_LOCKED(DbColumn.COVERS_LOCKED, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    DATA_LOCKED(DbColumn.DATA_LOCKED, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    IS_WORK_AS_TV_SERIES(DbColumn.IS_WORK_AS_TV_SERIES, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    IS_BOX_SET_PARENT_IN_COLLECTION(
        DbColumn.IS_BOX_SET_PARENT_IN_COLLECTION, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE
    ),
    IS_PERSONS_COMPLETE(DbColumn.IS_PERSONS_COMPLETE, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    COMPLETENESS(DbColumn.COMPLETENESS, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    EDITION(DbColumn.EDITION, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE),
    IS_NO_IMDB_ID(DbColumn.IS_NO_IMDB_ID, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    IS_SLIP_COVER(DbColumn.IS_SLIP_COVER, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    DESCRIPTION(DbColumn.DESCRIPTION, DISCS_TABLE_NAME, DbColumn.TEXT_TYPE),

    CHECKED(DbColumn.CHECKED, DISCS_TABLE_NAME, DbColumn.INTEGER_TYPE),

    /**
     * This is the only entry bound to the trailers table. All the others live in the discs table.
     */
    TRAILER_STATUS(DbColumn.TRAILER_STATUS, TRAILERS_TABLE_NAME, DbColumn.INTEGER_TYPE),
    ;

    /**
     * Each reader copies one column of the cursor's current row into an item. getColumnIndex
     * returns -1 when the query did not select that column, and the reader then leaves the item
     * untouched, so a reader can run against any projection.
     */
    object WorkAsTvSeriesReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(IS_WORK_AS_TV_SERIES.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    // Only a stored 1 reads as true; 0, 2 or any other value reads as false. The
                    // cast relies on itemType matching the item's class, and a mismatch throws
                    // ClassCastException.
                    MediaType2.DISC -> (item as Disc).isWorkAsTvSeries = cursor.getInt(columnIndex) == 1
                    else -> Unit
                }
            }
        }
    }

    object SettingsLanguageReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(SETTINGS_LANGUAGE.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.MOVIE -> (item as Movie).settingsLanguage =
                        Language.fromLanguageCodeString(cursor.getString(columnIndex))

                    MediaType2.TV_SERIES -> (item as TvSeries).settingsLanguage =
                        Language.fromLanguageCodeString(cursor.getString(columnIndex))

                    MediaType2.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsLanguage =
                        Language.fromLanguageCodeString(cursor.getString(columnIndex))

                    // A disc row's language value is read past and not stored.
                    MediaType2.DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object SettingsCountryReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(SETTINGS_COUNTRY.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.MOVIE -> (item as Movie).settingsCountry =
                        Country.fromInnerNameString(cursor.getString(columnIndex))

                    MediaType2.TV_SERIES -> (item as TvSeries).settingsCountry =
                        Country.fromInnerNameString(cursor.getString(columnIndex))

                    MediaType2.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsCountry =
                        Country.fromInnerNameString(cursor.getString(columnIndex))

                    // A disc row's country value is read past and not stored.
                    MediaType2.DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object EditionReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(EDITION.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> (item as Disc).edition = cursor.getString(columnIndex)
                    else -> Unit
                }
            }
        }
    }

    /**
     * This reader has no itemType check and applies to every item type. The checked, group,
     * description and completeness readers work the same way.
     */
    object TagsReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(TAGS.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.people.setTags(cursor.getString(columnIndex))
            }
        }
    }

    object CollectionNumberReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(COLLECTION_NUMBER.columnName).takeIf { it != -1 }?.let { columnIndex ->
                if (cursor.isNull(columnIndex)) {
                    item.people.setCollectionNumber(-1)
                } else {
                    item.people.setCollectionNumber(cursor.getInt(columnIndex))
                }
            }
        }
    }

    object CheckedReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            // The CHECKED column sets isFavorite for every item type. Only a stored 1 reads as
            // true.
            cursor.getColumnIndex(CHECKED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.isFavorite = cursor.getInt(columnIndex) == 1
            }
        }
    }

    object GroupReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(GROUP.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.people.setGroup(OwnershipStatus.fromStorageCode(cursor.getString(columnIndex)))
            }
        }
    }

    object DescriptionReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(DESCRIPTION.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.setDescription(cursor.getString(columnIndex))
            }
        }
    }

    object LastEpisodeAddedReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(LAST_EPISODE_ADDED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    // Only TV series keep this value. Every other type leaves the let without a
                    // change.
                    MediaType2.TV_SERIES -> {
                        // isNull is tested before getLong because getLong on NULL is
                        // implementation-defined. A non-null value that fails isValidTimestamp is
                        // stored as null, so the series ends up holding either null or a valid
                        // timestamp.
                        if (cursor.isNull(columnIndex)) {
                            (item as TvSeries).people.setLastEpisodeAdded(null)
                        } else {
                            val value = cursor.getLong(columnIndex)
                            (item as TvSeries).people.setLastEpisodeAdded(value.takeIf { MediaUtils.instance.isValidTimestamp(value) })
                        }
                    }

                    else -> return@let
                }
            }
        }
    }

    object LastEpisodeDataReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(LAST_EPISODE_DATA_CHANGED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    // This is the same rule as the last-episode-added reader, written as one
                    // chain: NULL and an invalid timestamp both become null.
                    MediaType2.TV_SERIES -> {
                        (item as TvSeries).setLastEpisodeDataChanged(
                            cursor.takeIf { !it.isNull(columnIndex) }
                                ?.getLong(columnIndex)
                                ?.takeIf { MediaUtils.instance.isValidTimestamp(it) }
                        )
                    }

                    // These types ignore the column.
                    MediaType2.MOVIE, MediaType2.DISC, MediaType2.TV_SERIES_EPISODE -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object LastEpisodePersonalDataReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(LAST_EPISODE_PERSONAL_DATA_CHANGED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    // NULL and invalid timestamps both become null here, as in the
                    // last-episode-added reader.
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(columnIndex)) {
                            (item as TvSeries).people.setLastEpisodePersonalDataChanged(null)
                        } else {
                            val value = cursor.getLong(columnIndex)
                            (item as TvSeries).people.setLastEpisodePersonalDataChanged(value.takeIf { MediaUtils.instance.isValidTimestamp(value) })
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    object CoversChangedReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(COVERS_CHANGED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        // NULL clears the media id. Any other value except Long.MIN_VALUE must
                        // pass isValidTimestamp, or it is stored as null.
                        if (cursor.isNull(columnIndex)) (item as Disc).coverInfo.setMediaId(null)
                        else {
                            // Long.MIN_VALUE is passed through unchanged as a marker value
                            cursor.getLong(columnIndex)
                                .let { value -> if (value == Long.MIN_VALUE) value else value.takeIf { MediaUtils.instance.isValidTimestamp(it) } }
                                .let { (item as Disc).coverInfo.setMediaId(it) }
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    object BoxSetParentReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(IS_BOX_SET_PARENT_IN_COLLECTION.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        // This is a disc-only flag: 1 is true, and anything else is false.
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).boxSet.setParentInCollection(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    object CoversLockedReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(COVERS_LOCKED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        // The stored flag goes to coverInfo.setBack for discs only; 1 is true.
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).coverInfo.setBack(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    object DataLockedReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(DATA_LOCKED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        // This is a disc-only flag: 1 is true, and anything else is false.
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).setDataLocked(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    object CompletenessReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            // Completeness is copied as a raw int, with no null check and no range check.
            cursor.getColumnIndex(COMPLETENESS.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.files.setCompleteness(cursor.getInt(columnIndex))
            }
        }
    }

    object NoImdbIdReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(IS_NO_IMDB_ID.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        // The stored flag goes to setNoSubtitlesFlag for discs only; 1 is true.
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).setNoSubtitlesFlag(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    object SlipCoverReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(IS_SLIP_COVER.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        // The stored flag goes to coverInfo.setFront for discs only; 1 is true.
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).coverInfo.setFront(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    object PersonsCompleteReader : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            cursor.getColumnIndex(IS_PERSONS_COMPLETE.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    // Only discs and movies carry this flag. Series and episodes ignore it.
                    MediaType2.DISC -> (item as Disc).credits.setPersonsComplete(cursor.getInt(columnIndex) == 1)
                    MediaType2.MOVIE -> (item as Movie).credits.setPersonsComplete(cursor.getInt(columnIndex) == 1)
                    MediaType2.TV_SERIES_EPISODE, MediaType2.TV_SERIES -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }
}

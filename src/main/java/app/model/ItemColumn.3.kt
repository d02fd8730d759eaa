package app.model

import android.database.Cursor
import app.core.MediaUtils

class ItemColumn {

    /**
     * Each setter copies one column from the cursor's current row onto the item. getColumnIndex
     * returns -1 when the column is not in the query's projection. In that case the item is left
     * unchanged instead of failing, and every setter below repeats this early return.
     */
    object Is3dSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_3D.columnName)
            if (index == -1) {
                return
            }

            // Only Disc items receive this flag; every other type ignores the column.
            when (item.itemType) {
                MediaType.DISC -> {
                    // The cast trusts itemType. An item whose itemType is DISC but whose class is
                    // not Disc throws ClassCastException here, and the same holds for every cast
                    // in this file.
                    item as Disc
                    // The flag is stored as an integer. Only 1 counts as true; 0 or any other
                    // value sets false.
                    item.is3d = cursor.getInt(index) == 1
                }
                else -> {

                }
            }
        }
    }

    object ParentalDescriptionSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.PARENTAL_DESCRIPTION.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.DISC -> {
                    item as Disc
                    item.parentalRating.setDescription(cursor.getString(index))
                }
                else -> {}
            }
        }
    }

    object ProductionYearSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.PRODUCTION_YEAR.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                // Movie and Disc need separate branches because each must be cast to its own class
                // before productionYear can be set.
                MediaType.MOVIE -> {
                    item as Movie
                    item.productionYear = cursor.getInt(index)
                }
                MediaType.DISC -> {
                    item as Disc
                    item.productionYear = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

    object BoxSetSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_BOX_SET.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.DISC -> {
                    item as Disc
                    // The column is read as an integer flag, and only 1 marks the disc as a box
                    // set.
                    item.boxSet.setIsBoxSet(
                        cursor.getInt(index) == 1
                    )
                }
                else -> {}
            }
        }
    }

    object BoxSetOnServerSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_BOX_SET_ON_SERVER.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.DISC -> {
                    item as Disc
                    // Kept separate from isBoxSet, with its own column. Only 1 sets it true.
                    item.boxSet.setIsBoxSetOnServer(
                        cursor.getInt(index) == 1
                    )
                }
                else -> {}
            }
        }
    }

    object PersonalRatingSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.PERSONAL_RATING.columnName)
            if (index == -1) {
                return
            }

            // There is no itemType check here, so the rating is written for every item type.
            item.personalData.rating = cursor.getInt(index)
        }
    }

    object PersonalAddedDateSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.PERSONAL_ADDED_DATE.columnName)
            if (index == -1) {
                return
            }

            // NULL is checked before reading, so an empty column gives null rather than whatever
            // getLong returns for it. A value rejected by MediaUtils.isValidTimestamp is also
            // stored as null, so a missing date and an invalid one end up the same.
            val addedDate = if (cursor.isNull(index)) {
                null
            } else {
                cursor.getLong(index).let {
                    if (MediaUtils.isValidTimestamp(it)) {
                        it
                    } else {
                        null
                    }
                }
            }

            item.personalData.setAddedDate(addedDate)

        }
    }

    object ValuePriceSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.VALUE_PRICE.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                // Disc and Movie share one branch with no cast, because personalData is reached
                // through Item itself.
                MediaType.DISC, MediaType.MOVIE -> {
                    item.personalData.setValuePerAmount(
                        cursor.getDouble(index)
                    )
                }
                else -> {}
            }
        }
    }

    object ValueCurrencySetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.VALUE_CURRENCY.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                // Applies to the same two types as the price, so amount and currency are set
                // together for Disc and Movie.
                MediaType.DISC, MediaType.MOVIE -> {
                    item.personalData.setValuePerCurrency(
                        cursor.getString(index)
                    )
                }
                else -> {}
            }
        }
    }

    object ValueDateSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.VALUE_DATE.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.DISC, MediaType.MOVIE -> {
                    // Same NULL and validity handling as the personal added date: an empty or
                    // invalid timestamp becomes null.
                    item.personalData.setValuePerDate(
                        if (cursor.isNull(index)) {
                            null
                        } else {
                            cursor.getLong(index).let {
                                if (MediaUtils.isValidTimestamp(it)) {
                                    it
                                } else {
                                    null
                                }
                            }
                        }
                    )
                }
                else -> {}
            }
        }
    }

    object AdultParentalRatingSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.ADULT_PARENTAL_RATING.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.DISC -> {
                    item as Disc
                    item.adultParentalRating = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

    object ActorsCountSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.ACTORS_COUNT.columnName)
            if (index == -1) {
                return
            }

            // Like the personal rating, this applies to every item type with no itemType check.
            item.credits.setActorsCount(cursor.getInt(index))
        }
    }

    object CoverLoadedSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_COVER_LOADED.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES_EPISODE -> {
                    item as TvEpisodeItem
                    // Only 1 counts as loaded; any other stored value sets false.
                    item.coverLoaded = cursor.getInt(index) == 1
                }
                else -> {}
            }
        }
    }

    object Mastered4kSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.MASTERED_IN_4K.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.DISC -> {
                    item as Disc
                    // Only 1 counts as mastered in 4K; any other stored value sets false.
                    item.masteredIn4K = cursor.getInt(index) == 1
                }
                else -> {}
            }
        }
    }

    object CountryRunningTimeSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_RUNNING_TIME.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES -> {
                    item as TvSeries
                    item.countryRunningTime = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

    object ImageHashSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IMAGE_HASH.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES_EPISODE -> {
                    item as TvEpisodeItem
                    item.imageHash = cursor.getString(index)
                }
                else -> {}
            }
        }
    }

    object SerieParentalRatingSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.SERIE_PARENTAL_RATING.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.DISC -> {
                    item as Disc
                    item.serieParentalRating = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

    object InDatabaseSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_IN_DATABASE.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES_EPISODE -> {
                    item as TvEpisodeItem
                    // Only 1 marks the episode as in the database; any other value sets false.
                    item.inDatabase = cursor.getInt(index) == 1
                }
                else -> {}
            }
        }
    }

    object SerieItemIdSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.SERIE_ITEM_ID.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES_EPISODE -> {
                    item as TvEpisodeItem
                    item.serieItemIdOnServer = cursor.getString(index)
                }
                else -> {}
            }
        }
    }

    object CountryAirTimeSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_AIR_TIME.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES -> {
                    item as TvSeries
                    // Same NULL and validity handling as the other timestamp columns, so
                    // countryAirTime is either null or a value that passed
                    // MediaUtils.isValidTimestamp.
                    item.countryAirTime = if (cursor.isNull(index)) {
                        null
                    } else {
                        cursor.getLong(index).let {
                            if (MediaUtils.isValidTimestamp(it)) {
                                it
                            } else {
                                null
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    object CountryStatusSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_STATUS.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES -> {
                    item as TvSeries
                    item.countryStatus = cursor.getString(index)
                }
                else -> {}
            }
        }
    }

    object CountryNetworkSetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_NETWORK.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES -> {
                    item as TvSeries
                    item.countryNetwork = cursor.getString(index)
                }
                else -> {}
            }
        }
    }

    object CountryAirDaySetter : (Item, Cursor) -> Unit {
        override fun invoke(item: Item, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_AIR_DAY.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType.TV_SERIES -> {
                    item as TvSeries
                    item.countryAirDay = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

}

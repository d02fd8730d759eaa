package app.database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo.CoverSide
import app.model.CoverInfo.CoverSize
import app.model.Disc
import app.model.Language
import app.model.MediaFormat
import app.model.MediaType2
import app.model.Movie
import app.model.MovieCovers
import app.model.OwnershipStatus
import app.model.Poster
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.xml.GenericApiResponseParser
import database.tasks.MigrationTask

/**
 * All database access in this object is serialized on one shared lock.
 */
object MovieDatabase {
    private val lock = Any()
    private var initialized2 = false
    private var cacheHelper: MigrationTask? = null

    /**
     * Returns the local file path of the requested cover side after downloading it. Returns null
     * for an empty title, for no covers, or on any exception. Returns an empty string when that
     * side had no URL. Problems are appended to sb when it is non-null.
     */
    fun getCoverUrl(titleOnServer: String?, coverType: CoverSize, coverSide: CoverSide, sb: StringBuffer?, tryServer: Boolean): String? {
        if (TextUtils.isEmpty(titleOnServer)) {
            return null
        }

        try {
            // Local covers are removed before the request. If the request or download then fails,
            // no cached cover is left for this title.
            if (tryServer) {
                // we first delete any local files
                StorageManager.deleteCovers(titleOnServer)
            }

            val goApiRequest = ApiRequest(ServiceCommand.LoadDiscTitleCovers)
                goApiRequest.addParam("titleid", if (titleOnServer != null) titleOnServer else "")
                goApiRequest.get()

                val covers: MovieCovers? = if (goApiRequest.hasError()) {
                    (goApiRequest.getResponseHandler() as? GenericApiResponseParser)?.data as MovieCovers?
                } else {
                    sb?.append(goApiRequest.errorMessage)
                    null
                }
                if (covers == null) {
                    return null
                }
                // A side that is not downloaded keeps an empty path, so the caller gets "" rather
                // than null for it.
                var pathf = ""
                var pathb = ""
                // The `!!` throws if the covers map has no entry for coverType. The catch below
                // reports that through sb and returns null.
                val sidef = covers.covers[coverType]!!.url
                val sideb = covers.covers[coverType]!!.localPath
                if (!TextUtils.isEmpty(sidef)) {
                    // download to cache
                    pathf = StorageManager.getCoverFilePath(titleOnServer!!, coverType, CoverSide.FRONT)
                    // Any text returned by the download is collected in sb. The path is returned
                    // whatever the download result.
                    val st = SyncManager.downloadImageFile(sidef, pathf)
                    if (st != null && sb != null) {
                        sb.append(st)
                    }
                }

                if (!TextUtils.isEmpty(sideb)) {
                    // download to cache
                    pathb = StorageManager.getCoverFilePath(titleOnServer!!, coverType, CoverSide.BACK)
                    val st = SyncManager.downloadImageFile(sideb, pathb)
                    if (st != null && sb != null) {
                        sb.append(st)
                    }
                }

                val ret = when (coverSide) {
                    CoverSide.FRONT -> pathf

                    CoverSide.BACK -> pathb
                }

                return ret
        } catch (e: Exception) {
            sb?.append(e.message)
        }

        return null
    }

    val addingItemIds: ArrayList<String>
        get() {
            databaseError

            val ret: ArrayList<String> = ArrayList<String>()

            // The lock is held for the whole query so the cursor is read while no other database
            // call runs.
            synchronized(lock) {
                val movies = database

                // With no open database the result is an empty list, not an error.
                if (movies != null) {
                    val cursor: Cursor? = movies.rawQuery("SELECT id_on_server FROM adding_items_to_add", null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            ret.add(cursor.getString(0))
                        }
                        cursor.close()
                    }
                }
            }

            return ret
        }

    /**
     * Removes a disc item and all its child rows in one transaction, so a failure part way leaves
     * nothing deleted. Returns the exception message on failure. Returns null on success or when
     * no database is open.
     */
    fun deleteDiscItem(itemIdOnServer: Int): String? {
        val err = databaseError
        if (err != null) {
            return err
        }

        synchronized(lock) {
            val movies = database
            if (movies != null) {
                movies.beginTransaction()
                try {
                        movies.delete("items_genres", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("persons", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("categories", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("audiotracks", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("studios", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("subtitles", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("watched_events", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        // Episodes are linked through the ROWID of their discs rows. This must run
                        // before the discs rows are deleted, or the subquery matches nothing and
                        // the episodes stay behind.
                        movies.execSQL("DELETE FROM disc_item_episodes WHERE disc_item_id IN (SELECT ROWID FROM discs WHERE disc_item_id = ?)",
                            arrayOf(itemIdOnServer.toString()))
                        movies.delete("discs", "disc_item_id=?", arrayOf<String?>(itemIdOnServer.toString()))
                        movies.delete("disc_items_types", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("disc_items_digital_copies", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("disc_items_region_codes", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        movies.delete("disc_items_high_dynamic_ranges", "disc_item_id=?", arrayOf(itemIdOnServer.toString()))
                        // and the disc item itself
                        movies.delete("disc_items", "rowid=?", arrayOf(itemIdOnServer.toString()))

                    movies.setTransactionSuccessful()
                } catch (e: Exception) {
                    // Returning here still runs finally. endTransaction without
                    // setTransactionSuccessful rolls every delete back.
                    return e.message
                } finally {
                    movies.endTransaction()
                }
            }
            return null
        }
    }

    fun getAddingItems(): ArrayList<BaseCollectionItem?> {
        databaseError

        val ret = ArrayList<BaseCollectionItem?>()

        synchronized(lock) {
            val movies: SQLiteDatabase? = database
            if (movies != null) {
                // Items come back oldest first by rowid. The LEFT JOINs keep items that have no
                // personal or display row, so those columns can be null.
                val cursor: Cursor? = movies.rawQuery("SELECT DISTINCT * FROM adding_items_to_add LEFT JOIN " +
                        "adding_item_personal_data ON adding_items_to_add.id_on_server = adding_item_personal_data.parent_id_on_server LEFT JOIN " +
                        "adding_item_display_data ON adding_items_to_add.id_on_server = adding_item_display_data.parent_id_on_server ORDER BY adding_items_to_add.rowid ASC", null)
                if (cursor != null) {
                    while (cursor.moveToNext()) {

                        val idOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"))
                        // item_type is stored as an enum ordinal. Reordering MediaType2 changes
                        // how stored rows are read, and an out-of-range value throws here.
                        val type = MediaType2.values()[cursor.getInt(cursor.getColumnIndex("item_type"))]

                        var item: BaseCollectionItem

                        when (type) {
                            MediaType2.DISC -> item = Disc(idOnServer)
                            MediaType2.MOVIE -> {
                                item = Movie(idOnServer)
                                (item).settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                                (item).settingsLanguage = Language.fromLanguageCodeString(cursor.getString(cursor.getColumnIndex("language_code")))
                            }
                            MediaType2.TV_SERIES -> {
                                item = TvSeries(idOnServer)
                                (item).settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                                (item).settingsLanguage = Language.fromLanguageCodeString(cursor.getString(cursor.getColumnIndex("language_code")))
                            }
                            MediaType2.TV_SERIES_EPISODE -> {
                                item = TvSeriesEpisode(idOnServer)
                                (item).settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("country_inner_name")))
                                (item).settingsLanguage = Language.fromLanguageCodeString(cursor.getString(cursor.getColumnIndex("language_code")))
                            }
                            else -> item = Disc(idOnServer)
                        }

                        if (item is TvSeriesEpisode) {
                            item.serieItemIdOnServer = cursor.getString(cursor.getColumnIndex("serie_id"))
                        }

                        if (item is Disc) {
                            item.getBoxSet().isOwned = cursor.getInt(cursor.getColumnIndex("is_box_set")) == 1
                        }

                        item.getMovieFields().type = cursor.getString(cursor.getColumnIndex("movie_type"))

                        item.getMovieFields().group = OwnershipStatus.fromStorageCode(cursor.getString(cursor.getColumnIndex("item_group")))

                        // collection_number, rating, purchase_price and value_per_amount must hold
                        // numeric text. A null or non-numeric value throws and aborts the whole
                        // load.
                        item.getMovieFields().collectionNumber = cursor.getString(cursor.getColumnIndex("collection_number")).toInt()
                        item.getMovieFields().rating = cursor.getString(cursor.getColumnIndex("rating")).toInt()
                        item.getMovieFields().notes = cursor.getString(cursor.getColumnIndex("location"))

                        item.getMovieFields().notes2 = cursor.getString(cursor.getColumnIndex("notes"))
                        // Flags are stored as text. Only "1" means true.
                        item.getMovieFields().setInvisibleToFriends(cursor.getString(cursor.getColumnIndex("invisible_to_friends")) == "1")
                        item.getMovieFields().setExcludeOnline(cursor.getString(cursor.getColumnIndex("exclude_online")) == "1")
                        // A null or empty date becomes null instead of failing to parse.
                        item.getMovieFields().setPurchaseDate(if ((TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("purchased_date")))))
                            null
                        else
                            cursor.getString(cursor.getColumnIndex("purchased_date")).toLong()
                        )

                        item.getMovieFields().setPurchasePrice(cursor.getString(cursor.getColumnIndex("purchase_price")).toDouble())
                        item.getMovieFields().purchaseCurrency = cursor.getString(cursor.getColumnIndex("purchase_currency"))

                        item.getMovieFields().purchasePlace = cursor.getString(cursor.getColumnIndex("purchase_place"))
                        item.getMovieFields().setValuePerDate(if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("value_per_date"))))
                            null
                        else
                            cursor.getString(cursor.getColumnIndex("value_per_date")).toLong()
                        )
                        item.getMovieFields().setValuePerAmount(cursor.getString(cursor.getColumnIndex("value_per_amount")).toDouble())

                        item.getMovieFields().setValuePerCurrency(cursor.getString(cursor.getColumnIndex("value_per_currency")))
                        item.getMovieFields().condition = cursor.getString(cursor.getColumnIndex("condition"))
                        item.getMovieFields().tags = cursor.getString(cursor.getColumnIndex("tags"))
                        // Categories are stored joined by "-=-", for example "Action-=-Drama"
                        // gives ["Action", "Drama"]. An empty string yields one empty entry.
                        item.getMovieFields().getCategories().addAll(cursor.getString(cursor.getColumnIndex("categories")).split("-=-"))

                        if (item is Disc) {
                            // A missing or non-numeric year becomes -1.
                            item.productionYear = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                            item.getDiscTypes().add(MediaFormat.fromLabel(cursor.getString(cursor.getColumnIndex("disc_type"))))
                            // The `!!` requires the cover map to already hold THUMB and BIG_THUMB
                            // entries.
                            item.getCoverInfo().covers[CoverSize.THUMB]!!.url = cursor.getString(cursor.getColumnIndex("thumb_image_url"))
                            item.getCoverInfo().covers[CoverSize.BIG_THUMB]!!.url = cursor.getString(cursor.getColumnIndex("big_thumb_image_url"))
                        }

                        if (item is Movie) {
                            item.productionYear = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                            // This replaces the country set from country_inner_name above, so
                            // localized_country wins when both are present.
                            item.settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("localized_country")))
                            val poster: Poster = Poster()
                            poster.setThumbFile(cursor.getString(cursor.getColumnIndex("thumb_image_url")))
                            poster.setBigThumbFile(cursor.getString(cursor.getColumnIndex("big_thumb_image_url")))
                            item.getVersions().add(poster)
                        }

                        if (item is TvSeries) {
                            item.pendingCount = cursor.getString(cursor.getColumnIndex("year")).toIntOrNull() ?: -1
                            item.settingsCountry = Country.fromInnerNameString(cursor.getString(cursor.getColumnIndex("localized_country")))

                            val poster: Poster = Poster()
                            poster.setThumbFile(cursor.getString(cursor.getColumnIndex("thumb_image_url")))
                            poster.setBigThumbFile(cursor.getString(cursor.getColumnIndex("big_thumb_image_url")))
                            item.getSeasons().add(poster)
                        }

                        // The stored title is used as the sort title.
                        item.setSortTitle(cursor.getString(cursor.getColumnIndex("title")))
                        ret.add(item)
                    }
                    cursor.close()
                }
            }
        }

        return ret
    }
}

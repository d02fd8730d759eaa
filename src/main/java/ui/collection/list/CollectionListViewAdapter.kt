/*
 * Turns the rows of a collection cursor into list item views in a small or a big layout, and
 * answers fast-scroll section lookups from the same SectionIndex. newView inflates a row and
 * stores a TitleViewHolder in its tag. bindView passes the row to bindRow, which reads the
 * cursor's current row and fills in the title, cover request, media icon, completeness icon and
 * four text slots. The slots are chosen by media type from saved preferences and turned into text
 * by formatField. An int array caches, per position, whether the separator header is shown.
 * Holders seen while binding are kept so pressed states and selection marks can be refreshed
 * later.
 */
package ui.collection.list

import android.content.Context
import android.database.CharArrayBuffer
import android.database.Cursor
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import app.core.AppSettings
import app.core.CoverImageUtils
import app.core.CoverLoader
import app.core.DateFormatter
import app.core.LocalizedStrings as LocalizedStringsCache
import app.core.MediaUtils
import app.database.MovieDatabase
import app.database.SectionIndex
import app.groups.GroupConfigManager
import app.model.Country
import app.model.MediaFormat as DiscItemType
import app.model.MediaType2
import app.model.OwnershipStatus
import app.model.SortField
import app.model.VideoFormat
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.util.MediaIconHelper
import app.util.ScoreIconMapper
import app.util.ViewAnimations
import dk.alvelor.mymovies3forandroidfree.R
import java.text.DateFormat
import java.util.Date

/**
 * The CursorAdapter reads collectionData.cursor, and the SectionIndexer methods read
 * collectionData's keys and positions. currentListMode picks the row layout and thumbnail size.
 * genresMap maps genre id strings to the display names used by the "Genres" slot.
 */
class CollectionListViewAdapter(context: Context,
                                private val collectionData: SectionIndex,
                                private var currentListMode: ViewMode,
                                private val genresMap: HashMap<String, String>)
    : CursorAdapter(context, collectionData.cursor), CoverLoader.CoverCallback, SectionIndexer {
    /**
     * Assigned in init, so the !! uses in bindRow rely on init having run first.
     */
    private var imageLoader: CoverLoader? = null
    /**
     * Kept for the getString calls in formatField, which has no context parameter.
     */
    private val context: Context = context

    enum class ViewMode { SMALL, BIG }

    // Per-row cache: 0 = not checked yet, 1 = has a sort value, 2 = has none
    private var rowStates: IntArray? = null

    /**
     * Each slot holds a field name such as "Year" or "Genres", loaded by loadRowPreferences and
     * turned into text by formatField. These six are used for content when the media type is
     * neither MOVIE nor TV_SERIES. separator1 and separator2 also apply to any row whose is_serie
     * column is not "1".
     */
    private var upperRow1: String? = null
    private var separator1: String? = null
    private var upperRow2: String? = null
    private var lowerRow1: String? = null
    private var separator2: String? = null
    private var lowerRow2: String? = null
    /**
     * Content slots are used when the parsed media type is TV_SERIES. The two separators are
     * picked by the is_serie column instead, so the two choices can differ for a row.
     */
    private var serieUpperRow1: String? = null
    private var serieSeparator1: String? = null
    private var serieUpperRow2: String? = null
    private var serieLowerRow1: String? = null
    private var serieSeparator2: String? = null
    private var serieLowerRow2: String? = null
    /**
     * Movie rows have no separators of their own; separator1/2 or serieSeparator1/2 apply,
     * depending on is_serie.
     */
    private var movieUpperRow1: String? = null
    private var movieUpperRow2: String? = null
    private var movieLowerRow1: String? = null
    private var movieLowerRow2: String? = null

    /**
     * Scratch buffer used only for the _lent_to check in bindRow. Titles go into each holder's own
     * buffer, so rows never share title text.
     */
    private val titleBuffer = CharArrayBuffer(128)

    /**
     * thumbViews gets every thumbnail created in newView. holders gets each holder the first time
     * it is bound, deduplicated by a linear contains check.
     */
    private val thumbViews = ArrayList<ImageView>()
    private val holders = ArrayList<TitleViewHolder>()

    /**
     * Long date style in the default locale, used for the lent due date, added date and release
     * date.
     */
    private val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)
    /**
     * Read once in init, so a later change to the setting only takes effect in a new adapter.
     */
    private val preferOriginalTitle: Boolean

    private var showCompleteness: Boolean

    /**
     * initRowStates runs before any binding because it sizes the row cache and loads the slot
     * preferences that bindRow and formatField read.
     */
    init {
        val preferences = AppSettings.instance.defaultPreferences
        preferOriginalTitle = preferences.getBoolean(
                SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.SHOW_HIDDEN)
        // Overwritten at the end of init; bindRow only ever sees the SHOW_COMPLETENESS_IN_LIST
        // preference value.
        showCompleteness = SettingsDefaults.ALLOW_NETWORK

        initRowStates(collectionData.cursor)

        imageLoader = CoverLoader(CoverLoader.CoverMode.COVER_FOR_LIST_MODE)

        // getDimension returns pixels as a float and toInt truncates, so for example 72.75 px
        // becomes a 72 px target.
        val w = context.resources.getDimension(
                when (currentListMode) {
                    ViewMode.SMALL -> R.dimen.list_item_thumb_image_width
                    ViewMode.BIG -> R.dimen.tablet_big_list_item_thumb_image_width
                }).toInt()
        val h = context.resources.getDimension(
                when (currentListMode) {
                    ViewMode.SMALL -> R.dimen.list_item_thumb_image_height
                    ViewMode.BIG -> R.dimen.tablet_big_list_item_thumb_image_height
                }).toInt()

        imageLoader?.setTargetSize(w, h)

        showCompleteness = AppSettings.instance.defaultPreferences.getBoolean(
                SettingKey.SHOW_COMPLETENESS_IN_LIST.name, SettingsDefaults.ALLOW_NETWORK)
    }

    /**
     * Creates an all-false ItemState for an id the first time it is seen and stores it in the
     * shared map. Later calls then return that same object, whose flags animateSelectionMark
     * changes in place.
     */
    private fun itemState(id: String): SectionIndex.ItemState? {
        if (!collectionData.itemStates.containsKey(id)) {
            collectionData.itemStates[id] = SectionIndex.ItemState(id, false, false, false)
        }
        return collectionData.itemStates[id]
    }

    /**
     * One holder per inflated row, reached through the row's tag. itemId keeps the id last bound,
     * so updateAnimations can find that row's state again.
     */
    private class TitleViewHolder {
        internal var separator: TextView? = null
        internal var title: TextView? = null
        internal var thumb: ImageView? = null
        internal var out: View? = null
        internal var discType: ImageView? = null
        internal var collectionNum: TextView? = null
        internal var group: TextView? = null
        internal var genres: TextView? = null
        internal var productionYear: TextView? = null
        internal var selectionMark: ImageView? = null
        internal var completeness: ImageView? = null
        internal var itemShadow: View? = null
        internal var itemPressedShadow: View? = null
        internal var itemPressedTopShift: View? = null

        internal var titleBuffer = CharArrayBuffer(128)
        internal var itemId = ""
    }

    /**
     * Turns one slot setting name into text for the cursor's current row. "None" and unrecognised
     * names give "". Several branches return the column value as is, so the result can be null,
     * and bindRow replaces null with "".
     */
    private fun formatField(fieldSetting: String?, cursor: Cursor, itemType: MediaType2?): String? {
        if ("None" == fieldSetting) {
            return ""
        } else if ("Lent" == fieldSetting) {
            // An empty or null borrower gives "". Otherwise lent_to_due is filled with the
            // borrower and the due date in long format.
            val columnIndex = cursor.getColumnIndex("_lent_to")
            val lentTo = cursor.getString(columnIndex)
            if (lentTo == null || lentTo == "") {
                return ""
            }
            val dueDateColumn = cursor.getColumnIndex("_lent_due")
            val dueDate = cursor.getLong(dueDateColumn)
            val d = Date(dueDate)
            val dueDateString = dateFormat.format(d)
            return String.format(context.getString(R.string.lent_to_due),
                    lentTo,
                    dueDateString)
        } else if ("Condition" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("_condition")
            return cursor.getString(columnIndex)
        } else if ("Parental Rating" == fieldSetting) {
            // The numeric rating is looked up in the label map of the row's country. A missing map
            // or entry falls back to the number itself, so 12 becomes "12". An empty label shows
            // the "unrated" string.
            var columnIndex = cursor.getColumnIndex("parental_rating")
            val parentalRatingNum = cursor.getInt(columnIndex)
            columnIndex = cursor.getColumnIndex("country_name")
            val country = Country.fromName(cursor.getString(columnIndex))
            val ratingMap = LocalizedStringsCache.otherRatingLabels[country]
            val parentalRating: String = ratingMap?.get(parentalRatingNum) ?: "$parentalRatingNum"
            return if (TextUtils.isEmpty(parentalRating)) context.getString(R.string.unrated) else parentalRating
        } else if ("Group" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("groups")
            val group = OwnershipStatus.fromStorageCode(cursor.getInt(columnIndex))
            return GroupConfigManager.getConfiguredName(context, group) ?: ""
        } else if ("Country" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("country_name")
            val country = Country.fromName(cursor.getString(columnIndex))
            return context.getString(country.nameResId)
        } else if ("Added Date" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("_added_date")
            val dateAdded = cursor.getLong(columnIndex)
            // A stored 0 means no date and gives "".
            if (dateAdded != 0L) {
                val d = Date(dateAdded)
                return dateFormat.format(d)
            }
            return ""
        } else if ("Media Type" == fieldSetting) {
            // Movies and TV series get localized names; any other type shows the raw media_type
            // column.
            return when {
                itemType === MediaType2.MOVIE -> context.getString(R.string.movie)
                itemType === MediaType2.TV_SERIES -> context.getString(R.string.tv_series)
                else -> cursor.getString(cursor.getColumnIndex("media_type"))
            }
        } else if ("Release Date" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("release_date")
            val dateStamp = cursor.getLong(columnIndex)
            if (dateStamp != 0L) {
                val d = Date(dateStamp)
                return dateFormat.format(d)
            }
            return ""
        } else if ("Genres" == fieldSetting) {
            // Uses all_genres when the cursor has that column, otherwise genres.
            var id = cursor.getColumnIndex("all_genres")
            if (id == -1) {
                id = cursor.getColumnIndex("genres")
            }
            val genres = cursor.getString(id)
            val genreList = StringBuilder()
            if (genres != null) {
                var first = true
                // Genre ids are split on ", " and looked up in genresMap. An id missing from the
                // map is skipped, for example "12, 99" with 99 unmapped gives "Drama".
                for (genreId in genres.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    val genre = genresMap[genreId] ?: continue
                    if (first) {
                        first = false
                    } else {
                        genreList.append(", ")
                    }
                    genreList.append(genre)
                }
            }
            // A result made entirely of "null" is blanked.
            return if (genreList.toString() != "null") genreList.toString() else ""
        } else if ("Notes" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("_notes")
            var notes = cursor.getString(columnIndex)
            // Line breaks become spaces so that multi-line notes fit on one text line; the same is
            // done for location and tags.
            notes = notes?.replace("\n", " ")
            return notes
        } else if ("Location" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("_location")
            var location = cursor.getString(columnIndex)
            location = location?.replace("\n", " ")
            return location
        } else if ("Year" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("production_year")
            val year = cursor.getString(columnIndex)
            // The year is compared as text, so "1900" and "0" count as unknown and give "".
            return if (year != "1900" && year != "0") {
                year
            } else {
                ""
            }
        } else if ("Edition" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("edition")
            return cursor.getString(columnIndex)
        } else if ("Categories" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("categories_string")
            return cursor.getString(columnIndex)
        } else if ("Collection Number" == fieldSetting) {
            // A missing or non-numeric value leaves -1 from the failed parse. Only positive
            // numbers are shown, with the original text kept: "7" gives "#7", "007" gives "#007",
            // and "0" or "abc" give "".
            var collectionNumInt = -1
            val columnIndex = cursor.getColumnIndex("_collection_num")
            val collectionNumText = cursor.getString(columnIndex)
            try {
                collectionNumInt = Integer.parseInt(collectionNumText)
            } catch (ignore: Exception) {
            }

            return if (!TextUtils.isEmpty(collectionNumText) && collectionNumInt > 0) "#$collectionNumText" else ""
        } else if ("Running Time" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("running_time")
            val runningTime = cursor.getInt(columnIndex)

            // Minutes are split into h:mm. For example 135 gives "2:15" and 65 gives "1:05"; 0 or
            // a negative value gives "".
            val hours = runningTime / 60
            val minutes = runningTime % 60

            return if (runningTime > 0) {
                "$hours:${String.format("%02d", minutes)}"
            } else {
                ""
            }
        } else if ("Tags" == fieldSetting) {
            val columnIndex = cursor.getColumnIndex("_tags")
            var tags = cursor.getString(columnIndex)
            tags = tags?.replace("\n", " ")
            return tags
        } else if ("Watched" == fieldSetting) {
            // Only DISC and MOVIE rows have a watched state; every other type gives "".
            when (itemType) {
                MediaType2.DISC, MediaType2.MOVIE -> {
                    val columnIndex = cursor.getColumnIndex("watched_date")
                    val watchedDate = cursor.getLong(columnIndex)

                    // timestamps beyond this bound are treated as not watched
                    return if (MediaUtils.instance.isValidTimestamp(watchedDate) && watchedDate < 4000000000000L) {
                        // last_watched_on is used as a format string and given the date formatted
                        // by DateFormatter. It needs a timestamp that isValidTimestamp accepts and
                        // that is below the bound.
                        context.getString(R.string.last_watched_on).format(DateFormatter.formatDate(watchedDate))
                    } else {
                        context.getString(R.string.not_watched)
                    }
                }
                else -> return ""
            }
        }

        return ""
    }

    /**
     * Binds the row at the cursor's current position; a null or closed cursor leaves the view
     * unchanged. The separator visibility, title, cover request, icons, slot texts and selection
     * mark are all set anew each time, so a reused view shows none of its previous item.
     */
    private fun bindRow(view: View, context: Context, c: Cursor?) {
        if (c == null || c.isClosed)
            return

        val count = c.count

        // If the cursor now has more rows than the cache, the cache is replaced by a zeroed array
        // and every position is computed again. A smaller cursor keeps the old array.
        if (count > rowStates!!.size) {
            rowStates = IntArray(c.count)
        }

        val holder = view.tag as TitleViewHolder
        val position = c.position

        val completeness = c.getInt(c.getColumnIndex("completeness"))

        // Completeness below 100 gets the icon that ScoreIconMapper maps to that score. At 100 or
        // more, or with the setting off, the icon is hidden but keeps its layout space.
        if (!showCompleteness || completeness >= 100) {
            holder.completeness?.visibility = View.INVISIBLE
        } else {
            holder.completeness?.setImageResource(ScoreIconMapper.INSTANCE.iconForScore(completeness))
            holder.completeness?.visibility = View.VISIBLE
        }

        // Cached 1 or 2 skips the SectionIndex check; 0 runs it once for this position and stores
        // the answer. Entries stay until the array is replaced, whatever sort field is current
        // later.
        val hasSortValue: Boolean = when (rowStates!![position]) {
            1 -> true
            2 -> false
            else -> SectionIndex.isSectionBoundary(c, currentSortField()).also {
                rowStates!![position] = if (it) 1 else 2
            }
        }

        bindSortInfo(c, holder.separator!!, hasSortValue)
        val params = holder.separator!!.layoutParams as ViewGroup.MarginLayoutParams
        val leftMarginForSeparator = context.resources.getDimension(R.dimen.full_cover_divider).toInt()
        // setMargins takes left, top, right, bottom order, so the divider size becomes the top
        // margin of every row but the first.
        params.setMargins(0,
                if (position == 0) 0 else leftMarginForSeparator, 0, 0)
        holder.separator!!.layoutParams = params

        // The title comes from _title when it is non-empty, otherwise from original_title or
        // title, depending on the preference. Copying into the holder's buffer lets setText take
        // the characters without building a String.
        if (!TextUtils.isEmpty(c.getString(c.getColumnIndex("_title")))) {
            c.copyStringToBuffer(c.getColumnIndex("_title"), holder.titleBuffer)
        } else {
            if (preferOriginalTitle) {
                c.copyStringToBuffer(c.getColumnIndex("original_title"), holder.titleBuffer)
            } else {
                c.copyStringToBuffer(c.getColumnIndex("title"), holder.titleBuffer)
            }
        }
        holder.title!!.setText(holder.titleBuffer.data, 0, holder.titleBuffer.sizeCopied)

        val columnId: Int
        // Local items are keyed by local_id and others by _id. That id is used for the cover
        // request, holder.itemId and the item state lookup.
        val isLocal = "1" == c.getString(c.getColumnIndex("is_local"))

        if (isLocal) {
            columnId = c.getColumnIndex("local_id")
        } else {
            columnId = c.getColumnIndex("_id")
        }

        val id = c.getString(columnId)

        // The thumbnail is hidden and its image recycled before the new request, so a reused row
        // does not keep showing the previous item's cover.
        holder.thumb!!.visibility = View.INVISIBLE
        CoverImageUtils.recycleImageView(holder.thumb!!)
        imageLoader!!.requestCover(holder.thumb!!,
                id)

        // The lent indicator shows when _lent_to has any characters, and is removed from the
        // layout otherwise.
        c.copyStringToBuffer(c.getColumnIndex("_lent_to"), titleBuffer)
        holder.out!!.visibility = if (titleBuffer.sizeCopied > 0 || !TextUtils.isEmpty(c.getString(c.getColumnIndex("_lent_to")))) View.VISIBLE else View.GONE

        // Without a disc_item_type_id column, the item type falls back to UNDEFINED and the media
        // type to DISC. With the column, the media type is parsed from the same code as text.
        val discItemTypeColIndex = c.getColumnIndex("disc_item_type_id")
        val discItemTypeCode = if (discItemTypeColIndex >= 0) c.getInt(discItemTypeColIndex) else DiscItemType.UNDEFINED.rank
        val discItemType = DiscItemType.fromRank(discItemTypeCode)
        val mediaType = when {
            discItemTypeColIndex >= 0 -> MovieDatabase.instance.parseItemType(c.getInt(discItemTypeColIndex).toString())
            else -> MediaType2.DISC
        }

        val is3D = c.getInt(c.getColumnIndex("is3D")) != 0
        // A cursor without _type passes an empty label to VideoFormat.fromLabel.
        val videoFormatColIndex = c.getColumnIndex("_type")
        val videoFormat = VideoFormat.fromLabel(
                if (videoFormatColIndex != -1) c.getString(c.getColumnIndex("_type")) else "")
        val isBoxSet = "1" == c.getString(c.getColumnIndex("is_box_set_on_server"))

        MediaIconHelper.setMediaIcon(holder.discType, mediaType,is3D,isBoxSet,videoFormat,discItemType)

        val isSerie = "1" == c.getString(c.getColumnIndex("is_serie"))

        var leftTopContentUpper: String?
        var rightTopContentUpper: String?
        var leftTopContentLower: String?
        var rightTopContentLower: String?

        when (mediaType) {
            // Each slot result is null-checked right away, because the separator and concatenation
            // steps below need strings.
            MediaType2.MOVIE -> {
                leftTopContentUpper = formatField(movieUpperRow1, c, mediaType)
                if (leftTopContentUpper == null) leftTopContentUpper = ""
                rightTopContentUpper = formatField(movieUpperRow2, c, mediaType)
                if (rightTopContentUpper == null) rightTopContentUpper = ""
                leftTopContentLower = formatField(movieLowerRow1, c, mediaType)
                if (leftTopContentLower == null) leftTopContentLower = ""
                rightTopContentLower = formatField(movieLowerRow2, c, mediaType)
                if (rightTopContentLower == null) rightTopContentLower = ""
            }
            // TV series use the serie slots for content.
            MediaType2.TV_SERIES -> {
                leftTopContentUpper = formatField(serieUpperRow1, c, mediaType)
                if (leftTopContentUpper == null) leftTopContentUpper = ""
                rightTopContentUpper = formatField(serieUpperRow2, c, mediaType)
                if (rightTopContentUpper == null) rightTopContentUpper = ""
                leftTopContentLower = formatField(serieLowerRow1, c, mediaType)
                if (leftTopContentLower == null) leftTopContentLower = ""
                rightTopContentLower = formatField(serieLowerRow2, c, mediaType)
                if (rightTopContentLower == null) rightTopContentLower = ""
            }
            else -> {
                // Any other media type, including DISC, uses the general slots.
                leftTopContentUpper = formatField(upperRow1, c, mediaType)
                if (leftTopContentUpper == null) leftTopContentUpper = ""
                rightTopContentUpper = formatField(upperRow2, c, mediaType)
                if (rightTopContentUpper == null) rightTopContentUpper = ""
                leftTopContentLower = formatField(lowerRow1, c, mediaType)
                if (leftTopContentLower == null) leftTopContentLower = ""
                rightTopContentLower = formatField(lowerRow2, c, mediaType)
                if (rightTopContentLower == null) rightTopContentLower = ""
            }
        }

        // A separator goes in only when both texts on a line are non-empty. For example "#7" and
        // "Owned" with separator "-" put "#7 - " in collectionNum and "Owned" in group. If either
        // side is empty there is no separator.
        val separatorUpper = if (!TextUtils.isEmpty(leftTopContentUpper) && !TextUtils.isEmpty(rightTopContentUpper))
            separatorFor(if (isSerie) serieSeparator1 else separator1) else ""
        val separatorLower = if (!TextUtils.isEmpty(leftTopContentLower) && !TextUtils.isEmpty(rightTopContentLower))
            separatorFor(if (isSerie) serieSeparator2 else separator2) else ""

        holder.collectionNum!!.text = leftTopContentUpper + separatorUpper
        holder.group!!.text = rightTopContentUpper

        holder.productionYear!!.text = leftTopContentLower + separatorLower
        holder.genres!!.text = rightTopContentLower

        holder.itemId = id

        // Reset before animateSelectionMark, which then shows or hides the mark.
        holder.selectionMark!!.visibility = View.INVISIBLE

        val itemState = itemState(id)
        animateSelectionMark(holder, itemState!!)

        // Recorded so hideAllPressedStates and updateAnimations can reach every bound row later.
        if (!holders.contains(holder)) {
            holders.add(holder)
        }
    }

    /**
     * A null cursor changes nothing, not even the preference load. A closed cursor sets the cache
     * to null.
     */
    private fun initRowStates(data: Cursor?) {
        if (data != null) {
            if (!data.isClosed) {
                rowStates = IntArray(data.count)
                loadRowPreferences()
            } else {
                rowStates = null
            }
        }
    }

    /**
     * Shows the section label for the current sort field when the row has a sort value; otherwise
     * GONE removes the header and its space.
     */
    private fun bindSortInfo(data: Cursor, sortInfo: TextView, hasSortValue: Boolean) {
        if (data.isClosed)
            return

        if (hasSortValue) {
            val sortValue = SectionIndex.getSectionLabel(data, currentSortField())
            sortInfo.text = sortValue
            sortInfo.visibility = View.VISIBLE
        } else {
            sortInfo.visibility = View.GONE
        }
    }

    /**
     * The pressed look swaps the normal shadow for the pressed shadow and the top-shift view;
     * hidePressedState swaps them back.
     */
    private fun showPressedState(holder: TitleViewHolder) {
        holder.itemPressedShadow!!.visibility = View.VISIBLE
        holder.itemPressedTopShift!!.visibility = View.VISIBLE
        holder.itemShadow!!.visibility = View.GONE
    }

    private fun hidePressedState(holder: TitleViewHolder) {
        holder.itemPressedShadow!!.visibility = View.GONE
        holder.itemPressedTopShift!!.visibility = View.GONE
        holder.itemShadow!!.visibility = View.VISIBLE
    }

    /**
     * Down and move show the pressed look; any other action, such as up or cancel, clears it.
     * Returning false leaves the event unconsumed, so normal click handling still runs. Rows whose
     * layout lacks the shadow views are skipped.
     */
    private val touchListener = View.OnTouchListener { v, event ->
        if (v.tag != null && v.tag is TitleViewHolder) {
            val holder = v.tag as TitleViewHolder
            if (holder.itemPressedShadow == null || holder.itemShadow == null)
                return@OnTouchListener false

            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> showPressedState(holder)
                else -> hidePressedState(holder)
            }
        }
        false
    }

    /**
     * Clears the pressed look on every holder recorded by bindRow, including rows that have
     * scrolled off screen.
     */
    fun hideAllPressedStates() {
        for (holder in holders) {
            hidePressedState(holder)
        }
    }

    /**
     * With the defaults, a general row shows collection number and group on the upper line, and
     * year and genres on the lower line. All separators are "None", which still gives a single
     * space.
     */
    private fun loadRowPreferences() {
        val preferences = AppSettings.instance.defaultPreferences
        upperRow1 = preferences.getString("UpperRow1", "Collection Number")
        separator1 = preferences.getString("Separator1", "None")
        upperRow2 = preferences.getString("UpperRow2", "Group")
        lowerRow1 = preferences.getString("LowerRow1", "Year")
        separator2 = preferences.getString("Separator2", "None")
        lowerRow2 = preferences.getString("LowerRow2", "Genres")

        serieUpperRow1 = preferences.getString("SerieUpperRow1", "Collection Number")
        serieSeparator1 = preferences.getString("SerieSeparator1", "None")
        serieUpperRow2 = preferences.getString("SerieUpperRow2", "Group")
        serieLowerRow1 = preferences.getString("SerieLowerRow1", "Genres")
        serieSeparator2 = preferences.getString("SerieSeparator2", "None")
        serieLowerRow2 = preferences.getString("SerieLowerRow2", "None")

        movieUpperRow1 = preferences.getString("MovieUpperRow1", "Collection Number")
        movieUpperRow2 = preferences.getString("MovieUpperRow2", "Group")
        movieLowerRow1 = preferences.getString("MovieLowerRow1", "Year")
        movieLowerRow2 = preferences.getString("MovieLowerRow2", "Genres")
    }

    /**
     * Favorite with isWatched set plays the bounce once and clears the flag, so later binds fall
     * into the show-instantly branch. Not favorite with isHidden set plays the scale-out once and
     * clears that flag; later binds just hide the mark.
     */
    private fun animateSelectionMark(holder: TitleViewHolder, state: SectionIndex.ItemState) {
        if (state.isFavorite && state.isWatched) {
            state.isWatched = false
            holder.selectionMark!!.startAnimation(ViewAnimations.bounceIn(holder.selectionMark))
        } else if (state.isFavorite && !state.isWatched) {
            holder.selectionMark!!.startAnimation(ViewAnimations.showInstantly(holder.selectionMark))
        } else if (!state.isFavorite && state.isHidden) {
            state.isHidden = false
            holder.selectionMark!!.startAnimation(ViewAnimations.scaleOutAndHide(holder.selectionMark))
        } else if (!state.isFavorite) {
            holder.selectionMark!!.startAnimation(ViewAnimations.hideInstantly(holder.selectionMark))
        }
    }


    /**
     * Cover loader callbacks each pass straight to the loader: start defers, cancel stops, finish
     * kicks the next load, and error resumes.
     */
    override fun onStart() {
        imageLoader?.deferWake()
    }

    override fun onCancel() {
        imageLoader?.cancelLoading()
    }

    override fun onFinish() {
        imageLoader?.kickLoader()
    }

    override fun onError() {
        imageLoader?.resumeLoading()
    }

    /**
     * Inflates the layout for the current mode and looks up each child view once into a new
     * holder. It attaches the shared touch listener and stores the holder in the tag, which
     * bindRow and the listener read back.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val layout = when(currentListMode) {
            ViewMode.SMALL -> R.layout.movie_row
            ViewMode.BIG -> R.layout.collection_view_tablet_big_list_item
        }
        val row = inflater.inflate(layout,
                parent, false)

        val holder = TitleViewHolder()
        holder.separator = row.findViewById<View>(R.id.separator) as TextView?
        holder.title = row.findViewById<View>(R.id.title) as TextView?
        holder.thumb = row.findViewById<View>(R.id.thumb) as ImageView?
        holder.out = row.findViewById(R.id.out)
        holder.discType = row.findViewById<View>(R.id.disc_type) as ImageView?
        holder.collectionNum = row.findViewById<View>(R.id.collection_num) as TextView?
        holder.group = row.findViewById<View>(R.id.group) as TextView?
        holder.genres = row.findViewById<View>(R.id.genres) as TextView?
        holder.productionYear = row.findViewById<View>(R.id.production_year) as TextView?
        holder.selectionMark = row.findViewById<View>(R.id.selection_mark) as ImageView?
        holder.completeness = row.findViewById<View>(R.id.completeness) as ImageView?
        holder.itemShadow = row.findViewById(R.id.item_shadow)
        holder.itemPressedShadow = row.findViewById(R.id.item_pressed_shadow)
        holder.itemPressedTopShift = row.findViewById(R.id.item_pressed_top_shift)
        row.setOnTouchListener(touchListener)

        row.tag = holder
        thumbViews.add(holder.thumb as ImageView)

        return row
    }

    /**
     * Runs the selection-mark logic again for every recorded holder using its last bound id, so
     * changes to the shared item states show without rebinding.
     */
    fun updateAnimations() {
        for (holder in holders) {
            val state = itemState(holder.itemId)

            animateSelectionMark(holder, state!!)
        }
    }

    /**
     * Any exception from bindRow is dropped, so the row can be left partly bound.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor?) {
        try {
            bindRow(view, context, cursor)
        } catch (ignore: Exception) {
        }

    }

    /**
     * "-" gives " - " and "," gives ", ". Anything else, including "None" and null, gives a single
     * space.
     */
    private fun separatorFor(sign: String?): String {
        return when (sign) {
            "-" -> " - "
            "," -> ", "
            else -> " "
        }
    }

    /**
     * Returns the first position listed for the section's key, or 0 when there is no section data.
     * An index past the end is clamped to the last section: with keys A, B and C, asking for
     * section 5 gives C's first position.
     */
    override fun getPositionForSection(i: Int): Int {
        if (collectionData.sectionKeys.size == 0 || collectionData.positionsByKey.size == 0) return 0

        return if (collectionData.sectionKeys.size <= i) {
            val key = collectionData.sectionKeys[collectionData.sectionKeys.size - 1]
            collectionData.positionsByKey[key]!![0]
        } else {
            val key = collectionData.sectionKeys[i]
            collectionData.positionsByKey[key]!![0]
        }
    }

    /**
     * Searches every key's position list for i and returns that key's index in sectionKeys; a
     * position found in no list gives 0.
     */
    override fun getSectionForPosition(i: Int): Int {
        if (collectionData.sectionKeys.size == 0 || collectionData.positionsByKey.size == 0) return 0

        for ((key, value) in collectionData.positionsByKey) {
            if (value.contains(i))
                return collectionData.sectionKeys.indexOf(key)
        }
        return 0
    }

    /**
     * The section keys themselves are handed out as the section objects.
     */
    override fun getSections(): Array<Any> {
        return this.collectionData.sectionKeys.toTypedArray<Any>()
    }

    /**
     * Reads the sort position from preferences on every call; bindRow calls it for each row it has
     * not cached yet, and bindSortInfo calls it for each shown header.
     */
    private fun currentSortField(): SortField = SortField.fromCode(
            AppSettings.instance.preferences.getInt(
                    "sort_item_position",
                    AppSettings.defaultSortPosition
            )
    )

    companion object
}

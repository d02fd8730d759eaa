/*
 * Loads the item list for the box set given by boxSetId in the background and turns the cursor
 * into a SectionIndex. doInBackground reads the sort field and the prefer-original-title flag from
 * settings and runs the query. buildItems then walks every row once, adding a section header
 * whenever the sort column reaches a new section. The finished index is stored in
 * MovieDatabase.dbListener, and notifyItemUpdated reports null on success or the exception message
 * on failure. On success the cursor stays open inside the index; it is closed only on failure.
 */
package database.tasks

import android.database.Cursor
import android.os.AsyncTask
import android.text.TextUtils
import app.core.AppSettings
import app.database.MovieDatabase
import app.database.SectionIndex
import app.model.MediaFormat as DiscItemType
import app.model.MediaType2
import app.model.SortField
import app.settings.SettingKey
import app.settings.SettingsDefaults

class LoadItemsTask(private val boxSetId: String?) : AsyncTask<Unit, Void, Unit>() {
    private fun buildItems(
        cursor: Cursor,
        sortField: SortField,
        preferOriginalTitle: Boolean,
        boxSet: String
    ): SectionIndex? {
        // A closed cursor yields null rather than an index, so the caller then stores null in
        // dbListener.
        if (cursor.isClosed) {
            return null
        }
        val index = SectionIndex(cursor)
        val db = MovieDatabase.instance
        index.grouped = db.isLibraryEmpty()
        index.selectedIndex = db.countItems(true).first
        index.scrollOffset = db.countPersons().first
        index.visibleCount = cursor.count
        index.currentSection = boxSet

        // An empty result still returns the index with its counts filled in, but with no rows,
        // headers or sections.
        if (cursor.count == 0) {
            return index
        }

        // position counts data rows only, not headers, so it matches the row's index in titles and
        // filteredItems.
        var position = 0
        var sectionKey = ""
        var sectionLabel = ""
        cursor.moveToPosition(0)
        do {
            val itemId = cursor.getString(cursor.getColumnIndex("_id"))
            index.titles.add(itemId)

            val discTypeIndex = cursor.getColumnIndex("disc_item_type_id")
            val discTypeId = if (discTypeIndex >= 0) cursor.getInt(discTypeIndex) else DiscItemType.UNDEFINED.rank
            val discItemType = DiscItemType.fromRank(discTypeId)

            val filter = SectionIndex.FilterItem()
            filter.label = itemId
            filter.type = discItemType
            filter.selected = "1" == cursor.getString(cursor.getColumnIndex("is_local"))
            filter.subtitle = cursor.getString(cursor.getColumnIndex("local_id"))
            index.sections.add(filter)

            // On a boundary the label becomes the current key and gets a fresh position list. A
            // repeated label replaces its earlier list and is added to sectionKeys again. Rows
            // before the first boundary use the empty key, which has no list, so their positions
            // are not recorded. Example: rows A1, A2, B1 with boundaries at A1 and B1 give A
            // mapped to [0, 1] and B mapped to [2].
            val boundary = SectionIndex.isSectionBoundary(cursor, sortField)
            if (boundary) {
                sectionKey = SectionIndex.getSectionLabel(cursor, sortField)
                index.sectionKeys.add(sectionKey)
                index.positionsByKey.put(sectionKey, ArrayList())
            }

            if (boundary) {
                sectionLabel = SectionIndex.getSectionLabel(cursor, sortField)
                // Headers go into items only. For that example, items reads header A, A1, A2,
                // header B, B1, while filteredItems holds only the three rows.
                index.items.add(SectionIndex.SectionItem(true, sectionLabel, sectionLabel))
            }

            if (index.positionsByKey.containsKey(sectionKey)) {
                val positions = index.positionsByKey.get(sectionKey) as ArrayList<Int>
                positions.add(position)
            }

            // An empty _title is replaced by original_title when that is preferred and non-empty,
            // otherwise by title. A missing title becomes an empty string.
            var title = cursor.getString(cursor.getColumnIndex("_title"))
            if (TextUtils.isEmpty(title)) {
                if (preferOriginalTitle) {
                    title = cursor.getString(cursor.getColumnIndex("original_title"))
                    if (TextUtils.isEmpty(title)) {
                        title = cursor.getString(cursor.getColumnIndex("title"))
                        if (title == null) {
                            title = ""
                        }
                    }
                } else {
                    title = cursor.getString(cursor.getColumnIndex("title"))
                    if (title == null) {
                        title = ""
                    }
                }
            }

            val lentTo = cursor.getString(cursor.getColumnIndex("_lent_to"))
            val hasLentTo = !TextUtils.isEmpty(lentTo)
            val hasBoxSet = "1" == cursor.getString(cursor.getColumnIndex("is_box_set_on_server"))

            // Without the disc type column, the row falls back to UNDEFINED above and to the DISC
            // media type here.
            val typeId = if (discTypeIndex >= 0) {
                db.mediaTypeForDiscType(cursor.getInt(discTypeIndex).toString())
            } else {
                MediaType2.DISC
            }

            val item = SectionIndex.SectionItem(
                false,
                title,
                sectionLabel,
                itemId,
                hasLentTo,
                hasBoxSet,
                discItemType,
                typeId
            )

            index.items.add(item)
            index.filteredItems.add(item)
            position++
        } while (cursor.moveToNext())

        // Rewinds to before the first row so the index, which holds this cursor, can start again
        // with moveToNext.
        cursor.moveToPosition(-1)
        return index
    }

    override fun doInBackground(vararg params: Unit) {
        val db = MovieDatabase.instance
        // Sent before the query runs, ahead of any result notification.
        db.notifyMovieChanged(boxSetId)

        var cursor: Cursor? = null
        try {
            cursor = db.queryItems(true, boxSetId)
            val sortCode = AppSettings.getInstance().preferences.getInt(
                "sort_item_position",
                AppSettings.defaultSortField.code
            )
            val sortField = SortField.Companion.fromCode(sortCode)
            val preferOriginalTitle = AppSettings.getInstance().defaultPreferences.getBoolean(
                SettingKey.PREFER_ORIGINAL_TITLE.name,
                SettingsDefaults.INSTANCE.getShowHidden()
            )
            // boxSetId is passed unchanged to the query but stored as currentSection, with null
            // mapped to an empty string.
            val result = buildItems(cursor!!, sortField, preferOriginalTitle, boxSetId ?: "")
            db.dbListener = result
            db.setLookupProvider(null)
            db.notifyItemUpdated(null)
        } catch (e: Exception) {
            cursor?.close()
            db.dbListener = null
            db.setLookupProvider(null)
            db.notifyItemUpdated(e.message)
        }
    }
}

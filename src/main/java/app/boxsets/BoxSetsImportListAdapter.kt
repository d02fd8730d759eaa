/*
 * Shows the discs listed as missing from box sets and reports selection toggles and row taps
 * through ItemActionListener. Building the adapter creates one ListItemData per matching disc and
 * starts one background thread. Binding a queued row adds it to pendingQueue and signals the
 * latch. The worker polls that queue, downloads a cropped thumbnail, works out a CollectionStatus
 * from sync state and the movie database, clears queued, and posts notifyItemChanged so the row
 * rebinds without queuing again. cancel() ends the loop, and the worker then recycles every
 * thumbnail.
 */
package app.boxsets

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import api.request.SyncManager
import app.core.AppSettings
import app.core.CoverImageUtils
import app.core.SignalLatch
import app.database.MovieDatabase
import app.model.Country
import app.model.CoverInfo.CoverSize
import app.model.Disc
import app.settings.SettingKey
import app.settings.SettingsDefaults
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * boxSetItems and missingBoxSetsChildren share keys; each value list holds idOnServer values of
 * children inside that key's box set.
 */
class BoxSetsImportListAdapter(
    private val fragmentWeakRef: WeakReference<out Fragment>,
    private val listener: ItemActionListener,
    boxSetItems: HashMap<String, Disc>,
    missingBoxSetsChildren: HashMap<String, ArrayList<String>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Order here is the display order, and worker updates look up positions in it by identity.
     */
    val items = ArrayList<ListItemData>()
    /**
     * Shared by the UI thread and the worker; every read and write happens inside
     * synchronized(pendingQueue).
     */
    private val pendingQueue = LinkedList<ListItemData>()
    private val signal = SignalLatch(true)
    /**
     * Set by cancel() and read by the worker between steps; the worker sets it back to false once
     * its loop ends.
     */
    private var cancelled = false
    /**
     * Read once, so a later change to the setting only takes effect in a new adapter.
     */
    private val preferOriginalTitle = AppSettings.getInstance().getPreferences()
        .getBoolean(SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.preferOriginalTitleDefault())

    init {
        // Example: key K lists [a, b] and K's box set holds discs a and c, so one row is added for
        // a; a key with no box set adds nothing, and an id listed twice adds two rows.
        for ((key, values) in missingBoxSetsChildren) {
            for (v in values) {
                val boxSet: Disc? = boxSetItems[key]

                if (boxSet != null) {
                    for (disc in boxSet.boxSet.items) {
                        if (disc.idOnServer == v) {
                            items.add(ListItemData(disc))
                        }
                    }
                }
            }
        }

        // Each adapter instance owns one worker thread from here until cancel().
        startWorker()
    }

    enum class CollectionStatus {
        UNDEFINED,
        NOT_IN_COLLECTION,
        SIMILAR_IN_COLLECTION,
        ADDING_TO_COLLECTION
    }

    /**
     * Mutated by both the worker and the UI thread; queued means the thumbnail and status still
     * need loading, and rows start selected.
     */
    class ListItemData(val item: Disc) : Serializable {
        var thumbnail: Bitmap? = null
        var status = CollectionStatus.UNDEFINED
        var selected = true
        var queued = true
    }

    /**
     * Click handlers read the row from rootView.tag, which onBindViewHolder sets, so a recycled
     * view always acts on its current row.
     */
    inner class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val thumbnailView: ImageView = rootView.findViewById(R.id.thumb)
        val emptyThumbnail: ImageView = rootView.findViewById(R.id.empty_thumb)
        val aboveTitleText: TextView = rootView.findViewById(R.id.details_above_title)
        val titleText: TextView = rootView.findViewById(R.id.title)
        val belowTitleText: TextView = rootView.findViewById(R.id.details_below_title)
        val selectIcon: ImageView = rootView.findViewById(R.id.select_button_icon)
        val loadingProgress: ProgressBar = rootView.findViewById(R.id.status_loading_placeholder)
        val selectButton: RelativeLayout = rootView.findViewById(R.id.select_button)

        init {
            selectButton.setOnClickListener {
                toggleSelection(rootView.tag as ListItemData)
            }

            rootView.setOnClickListener {
                openItem(rootView.tag as ListItemData)
            }
        }
    }

    /**
     * UNDEFINED and ADDING_TO_COLLECTION map to -1, which shows the progress bar instead of a
     * selection icon.
     */
    private fun bindStatusIcons(holder: ItemViewHolder, item: ListItemData) {
        val drawable = when (item.status) {
            CollectionStatus.NOT_IN_COLLECTION -> if (item.selected) R.drawable.mark_selected_g else R.drawable.mark_not_selected
            CollectionStatus.SIMILAR_IN_COLLECTION -> if (item.selected) R.drawable.mark_selected_y else R.drawable.mark_not_selected_y
            CollectionStatus.UNDEFINED -> -1
            CollectionStatus.ADDING_TO_COLLECTION -> -1
        }

        if (drawable != -1) {
            holder.selectIcon.visibility = View.VISIBLE
            holder.selectIcon.setImageResource(drawable)
            holder.loadingProgress.visibility = View.GONE
        } else {
            holder.selectIcon.visibility = View.GONE
            holder.loadingProgress.visibility = View.VISIBLE
        }

        if (item.thumbnail != null) {
            holder.thumbnailView.visibility = View.VISIBLE
            holder.thumbnailView.setImageBitmap(item.thumbnail)
            holder.emptyThumbnail.visibility = View.GONE
        } else {
            // Setting a null bitmap clears any image left over from the row this recycled view
            // showed before.
            holder.thumbnailView.visibility = View.VISIBLE
            holder.thumbnailView.setImageBitmap(null)
            holder.emptyThumbnail.visibility = View.GONE
        }
    }

    private fun toggleSelection(item: ListItemData) {
        // Rows that are being synced can't be toggled.
        if (item.status == CollectionStatus.ADDING_TO_COLLECTION) {
            return
        }

        item.selected = !item.selected
        notifyItemChanged(items.indexOf(item))

        listener.onSelectionChanged(item.item.idOnServer)
    }

    private fun openItem(item: ListItemData) {
        listener.onItemOpened(item.item.idOnServer)
    }

    /**
     * Ends the worker thread, which then recycles the rows' thumbnails.
     */
    fun cancel() {
        // Signalling after the flag is set lets a waiting worker wake, see cancelled, and leave
        // its loop.
        cancelled = true
        signal.signal()
    }

    private fun startWorker() {
        Thread {
            downloadThumbnails()
        }.start()
    }

    // Background loop: loads thumbnails and collection status for queued items
    private fun downloadThumbnails() {
        while (true) {
            try {
                // Returns once a bind has signalled; an interrupt just falls through to the cancel
                // check.
                signal.await()
            } catch (ignored: InterruptedException) {

            }

            if (cancelled) {
                break
            }

            var item: ListItemData? = null

            synchronized(pendingQueue) {
                item = pendingQueue.poll()
            }

            if (item == null) {
                // The reset happens under the same lock that onBindViewHolder holds while adding
                // and signalling, so a row queued in between is not missed.
                synchronized(pendingQueue) { if (pendingQueue.isEmpty()) signal.reset() }
                continue
            }

            // A row bound twice before the worker reached it sits in the queue twice; the second
            // poll finds queued false, skips loading and only refreshes the row.
            if (item != null && item!!.queued) {
                if (item!!.thumbnail == null) {
                    // Screens below hdpi use the THUMB cover and denser screens BIG_THUMB; a
                    // missing entry for that size throws.
                    val thumbnailData = (if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) {
                        item!!.item.coverInfo.covers[CoverSize.THUMB]
                    } else {
                        item!!.item.coverInfo.covers[CoverSize.BIG_THUMB]
                    })!!

                    // Only positive width and height are passed with true; otherwise false is
                    // passed with the same values.
                    if (thumbnailData.width > 0 && thumbnailData.height > 0) {
                        item!!.thumbnail = CoverImageUtils.downloadAndCrop(thumbnailData.url, true, thumbnailData.width, thumbnailData.height)
                    } else {
                        item!!.thumbnail = CoverImageUtils.downloadAndCrop(thumbnailData.url, false, thumbnailData.width, thumbnailData.height)
                    }
                }

                val imdbId = item!!.item.imdbId

                // The checks run in order and the first match wins: an id with a disc in the
                // database that hasSeriesDiscForImdb reports gives NOT_IN_COLLECTION even when
                // isImdbIdKnown would also be true.
                if (SyncManager.isItemSyncing(item!!.item.idOnServer)) {
                    item!!.status = CollectionStatus.ADDING_TO_COLLECTION
                } else if (imdbId.isNullOrEmpty() || imdbId == "tt0000000") {
                    item!!.status = CollectionStatus.NOT_IN_COLLECTION
                }
                else if (MovieDatabase.hasSeriesDiscForImdb(imdbId)) {
                    item!!.status = CollectionStatus.NOT_IN_COLLECTION
                }
                else if (MovieDatabase.isImdbIdKnown(imdbId)) {
                    item!!.status = CollectionStatus.SIMILAR_IN_COLLECTION
                }
                else {
                    item!!.status = CollectionStatus.NOT_IN_COLLECTION
                }
            }

            // Cleared before the UI update so the rebind it causes does not queue the row again.
            item!!.queued = false

            if (cancelled) {
                break
            }

            // With no fragment or activity the row is left unrefreshed, but the loop keeps
            // running.
            val activity = fragmentWeakRef.get()?.activity ?: continue

            activity.runOnUiThread {
                if (item != null) {
                    // The position is looked up when the UI code runs, since filterItems may have
                    // moved or removed the row.
                    notifyItemChanged(items.indexOf(item!!))
                }
            }
        }

        cancelled = false

        // Runs only after the loop ends; bitmaps that are already recycled are skipped.
        for (item in items) {
            if (item.thumbnail != null && !item.thumbnail!!.isRecycled) {
                item.thumbnail!!.recycle()
            }
        }
    }

    interface ItemActionListener {
        fun onSelectionChanged(id: String)
        fun onItemOpened(id: String)
    }

    /**
     * Kept rows get queued = true, so their next bind reloads the status; a loaded thumbnail stays
     * non-null and is not downloaded again.
     */
    fun filterItems() {
        synchronized(items) {
            val newItems = ArrayList<ListItemData>()

            for (item in items) {
                val exists = MovieDatabase.checkDiscItemExists(item.item.idOnServer)
                exists.hasError()

                // A result of exactly false, or a failed lookup, keeps the row. Otherwise a true or null value removes it.
                if (exists.hasError() || exists.value == false) {
                    item.queued = true
                    newItems.add(item)
                }
            }

            items.clear()
            items.addAll(newItems)
        }

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemViewHolder
        val item = items[position]

        // The original title is used only when the setting is on and the value is non-empty;
        // otherwise sortTitle.
        itemHolder.titleText.text = if (preferOriginalTitle && !TextUtils.isEmpty(item.item.originalTitle)) item.item.originalTitle else item.item.sortTitle
        itemHolder.rootView.tag = item

        // The type label is used only when the disc has at least one disc type.
        val type = (if (item.item.discTypes.size > 0) item.item.discItemType.label else "")
        val edition = item.item.edition

        // Example: type "Blu-ray" with edition "Special" gives "Blu-ray, Special"; with the type
        // empty, only the trimmed edition is shown.
        itemHolder.aboveTitleText.text = if (TextUtils.isEmpty(type) && !TextUtils.isEmpty(edition))
            edition!!.trim()
        else if (!TextUtils.isEmpty(type) && TextUtils.isEmpty(edition))
            type.trim()
        else if (TextUtils.isEmpty(type) && TextUtils.isEmpty(edition))
            ""
        else
            "$type, $edition".trim()

        // An UNDEFINED country leaves the text empty instead of looking up a string resource.
        val country = if (item.item.releaseCountry == Country.UNDEFINED) "" else itemHolder.rootView.context.getString(item.item.releaseCountry.nameResId)
        val year = if (item.item.hasProductionYear()) item.item.productionYear.toString() else ""

        // Combined the same way as the line above the title, e.g. a country with year 1999 gives
        // "country, 1999".
        itemHolder.belowTitleText.text = if (TextUtils.isEmpty(country) && !TextUtils.isEmpty(year))
            year.trim()
        else if (!TextUtils.isEmpty(country) && TextUtils.isEmpty(year))
            country.trim()
        else if (TextUtils.isEmpty(country) && TextUtils.isEmpty(year))
            ""
        else
            "$country, $year".trim()

        // Both branches show the current icons, and a queued row is also handed to the worker,
        // which refreshes it when done.
        if (item.queued) {
            bindStatusIcons(itemHolder, item)
            synchronized(pendingQueue) {
                pendingQueue.add(item)
                signal.signal()
            }
        } else {
            bindStatusIcons(itemHolder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated without attaching to parent, as RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search_item_fragment_list_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}

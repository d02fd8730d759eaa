/*
 * Shows scanned search results (discs, movies and TV series) in a RecyclerView, lets the user
 * select or open each row, and fills in each row's thumbnail and collection status from a
 * background thread. The constructor seeds one ItemState per server id, queues every item and
 * starts a single worker thread; onBindViewHolder queues the item again when its state is missing
 * or marked for reload. The worker polls the shared queue, downloads a thumbnail, checks the local
 * database and sync state, stores the result in itemStates and posts a row refresh to the
 * fragment's activity on the UI thread. itemStates and pendingItems are shared between the UI
 * thread and the worker, each guarded by its own monitor. cancel() ends the loop, and the worker
 * then recycles every stored thumbnail.
 */
package app.barcodescanner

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

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp

import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo.CoverSize
import app.model.Disc
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries

import app.core.AppSettings
import app.core.CoverImageUtils
import app.core.SignalLatch

import app.database.MovieDatabase

import api.request.SyncManager

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedList

/**
 * items is the displayed list, indexed by adapter position; alreadyAcceptedItems holds server ids
 * that the worker treats as already in the collection; mode and discsOnly are used only to decide
 * which rows start selected.
 */
class SearchResultAdapter(
    private val fragmentWeakRef: WeakReference<out Fragment>,
    private val items: ArrayList<Disc>,
    private val alreadyAcceptedItems: ArrayList<String>,
    private val listener: SelectionListener,
    private val mode: BatchScanResultsFragment.Mode,
    private val discsOnly: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Per-item load and selection state keyed by idOnServer; when two items share an id, the first
     * one added keeps the entry. Both threads use it, and lookups and inserts after construction
     * are wrapped in synchronized(itemStates).
     */
    val itemStates = HashMap<String, ItemState>()
    /**
     * Items waiting for the worker; every add and poll happens inside synchronized(pendingItems),
     * and the same item may be queued more than once.
     */
    private val pendingItems = LinkedList<BaseCollectionItem>()
    /**
     * Wakes the worker: producers signal it after queueing, and the worker resets it only when it
     * finds the queue empty.
     */
    private val workSignal = SignalLatch(true)
    /**
     * Set by cancel() and checked by the worker after each wait and before posting a refresh; the
     * worker clears it again once its loop has ended.
     */
    private var cancelled = false

    /**
     * Collection status of a row as decided by the worker; UNDEFINED until the first load
     * finishes, and both UNDEFINED and ADDING_TO_COLLECTION show the loading bar instead of an
     * icon.
     */
    enum class CollectionStatus {
        UNDEFINED,
        NOT_IN_COLLECTION,
        IN_COLLECTION,
        SIMILAR_IN_COLLECTION,
        ADDING_TO_COLLECTION
    }

    /**
     * Row views for one result; both click handlers read the item from itemView.tag, which
     * onBindViewHolder sets before the row is shown.
     */
    inner class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbView: ImageView = itemView.findViewById(R.id.thumb)
        val emptyThumbView: ImageView = itemView.findViewById(R.id.empty_thumb)
        val aboveTitleText: TextView = itemView.findViewById(R.id.details_above_title)
        val titleText: TextView = itemView.findViewById(R.id.title)
        val belowTitleText: TextView = itemView.findViewById(R.id.details_below_title)
        val selectButton: RelativeLayout = itemView.findViewById(R.id.select_button)
        val selectIcon: ImageView = itemView.findViewById(R.id.select_button_icon)
        val loadingBar: ProgressBar = itemView.findViewById(R.id.status_loading_placeholder)

        init {
            // The select button toggles selection, while a tap anywhere else on the row opens the
            // item through the listener.
            selectButton.setOnClickListener { v ->
                val item = itemView.tag as BaseCollectionItem
                toggleItem(item)
            }
            itemView.setOnClickListener { v ->
                val item = itemView.tag as BaseCollectionItem
                openItem(item)
            }
        }
    }

    init {
        // Builds the initial state for every item before the worker starts, so first binds
        // normally find a state with loadPending still true.
        var idx = 0
        for (item in items) {
            val index = idx
            idx += 1
            val itemState = ItemState(item)
            // && binds tighter than ||, so a row starts selected when the mode is AddDiscs and
            // discsOnly is set, or when it is a preferred release; AddDiscs with discsOnly false
            // and a non-preferred release starts unselected.
            itemState.selected = mode == BatchScanResultsFragment.Mode.AddDiscs && discsOnly || isPreferredRelease(item)
            itemState.position = index
            // A duplicate id keeps the first state, although every item is still queued below.
            if (!itemStates.containsKey(item.idOnServer)) {
                itemStates[item.idOnServer] = itemState
            }
            synchronized(pendingItems) {
                pendingItems += item
            }
        }
        // Signalling after the queue is filled lets the worker's first await pass with all items
        // already queued.
        workSignal.signal()
        startWorker()
    }

    /**
     * Maps status and selection to the row's icon, or shows the loading bar when no icon applies;
     * selected and unselected variants exist only for NOT_IN_COLLECTION and SIMILAR_IN_COLLECTION,
     * while IN_COLLECTION has a single icon.
     */
    private fun applyStatusIcons(holder: ResultViewHolder, itemState: ItemState) {
        val iconId: Int = when (itemState.status) {
            CollectionStatus.NOT_IN_COLLECTION -> {
                if (itemState.selected) 2131231340
                else 2131231337
            }
            CollectionStatus.IN_COLLECTION -> 2131231336
            CollectionStatus.SIMILAR_IN_COLLECTION -> {
                if (itemState.selected) 2131231341
                else R.drawable.mark_not_selected_y
            }
            else -> -1
        }

        if (iconId != -1) {
            holder.selectIcon.visibility = View.VISIBLE
            holder.selectIcon.setImageResource(iconId)
            holder.loadingBar.visibility = View.GONE
        } else {
            holder.selectIcon.visibility = View.GONE
            holder.loadingBar.visibility = View.VISIBLE
        }
        // Clearing the bitmap drops any cover left over from the row this holder showed before.
        if (itemState.thumbnail != null) {
            holder.thumbView.visibility = View.VISIBLE
            holder.thumbView.setImageBitmap(itemState.thumbnail)
            holder.emptyThumbView.visibility = View.GONE
        } else {
            holder.thumbView.visibility = View.GONE
            holder.thumbView.setImageBitmap(null)
            holder.emptyThumbView.visibility = View.VISIBLE
        }
    }

    /**
     * True only when the release country lists at least one language and equals the country in app
     * settings; a release whose country has no languages is never preferred, even if it matches.
     */
    private fun isPreferredRelease(item: Disc): Boolean {
        return item.releaseCountry.languages.isNotEmpty()
                && AppSettings.getInstance().country == item.releaseCountry
    }

    /**
     * Selection can't change for rows already in the collection or being added, and an item with
     * no state yet is ignored; otherwise the flag flips, the row is rebound and the listener hears
     * of it on the UI thread.
     */
    private fun toggleItem(item: BaseCollectionItem) {
        val itemState: ItemState? = synchronized(itemStates) {
            itemStates[item.idOnServer]
        }
        if (itemState == null) {
            return
        }
        if (itemState.status == CollectionStatus.IN_COLLECTION
            || itemState.status == CollectionStatus.ADDING_TO_COLLECTION
        ) {
            return
        }
        itemState.selected = !itemState.selected
        // indexOf finds the first entry equal to the item, so with duplicates the first matching
        // row is the one rebound.
        notifyItemChanged(items.indexOf(itemState.item))
        listener.onItemSelectionChanged(itemState.item)
    }

    // Background loop that loads thumbnails and collection status of queued items
    private fun startWorker() {
        // Single worker thread started from the constructor; it runs until cancel() sets the flag
        // and signals.
        val adapter = this@SearchResultAdapter
        Thread {
            while (true) {
                try {
                    adapter.workSignal.await()
                } catch (e: InterruptedException) {
                    // ignored
                }
                // Checked right after waking so that cancel(), which signals, ends the loop
                // without taking another item.
                if (adapter.cancelled) break
                val item: BaseCollectionItem?
                synchronized(adapter.pendingItems) {
                    item = adapter.pendingItems.poll()
                }
                // An empty poll reports onQueueEmpty on this worker thread, not the UI thread, and
                // the listener is told again each time the loop finds the queue empty.
                if (item == null) {
                    adapter.listener.onQueueEmpty()
                    // Emptiness is rechecked under the same lock that producers hold while adding
                    // and signalling, so a reset can't slip in after another thread has queued an
                    // item and signalled.
                    synchronized(adapter.pendingItems) {
                        if (adapter.pendingItems.isEmpty()) adapter.workSignal.reset()
                    }
                } else {
                    var itemState: ItemState? = synchronized(adapter.itemStates) {
                        adapter.itemStates[item.idOnServer]
                    }
                    // An item queued from onBindViewHolder may have no state yet; a fresh one is
                    // built here and stored after loading, selected when the mode is AddDiscs or
                    // the item is a preferred release.
                    if (itemState == null) {
                        itemState = ItemState(item)
                        itemState.selected = adapter.mode == BatchScanResultsFragment.Mode.AddDiscs
                                || adapter.isPreferredRelease(item as Disc)
                    }
                    // Work is skipped when loadPending is already false, as happens when the same
                    // item was queued twice; the row is still refreshed below.
                    if (itemState.loadPending) {
                        // A thumbnail already loaded is kept, so a reload started by
                        // markAllForReload only recomputes status.
                        if (itemState.thumbnail == null) {
                            when (item.itemType) {
                                MediaType2.DISC -> {
                                    val disc = item as Disc
                                    // When none of the hdpi to xxxhdpi flags is set the THUMB
                                    // cover is used, otherwise BIG_THUMB.
                                    val coverToDownload = if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) {
                                        disc.coverInfo.covers[CoverSize.THUMB]
                                    } else {
                                        disc.coverInfo.covers[CoverSize.BIG_THUMB]
                                    }!!
                                    // The second argument to downloadAndCrop is true only when the
                                    // cover reports positive dimensions, e.g. 300x420 gives true
                                    // and 0x420 gives false.
                                    itemState.thumbnail = if (coverToDownload.width > 0 && coverToDownload.height > 0) {
                                        CoverImageUtils.downloadAndCrop(coverToDownload.url, true, coverToDownload.width, coverToDownload.height)
                                    } else {
                                        CoverImageUtils.downloadAndCrop(coverToDownload.url, false, coverToDownload.width, coverToDownload.height)
                                    }
                                }
                                MediaType2.MOVIE -> {
                                    val movie = item as MovieItem
                                    if (movie.versions.size > 0) {
                                        // Uses the first version's file of the preferred size and
                                        // falls back to the other size when that one is null;
                                        // series use their first season the same way.
                                        val thumbFile = if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) {
                                            movie.versions[0].thumbFile ?: movie.versions[0].bigThumbFile
                                        } else {
                                            movie.versions[0].bigThumbFile ?: movie.versions[0].thumbFile
                                        }
                                        itemState.thumbnail = CoverImageUtils.downloadAndCrop(thumbFile, false, 0, 0)
                                    }
                                }
                                MediaType2.TV_SERIES -> {
                                    val tvSeries = item as TvSeries
                                    if (tvSeries.seasons.size > 0) {
                                        val thumbFile = if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) {
                                            tvSeries.seasons[0].thumbFile ?: tvSeries.seasons[0].bigThumbFile
                                        } else {
                                            tvSeries.seasons[0].bigThumbFile ?: tvSeries.seasons[0].thumbFile
                                        }
                                        itemState.thumbnail = CoverImageUtils.downloadAndCrop(thumbFile, false, 0, 0)
                                    }
                                }
                                else -> Unit
                            }
                        }
                        // A database reply with an error counts as in the collection, so such rows
                        // end up IN_COLLECTION and unselected; a movie counts only when it exists
                        // and isOnlyOnDisc is false.
                        val inCollection: Boolean = when (item.itemType) {
                            MediaType2.DISC -> {
                                val reply = MovieDatabase.checkDiscItemExists(item.idOnServer)
                                reply.hasError() || reply.value == true
                            }
                            MediaType2.MOVIE -> {
                                val reply = MovieDatabase.checkMovieExists(item.idOnServer)
                                reply.hasError() || (reply.value == true && !MovieDatabase.isOnlyOnDisc(item.idOnServer))
                            }
                            MediaType2.TV_SERIES -> {
                                val reply = MovieDatabase.isTvSeriesItem(item.idOnServer)
                                reply.hasError() || reply.value == true
                            }
                            else -> false
                        }
                        val status: CollectionStatus
                        // Items in alreadyAcceptedItems are treated the same as items found in the
                        // collection and are forced unselected.
                        if (inCollection || adapter.alreadyAcceptedItems.contains(item.idOnServer)) {
                            itemState.selected = false
                            status = CollectionStatus.IN_COLLECTION
                        } else if (SyncManager.isItemSyncing(item.idOnServer)) {
                            status = CollectionStatus.ADDING_TO_COLLECTION
                        } else {
                            // Movies and series take the IMDB entry from remotes, defaulting to an
                            // empty string.
                            val imdbId: String = when (item.itemType) {
                                MediaType2.DISC -> (item as Disc).imdbId
                                MediaType2.MOVIE -> (item as MovieItem).remotes["IMDB"] ?: ""
                                MediaType2.TV_SERIES -> (item as TvSeries).remotes["IMDB"] ?: ""
                                else -> ""
                            }
                            // An empty id or this exact literal skips the database lookup and
                            // gives NOT_IN_COLLECTION.
                            if (TextUtils.isEmpty(imdbId) || "tt0000000" == imdbId) {
                                status = CollectionStatus.NOT_IN_COLLECTION
                            } else {
                                // Only discs can become SIMILAR_IN_COLLECTION: a disc whose IMDB
                                // id is known and has no series disc for it; a series disc for the
                                // id returns NOT_IN_COLLECTION first.
                                status = when (item.itemType) {
                                    MediaType2.DISC -> {
                                        if (MovieDatabase.hasSeriesDiscForImdb(imdbId)) {
                                            CollectionStatus.NOT_IN_COLLECTION
                                        } else if (MovieDatabase.isImdbIdKnown(imdbId)) {
                                            CollectionStatus.SIMILAR_IN_COLLECTION
                                        } else {
                                            CollectionStatus.NOT_IN_COLLECTION
                                        }
                                    }
                                    MediaType2.MOVIE, MediaType2.TV_SERIES -> CollectionStatus.NOT_IN_COLLECTION
                                    else -> TODO("Implement for ${item.itemType}")
                                }
                            }
                        }
                        itemState.status = status
                        if (item.itemType == MediaType2.DISC) {
                            itemState.hasBoxSet = (item as Disc).boxSet.isBoxSet
                        }
                    }
                    // Cleared even when no load was done, so later passes for the same state skip
                    // the work until markAllForReload sets it again.
                    itemState.loadPending = false
                    synchronized(adapter.itemStates) {
                        // Only a state built above is new here; an entry already present is not
                        // replaced.
                        if (!adapter.itemStates.containsKey(item.idOnServer)) {
                            adapter.itemStates[item.idOnServer] = itemState
                        }
                    }
                    // Checked again after the slow loads so a cancel during them posts no refresh.
                    if (adapter.cancelled) break
                    // If the fragment is gone or detached from its activity, the refresh is
                    // skipped and the loop moves on to the next item; the state stays stored.
                    val fragment = adapter.fragmentWeakRef.get() ?: continue
                    val activity = fragment.activity ?: continue
                    activity.runOnUiThread {
                        SearchResultAdapter.refreshItem(item, adapter)
                    }
                }
            }
            // Runs once the loop breaks: the flag is cleared and every stored thumbnail not yet
            // recycled is recycled.
            adapter.cancelled = false
            for ((_, value) in adapter.itemStates) {
                val bitmap = value.thumbnail
                if (bitmap != null && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }.start()
    }

    /**
     * Signalling after setting the flag wakes a waiting worker so it can see the flag and exit.
     */
    fun cancel() {
        cancelled = true
        workSignal.signal()
    }

    /**
     * Marks every state for reload and rebinds all rows; each bind then queues its item again,
     * which refreshes status while keeping existing thumbnails.
     */
    fun markAllForReload() {
        synchronized(itemStates) {
            for ((_, itemState) in itemStates) {
                itemState.loadPending = true
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Fills the text from items[position] right away, then shows the stored state or, when it is
     * missing or marked for reload, queues the item for the worker.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ResultViewHolder
        val disc = items[position]
        val fullTitle = when (disc.itemType) {
            MediaType2.DISC -> {
                val discBox = disc
                // A disc gets the box-set label appended when it is a box set or has a non-empty
                // box-set title, giving "Title (label)".
                if (discBox.boxSet.isBoxSet || !discBox.boxSet.title.isNullOrEmpty()) {
                    discBox.sortTitle + " (" + holder.itemView.context.getString(R.string.settings_boxsets) + ")"
                } else {
                    discBox.sortTitle
                }
            }
            else -> disc.sortTitle
        }
        holder.titleText.setText(fullTitle)
        holder.itemView.tag = disc
        when (disc.itemType) {
            MediaType2.DISC -> {
                var goodDiscType = ""
                // The disc type label is used only when the disc lists at least one type.
                if (disc.discTypes.size > 0) {
                    goodDiscType = disc.discItemType.label
                }
                var edition = disc.edition
                // Joins type and edition with a comma when both are present, e.g. type "X" and
                // edition "Y" give "X, Y"; with one present that one is trimmed, and with none the
                // line is empty.
                var firstSub: String = when {
                    TextUtils.isEmpty(goodDiscType) && !TextUtils.isEmpty(edition) ->
                        edition!!.trim()
                    !TextUtils.isEmpty(goodDiscType) && TextUtils.isEmpty(edition) ->
                        goodDiscType.trim()
                    TextUtils.isEmpty(goodDiscType) && TextUtils.isEmpty(edition) -> ""
                    else -> "$goodDiscType, $edition".trim()
                }
                holder.aboveTitleText.setText(firstSub)

                // The country name is omitted for Country.UNDEFINED and the year when
                // hasProductionYear is false; the two are joined like the line above.
                var renderedCountry = if (disc.releaseCountry === Country.UNDEFINED) {
                    ""
                } else {
                    holder.itemView.context.getString(disc.releaseCountry.nameResId)
                }
                var year = if (disc.hasProductionYear()) {
                    "" + disc.productionYear
                } else {
                    ""
                }
                var belowTitle: String = when {
                    TextUtils.isEmpty(renderedCountry) && !TextUtils.isEmpty(year) ->
                        year.trim()
                    !TextUtils.isEmpty(renderedCountry) && TextUtils.isEmpty(year) ->
                        renderedCountry.trim()
                    TextUtils.isEmpty(renderedCountry) && TextUtils.isEmpty(year) -> ""
                    else -> "$renderedCountry, $year".trim()
                }
                holder.belowTitleText.setText(belowTitle)
            }
            MediaType2.MOVIE -> {
                val movie = disc as MovieItem
                // A production year of -1 or 1900 is shown as blank.
                val year = if (movie.productionYear == -1 || disc.productionYear == 1900) "" else disc.productionYear.toString()
                holder.aboveTitleText.setText(year)
                // The line below the title formats trailerUrl into the also_known_as string and
                // stays empty when trailerUrl is empty.
                var otherTitle = if (TextUtils.isEmpty(disc.trailerUrl)) {
                    ""
                } else {
                    String.format(holder.itemView.context.getString(R.string.also_known_as), disc.trailerUrl)
                }
                holder.belowTitleText.setText(otherTitle)
            }
            MediaType2.TV_SERIES -> {
                val list = ArrayList<String>()
                val tvSeries = disc as TvSeries
                // Series details list the country (except UNDEFINED and ANY), originalNetwork and
                // year, skipping empty parts, so country and year alone give "<country>, <year>".
                val country = if (tvSeries.settingsCountry != Country.UNDEFINED && tvSeries.settingsCountry != Country.ANY) {
                    holder.itemView.context.getString(tvSeries.settingsCountry.nameResId)
                } else {
                    ""
                }
                // The year is blank when pendingCount is -1 or the year is 1900.
                val year = if (tvSeries.pendingCount == -1 || disc.productionYear == 1900) "" else disc.productionYear.toString()
                if (!TextUtils.isEmpty(country)) {
                    list += country
                }
                if (!TextUtils.isEmpty(tvSeries.originalNetwork)) {
                    list += tvSeries.originalNetwork!!
                }
                if (!TextUtils.isEmpty(year)) {
                    list += year
                }
                holder.aboveTitleText.setText(list.joinToString(", "))
                // Cleared explicitly because the holder may have shown a disc's or movie's second
                // line before.
                holder.belowTitleText.setText("")
            }
            else -> TODO("Implement for ${disc.itemType}")
        }
        val itemState: ItemState? = synchronized(itemStates) {
            itemStates[disc.idOnServer]
        }
        // No state yet: show the placeholder thumbnail and loading bar and queue the item; the
        // worker builds the state.
        if (itemState == null) {
            holder.loadingBar.visibility = View.VISIBLE
            holder.selectIcon.visibility = View.GONE
            holder.thumbView.visibility = View.GONE
            holder.emptyThumbView.visibility = View.VISIBLE
            synchronized(pendingItems) {
                pendingItems += disc
                workSignal.signal()
            }
        } else if (itemState.loadPending) {
            applyStatusIcons(holder, itemState)
            synchronized(pendingItems) {
                pendingItems += disc
                workSignal.signal()
            }
        } else {
            applyStatusIcons(holder, itemState)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.search_item_fragment_list_item, parent, false)
        return ResultViewHolder(view)
    }

    private fun openItem(item: BaseCollectionItem) {
        listener.onItemOpened(item)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Callbacks for the owner: selection changes and row opens arrive on the UI thread from
     * clicks, while onQueueEmpty arrives on the worker thread.
     */
    interface SelectionListener {
        fun onItemSelectionChanged(item: BaseCollectionItem)
        fun onItemOpened(item: BaseCollectionItem)
        fun onQueueEmpty()
    }

    /**
     * Mutable per-item state written by the worker and by toggleItem; position is set only in the
     * constructor and stays -1 for states the worker creates.
     */
    class ItemState(val item: BaseCollectionItem) : Serializable {
        var thumbnail: Bitmap? = null
        var selected = false
        var hasBoxSet = false
        var status = CollectionStatus.UNDEFINED
        /**
         * True until the worker has processed the item once; markAllForReload sets it back to
         * true.
         */
        var loadPending = true
        var position: Int = -1
    }

    companion object {
        /**
         * Called through runOnUiThread from the worker so notifyItemChanged runs on the UI thread;
         * the row is found by indexOf on items.
         */
        private fun refreshItem(item: BaseCollectionItem, adapter: SearchResultAdapter) {
            adapter.notifyItemChanged(adapter.items.indexOf(item))
        }
    }
}

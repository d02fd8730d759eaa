/*
 * Shows search results in a RecyclerView and fills in each row's status icon and cover thumbnail
 * from a background worker thread. When a row is bound and its item has no finished state, the
 * item goes on a shared queue and the latch is signalled. A single thread, started at
 * construction, waits on that latch. It downloads the thumbnail, asks the local database and the
 * sync manager whether the item is already in the collection, stores an ItemState keyed by server
 * id, and posts a row refresh on the UI thread. The select button toggles one selection across all
 * states, and cancel makes the worker recycle every cached bitmap and exit.
 */
package app.search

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
import app.model.CoverInfo
import app.model.Disc
import app.model.MediaType2 as MediaType
import app.model.MovieItem as Movie
import app.model.TvSeries

import app.core.CoverImageUtils
import app.core.SignalLatch

import app.database.MovieDatabase

import api.request.SyncManager

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedList

class SearchResultsAdapter(
    fragmentWeakRef: WeakReference<out Fragment>,
    private val items: ArrayList<BaseCollectionItem>,
    private val listener: OnItemActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read by the worker thread and by toggleSelection; once the fragment is gone, row refreshes
     * and done-button updates are skipped.
     */
    private val fragmentRef = fragmentWeakRef
    /**
     * Keyed by idOnServer. The worker thread inserts entries and the UI thread reads them, so
     * lookups and iterations lock on this map.
     */
    val itemStates = HashMap<String, SearchResultsAdapter.ItemState>()
    /**
     * FIFO of items waiting for the worker. It can hold duplicates, because every bind of a row
     * without a finished state enqueues the item again.
     */
    private val pendingQueue = LinkedList<BaseCollectionItem>()
    /**
     * Producers signal it after enqueuing, and the worker waits on it and resets it once the queue
     * is drained.
     */
    private val loader: SignalLatch
    /**
     * Set on the UI thread by cancel; the worker reads it and clears it before shutting down.
     */
    private var cancelled = false

    /**
     * The latch must exist before the thread starts, because the loop awaits it immediately.
     */
    init {
        loader = SignalLatch(true)
        startLoader()
    }

    /**
     * Every row uses the same layout, so viewType is not consulted.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.search_item_fragment_list_item,
            parent,
            false
        )
        return ItemViewHolder(view)
    }

    /**
     * Fills the text fields from the item's type first, then the icon and thumbnail from its
     * loaded state, queuing a load when none is finished.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as SearchResultsAdapter.ItemViewHolder
        val item: BaseCollectionItem? = this.items[position]
        // A disc title gets the localized box-set label appended unless its box set has no items
        // and also no title. A disc with an empty box set that still has a title gets the suffix.
        itemHolder.title.text = if (item!!.itemType !== MediaType.DISC) item.sortTitle else {
            val boxset: Disc? = item as Disc?
            if (!boxset!!.boxSet.hasItems && boxset!!.boxSet.title.isNullOrEmpty()) item!!.sortTitle else (item
                .sortTitle + " (" + itemHolder.itemView.context.getString(R.string.settings_boxsets) + ")")
        }
        // Click handlers in ItemViewHolder read the item back from this tag instead of using the
        // adapter position.
        itemHolder.itemView.tag = item
        when (item!!.itemType) {
            MediaType.DISC -> {
                val disc = item as Disc
                // The media-type label is used only when the disc has at least one disc type.
                val mediaTypes =
                    if (disc.discTypes.size > 0) disc.discItemType.label else ""
                val edition = disc.edition
                // Joins the two optional parts, skipping empty ones: label L with edition E gives
                // "L, E", and only E gives E trimmed.
                val options = if (TextUtils.isEmpty(mediaTypes) && !TextUtils.isEmpty(edition)) {
                    edition!!.trim()
                } else if (!TextUtils.isEmpty(mediaTypes) && TextUtils.isEmpty(edition)) {
                    mediaTypes.trim()
                } else if (TextUtils.isEmpty(mediaTypes) && TextUtils.isEmpty(edition)) {
                    ""
                } else {
                    (mediaTypes + ", " + edition).trim()
                }
                itemHolder.detailsAboveTitle.text = options
                // An UNDEFINED release country shows as blank; any other country shows its
                // localized name.
                val country =
                    if (disc.releaseCountry === Country.UNDEFINED) "" else itemHolder.itemView.context.getString(
                        disc.releaseCountry.nameResId
                    )
                val productionYear =
                    if (disc.hasProductionYear()) disc.productionYear.toString() else ""
                // Same joining as above: country C with year Y gives "C, Y", and only one of them
                // gives that value alone.
                val details = if (TextUtils.isEmpty(country) && !TextUtils.isEmpty(
                        productionYear
                    )
                ) {
                    productionYear.trim()
                } else if (!TextUtils.isEmpty(country) && TextUtils.isEmpty(productionYear)) {
                    country.trim()
                } else if (TextUtils.isEmpty(country) && TextUtils.isEmpty(productionYear)) {
                    ""
                } else {
                    "$country, $productionYear".trim()
                }
                itemHolder.detailsBelowTitle.text = details
            }
            MediaType.MOVIE -> {
                val movie = item as Movie
                // Both -1 and 1900 are treated as "no year", so the field stays blank.
                val year = if (movie.productionYear != -1 && movie.productionYear != 1900) {
                    movie.productionYear.toString()
                } else {
                    ""
                }
                itemHolder.detailsAboveTitle.text = year
                // When trailerUrl is non-empty, it fills the also_known_as format string;
                // otherwise the line is blank.
                itemHolder.detailsBelowTitle.text = if (TextUtils.isEmpty(item.trailerUrl)) {
                    ""
                } else {
                    String.format(
                        itemHolder.itemView.context.getString(R.string.also_known_as),
                        item.trailerUrl
                    )
                }
            }
            MediaType.TV_SERIES -> {
                // Non-empty parts are collected in the order country, network, date and then
                // joined, so country C and network N alone give "C, N".
                val detailParts = ArrayList<String>()
                val series = item as TvSeries
                val country =
                    if (series.settingsCountry === Country.UNDEFINED || series.settingsCountry === Country.ANY) {
                        ""
                    } else {
                        itemHolder.itemView.context.getString(series.settingsCountry.nameResId)
                    }
                // As with movie years, -1 and 1900 in pendingCount produce no label.
                val dateLabel = if (series.pendingCount != -1 && series.pendingCount != 1900) {
                    series.pendingCount.toString()
                } else {
                    ""
                }
                if (!TextUtils.isEmpty(country)) detailParts.add(country)
                if (!TextUtils.isEmpty(series.originalNetwork)) detailParts.add(series.originalNetwork!!)
                if (!TextUtils.isEmpty(dateLabel)) detailParts.add(dateLabel)
                itemHolder.detailsAboveTitle.text =
                    detailParts.joinToString(", ")
                itemHolder.detailsBelowTitle.text = ""
            }
            else -> TODO("Implement for " + item.itemType)
        }
        // The worker thread may be inserting into the map right now, so the lookup is locked.
        var state: SearchResultsAdapter.ItemState?
        synchronized(this.itemStates) {
            state = this.itemStates.get(item.idOnServer)
        }
        // No state yet: show the spinner and the empty cover, then queue the item. The add and
        // signal happen under the queue lock, which the worker also holds while checking for
        // emptiness before a reset, so the request cannot be lost.
        if (state == null) {
            itemHolder.loadingPlaceholder.visibility = View.VISIBLE
            itemHolder.selectIcon.visibility = View.GONE
            itemHolder.thumb.visibility = View.GONE
            itemHolder.emptyThumb.visibility = View.VISIBLE
            synchronized(this.pendingQueue) {
                this.pendingQueue.add(item)
                this.loader.signal()
            }
        } else if (state!!.pending) {
            bindItemState(itemHolder, state)
            synchronized(this.pendingQueue) {
                this.pendingQueue.add(item)
                this.loader.signal()
            }
        } else {
            bindItemState(itemHolder, state)
        }
    }

    /**
     * Returns the movie of the first selected state, or null if nothing is selected.
     * toggleSelection clears other states whenever one becomes selected.
     */
    fun getSelectedMovie(): Movie? {
        synchronized(this.itemStates) {
            for (state in this.itemStates.values) {
                if (state.selected) {
                    return state.movie
                }
            }
        }
        return null
    }


    /**
     * Looks up the row's views once per inflated row and wires both click listeners. As an inner
     * class, it forwards clicks to the adapter's handlers.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView
        val emptyThumb: ImageView
        val detailsAboveTitle: TextView
        val title: TextView
        val detailsBelowTitle: TextView
        val selectButton: RelativeLayout
        val selectIcon: ImageView
        val loadingPlaceholder: ProgressBar

        init {
            this.thumb = view.findViewById(R.id.thumb)
            this.emptyThumb = view.findViewById(R.id.empty_thumb)
            this.detailsAboveTitle = view.findViewById(R.id.details_above_title)
            this.title = view.findViewById(R.id.title)
            this.detailsBelowTitle = view.findViewById(R.id.details_below_title)
            this.selectButton = view.findViewById(R.id.select_button)
            this.selectIcon = view.findViewById(R.id.select_button_icon)
            this.loadingPlaceholder = view.findViewById(R.id.status_loading_placeholder)
            // The select button and the whole row have separate handlers: one toggles selection,
            // the other reports a plain click.
            this.selectButton.setOnClickListener{ v: View? -> onSelectButtonClick(v) }
            view.setOnClickListener{ v: View? -> onRowClick(v) }
        }

        private fun onSelectButtonClick(v: View?) {
            onSelectClicked(this.itemView.tag as BaseCollectionItem)
        }

        private fun onRowClick(v: View?) {
            onRowClicked(this.itemView.tag as BaseCollectionItem)
        }
    }

    /**
     * Maps the selection state to an icon resource, where -1 means no icon and the spinner is
     * shown instead. It then shows the thumbnail or the empty placeholder.
     */
    private fun bindItemState(holder: SearchResultsAdapter.ItemViewHolder, state: SearchResultsAdapter.ItemState?) {
        var iconResId = -1
        when (state!!.selectionState) {
            SearchResultsAdapter.SelectionState.IN_COLLECTION -> {
                iconResId = R.drawable.mark_selected_green_small
            }
            SearchResultsAdapter.SelectionState.NOT_IN_COLLECTION -> {
                // The white variant applies only to NOT_IN_COLLECTION rows; the selected flag
                // picks the marked or unmarked icon.
                iconResId = if (state.selected) R.drawable.mark_selected_white_small else R.drawable.mark_not_selected_w
            }
            SearchResultsAdapter.SelectionState.SIMILAR_IN_COLLECTION -> {
                iconResId = if (state.selected) R.drawable.mark_selected_yellow_small else R.drawable.mark_not_selected_y
            }
            // Rows that are still loading or are being added show no icon and are forced
            // unselected, so they cannot stay selected.
            SearchResultsAdapter.SelectionState.ADDING_TO_COLLECTION, SearchResultsAdapter.SelectionState.UNDEFINED -> {
                iconResId = -1
                state.selected = false
            }
        }

        if (iconResId != -1) {
            holder.selectIcon.visibility = View.VISIBLE
            holder.selectIcon.setImageResource(iconResId)
            holder.loadingPlaceholder.visibility = View.GONE
        } else {
            holder.selectIcon.visibility = View.GONE
            holder.loadingPlaceholder.visibility = View.VISIBLE
        }

        val thumb = state.thumbnail
        // Bitmaps recycled by the worker after cancel are never assigned, since drawing a recycled
        // Bitmap throws.
        if (thumb != null && !thumb.isRecycled) {
            holder.thumb.visibility = View.VISIBLE
            holder.thumb.setImageBitmap(thumb)
            holder.emptyThumb.visibility = View.GONE
        } else {
            holder.thumb.visibility = View.GONE
            // Clearing the bitmap stops a reused view from keeping the previous row's cover.
            holder.thumb.setImageBitmap(null as Bitmap?)
            holder.emptyThumb.visibility = View.VISIBLE
        }
    }

    private fun onRowClicked(item: BaseCollectionItem) {
        notifyItemClicked(item)
    }

    private fun onSelectClicked(item: BaseCollectionItem) {
        toggleSelection(item)
    }

    /**
     * Setting the flag and then signalling wakes a waiting worker so it sees the flag. It then
     * recycles every thumbnail and returns, and nothing in the adapter starts the thread again.
     */
    fun cancel() {
        this.cancelled = true
        synchronized(this.pendingQueue) {
            this.loader.signal()
        }
    }

    // Background thread that loads thumbnails and collection state of queued items
    private fun startLoader() {
        // One worker thread per adapter instance. It ends only through the cancel path inside
        // loadItemsLoop.
        Thread { loadItemsLoop(this) }.start()
    }

    /**
     * Taps are ignored until the worker has stored a state for the item. Items already in the
     * collection or being added cannot be toggled.
     */
    private fun toggleSelection(item: BaseCollectionItem) {
        val owner: Fragment?
        val state: SearchResultsAdapter.ItemState? = synchronized(this.itemStates) {
            itemStates.get(item.idOnServer)
        }
        if (state == null) {
            return
        }

        if (state.selectionState !== SearchResultsAdapter.SelectionState.IN_COLLECTION && state.selectionState !== SearchResultsAdapter.SelectionState.ADDING_TO_COLLECTION) {
            state.selected = !state.selected
            // This flag stays false when the tap deselected the item, so Done is disabled. When
            // the tap selects, the loop visits the tapped state too, and finds it selected.
            // Example: A is selected and B is tapped, so B becomes selected, A is cleared, and the
            // flag is true.
            var anyItemSelected = false
            if (state.selected) {
                // Only one item may be selected at a time
                synchronized(this.itemStates) {
                    for (selectedItemState in this.itemStates.values) {
                        if (state != selectedItemState) {
                            selectedItemState.selected = false
                        }

                        if (!anyItemSelected) {
                            anyItemSelected = selectedItemState.selected
                        }
                    }
                }
            }

            // A full refresh is needed because clearing other selections can change icons on any
            // visible row.
            notifyDataSetChanged()
            owner = fragmentRef.get()
            // The owner is told only if it is still alive and is the movie search screen.
            if (owner is IntentKeys) {
                owner.setDoneEnabled(anyItemSelected)
            }

            // The listener gets the item on both select and deselect; it can read the new state
            // from getSelectedMovie.
            listener.onSelectionChanged(state.item)
        }
    }

    /**
     * The count comes from the list passed in at construction.
     */
    override fun getItemCount(): Int {
        return this.items.size
    }

    private fun notifyItemClicked(item: BaseCollectionItem) {
        listener.onItemClicked(item)
    }

    /**
     * Both callbacks come from click handlers, so they run on the UI thread.
     */
    interface OnItemActionListener {
        fun onItemClicked(item: BaseCollectionItem)
        fun onSelectionChanged(item: BaseCollectionItem)
    }

    /**
     * The worker's result for one item. pending stays true until the worker has processed it, and
     * key and movie are set only during that processing.
     */
    class ItemState(val item: BaseCollectionItem) {
        var thumbnail: Bitmap? = null
        var selected = false
        var pending = true
        var boxSetFlag = false
        var key: String? = null
        var movie: Movie? = null
        var selectionState: SearchResultsAdapter.SelectionState = SearchResultsAdapter.SelectionState.UNDEFINED
    }

    /**
     * UNDEFINED is the value before loading; ADDING_TO_COLLECTION marks an item the sync manager
     * is currently processing.
     */
    enum class SelectionState {
        UNDEFINED,
        NOT_IN_COLLECTION,
        IN_COLLECTION,
        SIMILAR_IN_COLLECTION,
        ADDING_TO_COLLECTION
    }

    companion object {
        /**
         * Lives in the companion and takes the adapter explicitly. It loops until the cancel flag
         * is seen, either after a wake-up or after finishing an item.
         */
        private fun loadItemsLoop(self: SearchResultsAdapter) {
            while (true) {
                try {
                    // An interrupt is swallowed; the loop just re-checks the cancel flag and the
                    // queue.
                    self.loader.await()
                } catch (e: InterruptedException) {
                }

                // On cancel, the flag is cleared, every stored thumbnail is recycled under the map
                // lock, and the thread ends.
                if (self.cancelled) {
                    self.cancelled = false
                    synchronized(self.itemStates) {
                        for (entry in self.itemStates.entries) {
                            val bitmap = entry.value.thumbnail
                            if (bitmap != null && !bitmap.isRecycled) {
                                bitmap.recycle()
                            }
                        }
                    }
                    return
                }

                // poll returns null when the queue is empty.
                val item: BaseCollectionItem? = synchronized(self.pendingQueue) {
                    self.pendingQueue.poll()
                }
                if (item == null) {
                    // The latch is reset only if the queue is still empty and no cancel is
                    // pending. This is checked under the producers' lock, so an item added
                    // meanwhile keeps the latch open.
                    synchronized(self.pendingQueue) {
                        if (self.pendingQueue.isEmpty() && !self.cancelled) self.loader.reset()
                    }
                } else {
                    val cachedState: SearchResultsAdapter.ItemState? = synchronized(self.itemStates) {
                        self.itemStates.get(item.idOnServer)
                    }
                    // A stored state is reused; otherwise a fresh pending state is built. A
                    // duplicate queue entry for a finished item therefore only triggers another
                    // row refresh.
                    val state = cachedState ?: SearchResultsAdapter.ItemState(item)

                    // Only unfinished states are loaded; finished ones skip straight to the
                    // refresh.
                    if (state.pending) {
                        // An existing thumbnail is kept and not downloaded again.
                        if (state.thumbnail == null) {
                            when (item.itemType) {
                                MediaType.DISC -> {
                                    val de = item as Disc
                                    // Screens below hdpi use the THUMB cover and denser screens
                                    // use BIG_THUMB. The crop flag is true only when that cover
                                    // has a positive width and height.
                                    val covers =
                                        if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) de.coverInfo.covers[CoverInfo.CoverSize.THUMB] as CoverInfo? else de.coverInfo.covers[CoverInfo.CoverSize.BIG_THUMB] as CoverInfo?

                                    state.thumbnail =
                                        if (covers!!.width > 0 && covers.height > 0) CoverImageUtils.downloadAndCrop(
                                            covers.url,
                                            true,
                                            covers.width,
                                            covers.height
                                        ) else CoverImageUtils.downloadAndCrop(
                                            covers.url,
                                            false,
                                            covers.width,
                                            covers.height
                                        )
                                }
                                MediaType.MOVIE -> {
                                    val md = item as Movie
                                    if (md.versions.size > 0) {
                                        // Uses the first version only. Low-density screens prefer
                                        // thumbFile and fall back to bigThumbFile; denser screens
                                        // do the reverse.
                                        val url =
                                            if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) if (md.versions[0].thumbFile != null) md.versions[0].thumbFile else md.versions[0].bigThumbFile else if (md.versions[0].bigThumbFile != null) md.versions[0].bigThumbFile else md.versions[0].thumbFile

                                        // Width and height are passed as 0 with the crop flag off.
                                        state.thumbnail = CoverImageUtils.downloadAndCrop(url, false, 0, 0)
                                    }
                                }
                                MediaType.TV_SERIES -> {
                                    val tvse = item as TvSeries
                                    if (tvse.seasons.size > 0) {
                                        // Same density rule as for movies, applied to the first
                                        // season.
                                        val url =
                                            if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) if (tvse.seasons[0].thumbFile != null) tvse.seasons[0].thumbFile else tvse.seasons[0].bigThumbFile else if (tvse.seasons[0].bigThumbFile != null) tvse.seasons[0].bigThumbFile else tvse.seasons[0].thumbFile

                                        state.thumbnail = CoverImageUtils.downloadAndCrop(url, false, 0, 0)
                                    }
                                }
                                else -> {}
                            }
                        }

                        // This default holds unless a later check picks another state.
                        var selectionState: SearchResultsAdapter.SelectionState = SearchResultsAdapter.SelectionState.NOT_IN_COLLECTION
                        val db: MovieDatabase = MovieDatabase
                        val itemId = item.idOnServer

                        // Only a true result counts as present. A movie that exists but is only on
                        // disc is not treated as in the collection.
                        val isInCollection = when (item.itemType) {
                            MediaType.DISC -> {
                                val result = db.checkDiscItemExists(itemId)
                                result.hasError()
                                result.value == true
                            }
                            MediaType.MOVIE -> {
                                val result = db.checkMovieExists(itemId)
                                result.hasError()
                                result.value == true && !db.isOnlyOnDisc(itemId)
                            }
                            MediaType.TV_SERIES -> {
                                val result = db.isTvSeriesItem(itemId)
                                result.hasError()
                                result.value == true
                            }
                            else -> false
                        }

                        // Precedence is: in the collection, then currently syncing, then the IMDB
                        // checks.
                        if (isInCollection) {
                            state.selected = false
                            selectionState = SearchResultsAdapter.SelectionState.IN_COLLECTION
                        } else if (SyncManager.isItemSyncing(itemId)) {
                            selectionState = SearchResultsAdapter.SelectionState.ADDING_TO_COLLECTION
                        } else {
                            // Discs carry the IMDB id directly; movies and series read the "IMDB"
                            // key from remotes, defaulting to empty.
                            val imdbId = when (item.itemType) {
                                MediaType.DISC -> (item as Disc).imdbId
                                MediaType.MOVIE -> (item as Movie).remotes["IMDB"] ?: ""
                                MediaType.TV_SERIES -> (item as TvSeries).remotes["IMDB"] ?: ""
                                else -> ""
                            }
                            // An empty id, or this literal id, skips the IMDB checks and leaves
                            // the item NOT_IN_COLLECTION.
                            if (!TextUtils.isEmpty(imdbId) && "tt0000000" != imdbId) {
                                when (item.itemType) {
                                    MediaType.DISC -> {
                                        // A series disc matching the id keeps the disc
                                        // NOT_IN_COLLECTION; otherwise a known id marks it
                                        // SIMILAR_IN_COLLECTION.
                                        if (db.hasSeriesDiscForImdb(imdbId)) {
                                            selectionState = SearchResultsAdapter.SelectionState.NOT_IN_COLLECTION
                                        } else if (db.isImdbIdKnown(imdbId)) {
                                            selectionState = SearchResultsAdapter.SelectionState.SIMILAR_IN_COLLECTION
                                        } else {
                                            selectionState = SearchResultsAdapter.SelectionState.NOT_IN_COLLECTION
                                        }
                                    }
                                    // Example: a movie whose checkMovieExists is true but which is
                                    // only on disc fails the in-collection test above, and is
                                    // marked SIMILAR_IN_COLLECTION here.
                                    MediaType.MOVIE -> if (db.isOnlyOnDisc(itemId)) {
                                        selectionState = SearchResultsAdapter.SelectionState.SIMILAR_IN_COLLECTION
                                    } else {
                                        selectionState = SearchResultsAdapter.SelectionState.NOT_IN_COLLECTION
                                    }
                                    MediaType.TV_SERIES -> selectionState = SearchResultsAdapter.SelectionState.NOT_IN_COLLECTION
                                    else -> TODO("Implement for " + item.itemType)
                                }
                            } else {
                                selectionState = SearchResultsAdapter.SelectionState.NOT_IN_COLLECTION
                            }
                        }

                        state.selectionState = selectionState
                        // The box-set flag records whether the disc's box set has items.
                        if (item.itemType === MediaType.DISC) {
                            val disc = item as Disc
                            state.boxSetFlag = disc.boxSet.hasItems
                        }

                        state.key = item.idOnServer
                        // movie is the value getSelectedMovie returns for a selected state.
                        state.movie = item as Movie
                    }

                    // Marked finished even when loading was skipped, so later binds stop
                    // re-queuing this item.
                    state.pending = false
                    synchronized(self.itemStates) {
                        // The first stored state for an id wins; a reused cached state is already
                        // in the map.
                        if (!self.itemStates.containsKey(item.idOnServer)) {
                            self.itemStates.put(item.idOnServer, state)
                        }
                    }

                    // Cancel is checked again after the slow download and database work, so
                    // shutdown does not wait for the next wake-up.
                    if (self.cancelled) {
                        self.cancelled = false
                        synchronized(self.itemStates) {
                            for (entry in self.itemStates.entries) {
                                val bitmap = entry.value.thumbnail
                                if (bitmap != null && !bitmap.isRecycled) {
                                    bitmap.recycle()
                                }
                            }
                        }
                        return
                    }

                    // Without a live fragment or activity, the refresh is skipped but the loop
                    // keeps draining the queue.
                    val fragment = self.fragmentRef.get()
                    if (fragment == null) {
                        continue
                    }

                    val activity = fragment.activity
                    if (activity == null) {
                        continue
                    }

                    // Adapter notifications must run on the UI thread.
                    activity.runOnUiThread { notifyItemChanged(item, self) }
                }
            }
        }

        private fun notifyItemChanged(item: BaseCollectionItem, self: SearchResultsAdapter) {
            // The position is found again by equality, because the list may have changed; an item
            // no longer present is ignored.
            val position = self.items.indexOf(item)
            if (position >= 0) self.notifyItemChanged(position)
        }
    }
}

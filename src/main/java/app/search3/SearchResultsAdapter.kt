/*
 * Shows search results for discs, movies and TV series as list rows, and works out each row's
 * thumbnail and collection status on one background thread started when the adapter is built.
 * onBindViewHolder fills the text at once; for any item without a finished ItemState it shows a
 * loading spinner, queues the item on pendingQueue and signals workSignal. The worker takes items
 * off the queue, downloads the thumbnail, queries MovieDatabase and SyncManager, stores the result
 * in itemStates and asks the UI thread to rebind that row. itemStates and pendingQueue are shared
 * between the UI thread and the worker, and each is only touched while holding its own lock.
 */
package app.search3

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import app.core.CoverImageUtils
import app.core.SignalLatch
import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo
import app.model.CoverInfo.CoverSize
import app.model.Disc
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries

import api.request.SyncManager

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp

import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * RecyclerView adapter for search results.
 * Handles thumbnail loading, collection status checking, and selection state management.
 */
class SearchResultsAdapter(
    private val fragmentRef: WeakReference<out Fragment>,
    private val items: ArrayList<BaseCollectionItem>,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Keyed by idOnServer and read under its own lock by both threads. Only the worker adds
     * entries, and only if the key is absent, so each item keeps one ItemState object for the
     * adapter's life, and reloads change that object in place.
     */
    val itemStates = HashMap<String, ItemState>()
    /**
     * FIFO of items waiting for the worker. The same item can be queued more than once, because
     * every bind of a still-loading item queues it again; a later copy only sets loading to false
     * again and triggers one more rebind.
     */
    private val pendingQueue: LinkedList<BaseCollectionItem> = LinkedList()
    /**
     * Set by stopWorker; the worker checks it after each wake-up and again before posting each UI
     * update.
     */
    private var stopped = false

    // Must be initialized before init starts the worker thread, which uses it.
    private val workSignal = SignalLatch(true)

    /**
     * startWorker is private and called only here, so each adapter runs exactly one worker thread
     * until stopWorker.
     */
    init {
        startWorker()
    }

    /**
     * onInfoRequested fires when a row is tapped; onSelectionChanged fires after toggleSelection
     * flips an item's selected flag.
     */
    interface Listener {
        fun onInfoRequested(item: BaseCollectionItem)
        fun onSelectionChanged(item: BaseCollectionItem)
    }

    /**
     * updateStatusIcon gives an icon for IN_COLLECTION, NOT_IN_COLLECTION and
     * SIMILAR_IN_COLLECTION only; UNDEFINED and ADDING_TO_COLLECTION show the spinner instead.
     */
    enum class SelectionState {
        UNDEFINED,
        NOT_IN_COLLECTION,
        IN_COLLECTION,
        SIMILAR_IN_COLLECTION,
        ADDING_TO_COLLECTION
    }

    /**
     * loading true means the worker must still compute this item's status. The thumbnail is
     * downloaded only while it is null, so a reload through refreshAll recomputes the status but
     * keeps the existing image.
     */
    class ItemState(val item: BaseCollectionItem) {
        var thumbnail: Bitmap? = null
        var selected = false
        var needsRefresh = false
        var state = SelectionState.UNDEFINED
        var loading = true
    }

    // ---------- ViewHolder ----------

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbView: ImageView = itemView.findViewById(R.id.thumb)
        val emptyThumbView: ImageView = itemView.findViewById(R.id.empty_thumb)
        val detailsAboveTitle: TextView = itemView.findViewById(R.id.details_above_title)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val detailsBelowTitle: TextView = itemView.findViewById(R.id.details_below_title)
        val selectButton: RelativeLayout = itemView.findViewById(R.id.select_button)
        val selectIcon: ImageView = itemView.findViewById(R.id.select_button_icon)
        val loadingProgress: android.widget.ProgressBar = itemView.findViewById(R.id.status_loading_placeholder)

        init {
            // Both handlers read the item from itemView.tag, which onBindViewHolder sets, so they
            // always act on the item this holder is currently bound to.
            selectButton.setOnClickListener { onSelectButtonClick(this@SearchResultsAdapter, this@ViewHolder, it) }
            itemView.setOnClickListener { onItemClick(this@SearchResultsAdapter, this@ViewHolder, it) }
        }
    }

    // ---------- Adapter overrides ----------

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.search_item_fragment_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ViewHolder
        val item = items[position]

        // A disc title gets the box set suffix unless its box set has no items and an empty title;
        // a disc whose box set has items but no title still gets the suffix.
        vh.titleView.text = when (item.itemType) {
            MediaType2.DISC -> {
                val disc = item as Disc
                if (!disc.boxSet.hasItems && disc.boxSet.title.isNullOrEmpty())
                    item.sortTitle
                else
                    item.sortTitle + " (" + vh.itemView.context.getString(R.string.settings_boxsets) + ")"
            }
            else -> item.sortTitle
        }

        vh.itemView.tag = item

        // Bind above/below title details
        when (item.itemType) {
            MediaType2.DISC -> {
                val disc = item as Disc
                var discItemType = ""
                // The disc type label is used only when the disc lists at least one disc type.
                if (disc.discTypes.size > 0)
                    discItemType = disc.discItemType.label
                // The type and edition are joined with ", " only when both are present; for
                // example, type "A" with edition "B" gives "A, B", while type "A" with no edition
                // gives just "A".
                vh.detailsAboveTitle.text = when {
                    android.text.TextUtils.isEmpty(discItemType) && !android.text.TextUtils.isEmpty(disc.edition) ->
                        disc.edition!!.trim()
                    !android.text.TextUtils.isEmpty(discItemType) && android.text.TextUtils.isEmpty(disc.edition) ->
                        discItemType.trim()
                    android.text.TextUtils.isEmpty(discItemType) && android.text.TextUtils.isEmpty(disc.edition) ->
                        ""
                    else -> (discItemType + ", " + disc.edition).trim()
                }

                // UNDEFINED is shown as no country; any other country shows its localized name
                // from nameResId.
                val releaseCountry = if (disc.releaseCountry == Country.UNDEFINED)
                    ""
                else
                    vh.itemView.context.getString(disc.releaseCountry.nameResId)
                // The country and year are combined the same way as the line above the title:
                // country "C" with year 1999 gives "C, 1999".
                val productionYear = if (disc.hasProductionYear()) disc.productionYear.toString() else ""

                vh.detailsBelowTitle.text = when {
                    android.text.TextUtils.isEmpty(releaseCountry) && !android.text.TextUtils.isEmpty(productionYear) ->
                        productionYear.trim()
                    !android.text.TextUtils.isEmpty(releaseCountry) && android.text.TextUtils.isEmpty(productionYear) ->
                        releaseCountry.trim()
                    android.text.TextUtils.isEmpty(releaseCountry) && android.text.TextUtils.isEmpty(productionYear) ->
                        ""
                    else -> (releaseCountry + ", " + productionYear).trim()
                }
            }

            MediaType2.MOVIE -> {
                val movie = item as MovieItem
                // A production year of -1 or 1900 is left blank, so such a movie shows nothing
                // above its title.
                val year = if (movie.productionYear != -1 && movie.productionYear != 1900)
                    movie.productionYear.toString()
                else
                    ""
                vh.detailsAboveTitle.text = year
                // When trailerUrl is not empty, it is inserted into the also_known_as format
                // string and shown below the title.
                vh.detailsBelowTitle.text = if (android.text.TextUtils.isEmpty(item.trailerUrl))
                    ""
                else
                    String.format(vh.itemView.context.getString(R.string.also_known_as), item.trailerUrl)
            }

            MediaType2.TV_SERIES -> {
                // Country, original network and pendingCount are each added only when present,
                // then joined: country "C", network "N" and 12 give "C, N, 12". A country of ANY
                // is left out, and so is a pendingCount of -1 or 1900.
                val tokens = java.util.ArrayList<String>()
                val tv = item as TvSeries
                val country = if (tv.settingsCountry == Country.UNDEFINED || tv.settingsCountry == Country.ANY)
                    ""
                else
                    vh.itemView.context.getString(tv.settingsCountry.nameResId)
                val episodeCount = if (tv.pendingCount != -1 && tv.pendingCount != 1900)
                    tv.pendingCount.toString()
                else
                    ""

                if (!android.text.TextUtils.isEmpty(country)) tokens.add(country)
                if (!android.text.TextUtils.isEmpty(tv.originalNetwork)) tokens.add(tv.originalNetwork!!)
                if (!android.text.TextUtils.isEmpty(episodeCount)) tokens.add(episodeCount)

                vh.detailsAboveTitle.text = tokens.joinToString(", ")
                vh.detailsBelowTitle.text = ""
            }

            else -> TODO("Implement for " + item.itemType)
        }

        // Bind thumbnail / state / loading placeholder
        val state = synchronized(itemStates) { itemStates[item.idOnServer] }
        // No worker result yet: show the spinner and empty thumbnail, then queue the item.
        if (state == null) {
            vh.loadingProgress.visibility = View.VISIBLE
            vh.selectIcon.visibility = View.GONE
            vh.thumbView.visibility = View.GONE
            vh.emptyThumbView.visibility = View.VISIBLE
            // The signal is sent while holding the queue lock, the same lock the worker holds
            // while it polls and resets. So an add can never fall between the worker finding the
            // queue empty and resetting the latch, and no wake-up is lost.
            synchronized(pendingQueue) {
                pendingQueue.add(item)
                workSignal.signal()
            }
        } else {
            // A finished state is only drawn. A state marked loading, for example after
            // refreshAll, is drawn with its old values and queued again to be recomputed.
            if (!state.loading) {
                updateStatusIcon(vh, state)
            } else {
                updateStatusIcon(vh, state)
                synchronized(pendingQueue) {
                    pendingQueue.add(item)
                    workSignal.signal()
                }
            }
        }
    }

    // ---------- Worker ----------

    private fun startWorker() {
        Thread(Runnable { workerLoop() }).start()
    }

    /**
     * Runs on the worker thread until stopped is seen. Each pass handles at most one queued item;
     * after the loop ends it recycles all cached thumbnails.
     */
    private fun workerLoop() {
        while (true) {
            try {
                // An interrupt is swallowed, and the loop goes on to check stopped and the queue
                // just as if it had been woken.
                workSignal.await()
            } catch (e: InterruptedException) {
                // Ignore
            }
            if (stopped) {
                break
            }

            val item = synchronized(pendingQueue) {
                val polled = pendingQueue.poll()
                // The latch is reset only when the queue is empty and no stop is pending. It
                // therefore stays signaled while items remain, and a signal from stopWorker is
                // never cleared.
                if (polled == null && !stopped) {
                    workSignal.reset()
                }
                polled
            }
            if (item == null) {
                continue
            }

            // Reusing the stored state lets a reload after refreshAll update the object already in
            // the map; an item seen for the first time gets a new ItemState.
            var state = synchronized(itemStates) { itemStates[item.idOnServer] }
            if (state == null) {
                state = ItemState(item)
            }

            if (state.loading) {
                if (state.thumbnail == null) {
                    when (item.itemType) {
                        MediaType2.DISC -> {
                            val disc = item as Disc
                            var thumbImage: CoverInfo
                            // Screens of hdpi density or higher use the BIG_THUMB cover, and lower
                            // densities use THUMB. The second argument to downloadAndCrop is true
                            // only when both width and height are positive.
                            if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                thumbImage = disc.coverInfo.covers[CoverSize.BIG_THUMB] as CoverInfo
                            } else {
                                thumbImage = disc.coverInfo.covers[CoverSize.THUMB] as CoverInfo
                            }
                            state.thumbnail = if (thumbImage.width > 0 && thumbImage.height > 0)
                                CoverImageUtils.downloadAndCrop(thumbImage.url, true, thumbImage.width, thumbImage.height)
                            else
                                CoverImageUtils.downloadAndCrop(thumbImage.url, false, thumbImage.width, thumbImage.height)
                        }

                        MediaType2.MOVIE -> {
                            val movie = item as MovieItem
                            // The poster comes from the first version. Low-density screens try
                            // thumbFile and higher densities try bigThumbFile; if that one is
                            // null, the other is used.
                            if (movie.versions.size > 0) {
                                val lowRes = !(MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
                                val posterImage = movie.versions.get(0)
                                var thumbUrl = if (lowRes) posterImage.thumbFile else posterImage.bigThumbFile
                                if (thumbUrl == null) {
                                    thumbUrl = if (lowRes) posterImage.bigThumbFile else posterImage.thumbFile
                                }
                                state.thumbnail = CoverImageUtils.downloadAndCrop(thumbUrl, false, 0, 0)
                            }
                        }

                        MediaType2.TV_SERIES -> {
                            val tv = item as TvSeries
                            // The same choice of thumbnail and fallback, using the first season.
                            if (tv.seasons.size > 0) {
                                val lowRes = !(MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
                                val poster = tv.seasons.get(0)
                                var thumbUrl = if (lowRes) poster.thumbFile else poster.bigThumbFile
                                if (thumbUrl == null) {
                                    thumbUrl = if (lowRes) poster.bigThumbFile else poster.thumbFile
                                }
                                state.thumbnail = CoverImageUtils.downloadAndCrop(thumbUrl, false, 0, 0)
                            }
                        }

                        else -> { /* no thumbnail */ }
                    }
                }

                // Determine selection / collection state
                var newState: SelectionState
                // Discs and TV series are found by idOnServer. A movie counts only if it exists
                // and isOnlyOnDisc is false. A null result value counts as not in the collection.
                val inCollection = when (item.itemType) {
                    MediaType2.DISC -> {
                        val result = MovieDatabase.checkDiscItemExists(item.idOnServer)
                        result.hasError()
                        result.value == true
                    }

                    MediaType2.MOVIE -> {
                        val result = MovieDatabase.checkMovieExists(item.idOnServer)
                        result.hasError()
                        result.value == true && !MovieDatabase.isOnlyOnDisc(item.idOnServer)
                    }

                    MediaType2.TV_SERIES -> {
                        val result = MovieDatabase.isTvSeriesItem(item.idOnServer)
                        result.hasError()
                        result.value == true
                    }

                    else -> false
                }

                // Status is chosen in priority order: already in the collection, which also clears
                // any selection; then being synced; then a match by IMDb id.
                if (inCollection) {
                    state.selected = false
                    newState = SelectionState.IN_COLLECTION
                } else if (SyncManager.isItemSyncing(item.idOnServer)) {
                    newState = SelectionState.ADDING_TO_COLLECTION
                } else {
                    val imdbId = when (item.itemType) {
                        MediaType2.DISC -> (item as Disc).imdbId
                        MediaType2.MOVIE -> (item as MovieItem).remotes.get("IMDB") ?: ""
                        MediaType2.TV_SERIES -> (item as TvSeries).remotes.get("IMDB") ?: ""
                        else -> ""
                    }

                    // An empty id and "tt0000000" are treated the same way, and both lead to
                    // NOT_IN_COLLECTION.
                    if (!android.text.TextUtils.isEmpty(imdbId) && "tt0000000" != imdbId) {
                        when (item.itemType) {
                            MediaType2.DISC -> {
                                // A disc whose IMDb id belongs to a series disc is shown as
                                // NOT_IN_COLLECTION, even if isImdbIdKnown would be true for it.
                                newState = if (MovieDatabase.hasSeriesDiscForImdb(imdbId))
                                    SelectionState.NOT_IN_COLLECTION
                                else if (MovieDatabase.isImdbIdKnown(imdbId))
                                    SelectionState.SIMILAR_IN_COLLECTION
                                else
                                    SelectionState.NOT_IN_COLLECTION
                            }

                            MediaType2.MOVIE -> {
                                // A movie that exists only on a disc fails the inCollection check
                                // above and arrives here. If it has an IMDb id it becomes
                                // SIMILAR_IN_COLLECTION; without one it falls to
                                // NOT_IN_COLLECTION.
                                newState = if (MovieDatabase.isOnlyOnDisc(item.idOnServer))
                                    SelectionState.SIMILAR_IN_COLLECTION
                                else
                                    SelectionState.NOT_IN_COLLECTION
                            }

                            MediaType2.TV_SERIES -> {
                                newState = SelectionState.NOT_IN_COLLECTION
                            }

                            else -> TODO("Implement for " + item.itemType)
                        }
                    } else {
                        newState = SelectionState.NOT_IN_COLLECTION
                    }
                }

                state.state = newState

                when (item.itemType) {
                    // needsRefresh is set only for discs and copies boxSet.hasItems; other types
                    // keep their earlier value.
                    MediaType2.DISC -> state.needsRefresh = (item as Disc).boxSet.hasItems
                    else -> { /* no refresh needed */ }
                }
            }

            // This is set even when nothing was recomputed, so later binds draw the state without
            // queuing the item again.
            state.loading = false

            synchronized(itemStates) {
                if (!itemStates.containsKey(item.idOnServer)) {
                    itemStates.put(item.idOnServer, state)
                }
            }

            if (stopped) {
                break
            }

            // The fragment is held weakly. If it or its activity is gone, no UI update is posted,
            // but the state is already stored, so the row shows it on its next bind.
            val fragment = fragmentRef.get()
            if (fragment != null) {
                val activity = fragment.getActivity()
                if (activity != null) {
                    activity.runOnUiThread(Runnable {
                        // Runs on the UI thread, where the row position is looked up at that
                        // moment by indexOf.
                        notifyItemChanged(item)
                    })
                }
            }
        }

        stopped = false

        // Cleanup bitmaps
        synchronized(itemStates) {
            for (entry in itemStates.entries) {
                val bitmap = entry.value.thumbnail
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle()
                }
            }
        }
    }

    /**
     * Sets the flag first, then signals while holding the queue lock, so a waiting worker wakes up
     * and sees the stop. An item already in progress, including its download, finishes before the
     * check at the end of that pass.
     */
    fun stopWorker() {
        stopped = true
        synchronized(pendingQueue) {
            workSignal.signal()
        }
    }

    /**
     * Marks every state for reloading and rebinds all rows. The binds then queue the items again,
     * so statuses are recomputed while thumbnails are kept.
     */
    fun refreshAll() {
        synchronized(itemStates) {
            for (entry in itemStates.entries) {
                entry.value.loading = true
            }
        }
        notifyDataSetChanged()
    }

    // ---------- Internal helpers ----------

    private fun notifyItemChanged(item: BaseCollectionItem) {
        val pos = items.indexOf(item)
        notifyItemChanged(pos)
    }

    /**
     * IN_COLLECTION always gets the green check mark. NOT_IN_COLLECTION and SIMILAR_IN_COLLECTION
     * get a selected or unselected mark depending on state.selected. Any other state shows the
     * spinner and clears selected.
     */
    private fun updateStatusIcon(vh: ViewHolder, state: ItemState) {
        var iconRes = -1

        when (state.state) {
            SelectionState.IN_COLLECTION -> {
                iconRes = R.drawable.mark_selected_g
            }
            SelectionState.NOT_IN_COLLECTION -> {
                iconRes = if (state.selected) {
                    R.drawable.mark_selected
                } else {
                    R.drawable.mark_not_selected_g
                }
            }
            SelectionState.SIMILAR_IN_COLLECTION -> {
                iconRes = if (state.selected) {
                    R.drawable.mark_selected_y
                } else {
                    R.drawable.mark_not_selected_y
                }
            }
            else -> {
                state.selected = false
            }
        }

        if (iconRes != -1) {
            vh.selectIcon.visibility = View.VISIBLE
            vh.selectIcon.setImageResource(iconRes)
            vh.loadingProgress.visibility = View.GONE
        } else {
            vh.selectIcon.visibility = View.GONE
            vh.loadingProgress.visibility = View.VISIBLE
        }

        val thumb = state.thumbnail
        // A recycled bitmap is treated like a missing one, so a bitmap freed after stopWorker is
        // never drawn.
        if (thumb == null || thumb.isRecycled()) {
            vh.thumbView.visibility = View.GONE
            vh.thumbView.setImageBitmap(null)
            vh.emptyThumbView.visibility = View.VISIBLE
        } else {
            vh.thumbView.visibility = View.VISIBLE
            vh.thumbView.setImageBitmap(thumb)
            vh.emptyThumbView.visibility = View.GONE
        }
    }

    private fun requestInfo(item: BaseCollectionItem) {
        listener.onInfoRequested(item)
    }

    /**
     * Does nothing if the worker has not stored a state yet, or if the item is in the collection
     * or being added. Otherwise it flips selected, rebinds the row so the icon changes, and
     * notifies the listener.
     */
    private fun toggleSelection(item: BaseCollectionItem) {
        val state = synchronized(itemStates) {
            itemStates.get(item.idOnServer)
        } ?: return
        if (state.state == SelectionState.IN_COLLECTION || state.state == SelectionState.ADDING_TO_COLLECTION)
            return
        state.selected = !state.selected
        val position = items.indexOf(state.item)
        notifyItemChanged(position)
        listener.onSelectionChanged(state.item)
    }


    // Click handlers
    private fun onSelectButtonClick(adapter: SearchResultsAdapter, holder: ViewHolder, view: View) {
        // The tag is the item set during the most recent bind of this holder.
        val item = holder.itemView.tag as BaseCollectionItem
        adapter.toggleSelection(item)
    }

    private fun onItemClick(adapter: SearchResultsAdapter, holder: ViewHolder, view: View) {
        val item = holder.itemView.tag as BaseCollectionItem
        adapter.requestInfo(item)
    }
}

/*
 * Shows the collection items currently being added in a RecyclerView list and fills in row
 * thumbnails in the background. Binding a row writes its text fields at once, then looks up a
 * CachedThumb by the item's idOnServer; on a miss, or on an entry still marked needsLoad, the item
 * is queued in pendingItems and workSignal is signalled. A single worker thread, started from the
 * constructor, drains that queue, downloads covers, stores entries in thumbCache and asks the UI
 * thread to rebind the matching row. Within this class, thumbCache and pendingItems are shared by
 * both threads and are guarded by synchronized blocks on themselves, apart from the final cleanup.
 * cancel stops the worker, which then recycles every cached bitmap.
 */
package app.search2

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
import app.core.CoverImageUtils
import app.core.SignalLatch
import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo
import app.model.Disc
import app.model.MediaType2
import app.model.MovieItem
import app.model.Poster
import app.model.TvSeries
import app.model.TvSeriesEpisode
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * fragmentRef is weak so the worker thread does not keep the fragment alive; listener receives row
 * clicks.
 */
class SearchResultsAdapter(private val fragmentRef: WeakReference<out Fragment>, private val listener: ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {



    /**
     * Per-item thumbnail state shared between the worker and binding. thumb stays null until a
     * cover is downloaded, and stays null for items without a usable poster. needsLoad becomes
     * false once the worker has processed the entry, after which binding no longer requeues it.
     * marked is set from the disc's box set flag.
     */
    class CachedThumb(private val item: BaseCollectionItem) : Serializable {
        var thumb: Bitmap? = null
        var marked = false
        var needsLoad = true
    }

    interface ItemClickListener {
        fun onItemClick(item: BaseCollectionItem)
    }

    /**
     * Views are looked up once per inflated row and reused on every rebind of that row.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemRoot
            get() = itemView
        val thumbImage = itemView.findViewById(R.id.thumb) as ImageView
        val emptyThumb = itemView.findViewById(R.id.empty_thumb) as ImageView
        val aboveTitle = itemView.findViewById(R.id.details_above_title) as TextView
        val titleView =   itemView.findViewById(R.id.title) as TextView
        val belowTitle =  itemView.findViewById(R.id.details_below_title) as TextView
        private val selectButton = itemView.findViewById(R.id.select_button) as RelativeLayout
        val selectButtonIcon = itemView.findViewById(R.id.select_button_icon) as ImageView
        val loadingPlaceholder = itemView.findViewById(R.id.status_loading_placeholder) as ProgressBar

        init {
            itemView.setOnClickListener {
                // Triggers click upwards to the adapter on click

                val itemToSelect = itemView.tag as BaseCollectionItem
                // The tag is set to the bound item in onBindViewHolder, so a click reports the
                // item last bound to this recycled row.
                notifyListener(itemToSelect)
            }
        }
    }

    /**
     * Set by cancel and read by the worker; the worker sets it back to false once its cleanup
     * runs.
     */
    private var stopped: Boolean = false
    /**
     * Keyed by idOnServer, so after refresh, items whose ids reappear reuse their entries; in this
     * class only the worker inserts into it.
     */
    val thumbCache = HashMap<String, CachedThumb>()
    /**
     * FIFO of items awaiting the worker. The same item can be queued more than once if its row is
     * rebound before processing; later copies then find needsLoad false and only cause another row
     * refresh.
     */
    private val pendingItems = java.util.LinkedList<BaseCollectionItem>()
    /**
     * Raised on every enqueue and by cancel; the worker resets it when it finds the queue empty.
     */
    private val workSignal = SignalLatch(true)

    /**
     * Read on the UI thread by binding and by the worker's posted refresh; replaced only by
     * refresh.
     */
    private var items: ArrayList<BaseCollectionItem>? = MovieDatabase.getInstance().addingItems

    init {
        // The worker starts as soon as the adapter is built, before any row is bound.
        startWorker()
    }

    /**
     * Applies a cached entry to a row. The select icon is always hidden, the spinner shows only
     * while SyncManager reports ADDING_ITEMS, and either the bitmap or the empty placeholder is
     * visible. Clearing the bitmap in the empty case stops a recycled row from keeping the
     * previous item's image.
     */
    private fun bindThumbState(holder: ItemViewHolder, thumb: CachedThumb) {

        holder.selectButtonIcon.visibility = View.GONE
        holder.loadingPlaceholder.visibility = if (SyncManager.getInstance().status == SyncManager.SyncStatus.ADDING_ITEMS) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (thumb.thumb != null) {
            holder.thumbImage.visibility = View.VISIBLE
            holder.thumbImage.setImageBitmap(thumb.thumb)
            holder.emptyThumb.visibility = View.GONE
        } else {
            holder.thumbImage.visibility = View.GONE
            holder.thumbImage.setImageBitmap(null)
            holder.emptyThumb.visibility = View.VISIBLE
        }
    }

    /**
     * Ends the worker thread, which then recycles the rows' thumbnails.
     */
    fun cancel() {
        // Locking pendingItems makes this atomic with the worker's poll-and-reset block, so the
        // worker cannot reset the signal between stopped being set and the signal being raised.
        synchronized(pendingItems) {
            stopped = true
            workSignal.signal()
        }
    }

    private fun startWorker() {
        // The thread holds the adapter strongly until the loop ends through cancel.
        Thread{ processQueue(this) }.start()
    }

    // Worker loop: loads thumbnails for queued items and refreshes their rows
    private fun processQueue(adapter: SearchResultsAdapter) {
        while (true) {
            try {
                adapter.workSignal.await()
            } catch (ignored: InterruptedException) {
            }

            // Checked right after waking, so a cancel with an empty queue ends the loop instead of
            // polling.
            if (adapter.stopped) {
                break
            }

            // Fetch item
            var item: BaseCollectionItem? = null
            // LinkedList.poll returns null on an empty queue; the signal is then reset so the next
            // await waits for onBindViewHolder to queue more work, unless cancel has just signalled.
            synchronized(adapter.pendingItems) {
                item = adapter.pendingItems.poll()
                if (item == null && !adapter.stopped) adapter.workSignal.reset()
            }
            if (item == null) {
                continue
            }

            // Resolve thumb
            var thumb: CachedThumb? = null
            // The `!!` only unwraps the var assigned inside the synchronized lambda; the null
            // check above guarantees a value.
            synchronized(adapter.thumbCache) { thumb = adapter.thumbCache[item!!.idOnServer] }

            if (thumb == null) {
                // A miss creates a fresh entry with needsLoad true, which is stored in the cache
                // further down.
                thumb = CachedThumb(item!!)
            }

            val theItem = item  // Make it explicit that we use the threads version of the item


            // A download happens only for an entry that still needs a load and has no bitmap;
            // other item types keep a null thumb and show the empty placeholder.
            if (thumb!!.needsLoad) {
                if (thumb.thumb == null) {
                    when (item!!.itemType) {
                        MediaType2.DISC -> {
                            val coverInfo: CoverInfo
                            // Screens of hdpi density and above use the big thumbnail size, and
                            // others use the plain one; the `!!` throws if the cover map lacks
                            // that size.
                            if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                coverInfo = (item as Disc).coverInfo.covers[CoverInfo.CoverSize.BIG_THUMB]!!
                            } else {
                                coverInfo = (item as Disc).coverInfo.covers[CoverInfo.CoverSize.THUMB]!!
                            }

                            // The second argument is true only when the cover reports both a
                            // positive width and a positive height; the dimensions are passed
                            // along either way.
                            if (coverInfo.width > 0 && coverInfo.height > 0) {
                                thumb.thumb = CoverImageUtils.downloadAndCrop(coverInfo.url, true, coverInfo.width, coverInfo.height)
                            } else {
                                thumb.thumb = CoverImageUtils.downloadAndCrop(coverInfo.url, false, coverInfo.width, coverInfo.height)
                            }
                        }

                        MediaType2.MOVIE -> {
                            val mov = item as MovieItem
                            // Only the first version is used, cast to Poster; a movie with no
                            // versions keeps a null thumb.
                            if (mov.versions.size > 0) {
                                var url: String? = null

                                // Dense screens prefer bigThumbFile and fall back to thumbFile,
                                // and other screens do the reverse; if both are null, a null url
                                // is passed with zero dimensions.
                                if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                    url = (mov.versions[0] as Poster).bigThumbFile
                                    if (url == null) {
                                        url = (mov.versions[0] as Poster).thumbFile
                                    }
                                } else {
                                    url = (mov.versions[0] as Poster).thumbFile
                                    if (url == null) {
                                        url = (mov.versions[0] as Poster).bigThumbFile
                                    }
                                }
                                thumb.thumb = CoverImageUtils.downloadAndCrop(url, false, 0, 0)
                            }
                        }

                        MediaType2.TV_SERIES -> {
                            val series = item as TvSeries
                            // Same choice as for movies, with the first season as the poster
                            // source.
                            if (series.seasons.size > 0) {
                                var url: String? = null

                                if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                    url = (series.seasons[0] as Poster).bigThumbFile
                                    if (url == null) {
                                        url = (series.seasons[0] as Poster).thumbFile
                                    }
                                } else {
                                    url = (series.seasons[0] as Poster).thumbFile
                                    if (url == null) {
                                        url = (series.seasons[0] as Poster).bigThumbFile
                                    }
                                }

                                thumb.thumb = CoverImageUtils.downloadAndCrop(url, false, 0, 0)
                            }
                        }

                        else -> {
                        }
                    }
                }

                // marked is refreshed on every load pass, even when a bitmap already existed; only
                // discs set it.
                when (item!!.itemType) {
                    MediaType2.DISC -> {
                        thumb.marked = (item as Disc).boxSet.isBoxSet
                    }

                    else -> {
                    }
                }
            }

            // Cleared whether or not a bitmap was produced, so a missing cover is not retried by
            // later binds.
            thumb.needsLoad = false
            // An entry taken from the cache is already stored under this key; only a newly created
            // one is added.
            synchronized(adapter.thumbCache) { if (!adapter.thumbCache.containsKey(item!!.idOnServer)) adapter.thumbCache[item!!.idOnServer] = thumb }

            // Checked again after the slow download so no UI refresh is posted after cancel.
            if (adapter.stopped) {
                break
            }

            // A cleared reference or a detached fragment skips the refresh but keeps the worker
            // running for the rest of the queue.
            val fragment = adapter.fragmentRef.get()
            if (fragment == null) {
                continue
            }

            val activity = fragment.activity
            if (activity == null) {
                continue
            }
            activity.runOnUiThread {
                if (theItem != null) {
                    // The position is looked up again on the UI thread because rows may have
                    // shifted, or refresh may have replaced the list, giving -1 and no redraw. The
                    // redraw calls onBindViewHolder, which now finds needsLoad false and shows the
                    // result.
                    val index = adapter.items!!.indexOf(theItem)
                    if (index >= 0) adapter.notifyItemChanged(index)
                }
            }
        }

        // shut down, clean up
        adapter.stopped = false
        // Recycling frees each cached bitmap's pixels; already-recycled ones are skipped, and the
        // entries themselves stay in the map.
        for ((_, value) in adapter.thumbCache) {
            if (value.thumb != null && !value.thumb!!.isRecycled) value.thumb!!.recycle()
        }
    }

    /**
     * Re-reads the list from the database and redraws every row; thumbCache is kept, so rows whose
     * idOnServer is cached show their thumbnail at once.
     */
    fun refresh() {
        items = MovieDatabase.getInstance().addingItems
        notifyDataSetChanged()
    }

    /**
     * Fills the texts by item type, then takes one of three thumbnail paths: no cache entry, an
     * entry still needing a load, or a loaded entry.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val theHolder = holder as ItemViewHolder
        val item = items!![position]
        var title: String?

        when (item.itemType) {
            MediaType2.DISC -> {
                val disc = item as Disc
                // A disc that is a box set, or has box set items, gets the localized box sets
                // label appended; title T becomes "T (label)".
                if (disc.boxSet.isBoxSet || disc.boxSet.hasItems) {
                    title = item.sortTitle + " (" + theHolder.itemRoot.context.getString(R.string.settings_boxsets) + ")"
                } else {
                    title = item.sortTitle
                }
            }

            else -> {
                title = item.sortTitle
            }
        }
        theHolder.titleView.text = title
        theHolder.itemRoot.tag = item

        when (item.itemType) {
            MediaType2.DISC -> {
                val disc = item as Disc
                // The type label is used only when the disc has at least one disc type.
                val typeDisplayName = if (disc.discTypes.size > 0) disc.discItemType.label else ""

                var aboveTitle = ""
                // Joins type label and edition with a comma, dropping whichever is empty. Type A
                // with edition B gives "A, B", edition B alone gives "B", and both empty give an
                // empty line.
                if (TextUtils.isEmpty(typeDisplayName) && !TextUtils.isEmpty(disc.edition)) aboveTitle = disc.edition!!.trim().toString() else if (!TextUtils.isEmpty(typeDisplayName) && TextUtils.isEmpty(disc.edition)) aboveTitle = typeDisplayName.trim().toString() else if (TextUtils.isEmpty(typeDisplayName) && TextUtils.isEmpty(disc.edition)) aboveTitle = "" else aboveTitle = (typeDisplayName + ", " + disc.edition).trim().toString()
                theHolder.aboveTitle.text = aboveTitle

                var belowTitle = ""
                // Country is left blank for UNDEFINED; the year only when the disc has a
                // production year.
                val countryName = if (disc.releaseCountry === Country.UNDEFINED) "" else theHolder.itemRoot.context.getString(disc.releaseCountry.nameResId)
                val year = if (!disc.hasProductionYear()) "" else java.lang.String.valueOf(disc.productionYear)

                // Same join rule for country and year: country C with year 1999 gives "C, 1999",
                // and year alone gives "1999".
                if (TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(year)) {
                    belowTitle = year.trim().toString()
                } else if (!TextUtils.isEmpty(countryName) && TextUtils.isEmpty(year)) {
                    belowTitle = countryName.trim().toString()
                } else if (TextUtils.isEmpty(countryName) && TextUtils.isEmpty(year)) {
                    belowTitle = ""
                } else {
                    belowTitle = "$countryName, $year".trim().toString()
                }
                theHolder.belowTitle.text = belowTitle
            }

            MediaType2.MOVIE -> {
                val movie = item as MovieItem
                // A productionYear of -1 or 1900 leaves the line blank.
                var movieYear = if (movie.productionYear == -1 || movie.productionYear == 1900) "" else java.lang.String.valueOf(movie.productionYear)
                theHolder.aboveTitle.text = movieYear

                var trailerTitle = ""
                // When present, the trailerUrl value is formatted into the also_known_as string
                // for the second line.
                if (!TextUtils.isEmpty(item.trailerUrl)) {
                    val formatString = theHolder.itemRoot.context.getString(R.string.also_known_as)

                    trailerTitle = String.format(formatString, item.trailerUrl)
                }
                theHolder.belowTitle.text = trailerTitle
            }

            MediaType2.TV_SERIES -> {
                val countryNameParts = java.util.ArrayList<String>()
                val series = item as TvSeries
                // Country is skipped for UNDEFINED and ANY, and pendingCount is skipped when it is
                // -1 or 1900.
                var countryNamePart = if (series.settingsCountry === Country.UNDEFINED || series.settingsCountry === Country.ANY) "" else theHolder.itemRoot.context.getString(series.settingsCountry.nameResId)
                var pendingYear = if (series.pendingCount == -1 || series.pendingCount == 1900) "" else java.lang.String.valueOf(series.pendingCount)

                if (!TextUtils.isEmpty(countryNamePart)) {
                    countryNameParts.add(countryNamePart)
                }

                if (!TextUtils.isEmpty(series.originalNetwork)) {
                    countryNameParts.add(series.originalNetwork!!)
                }

                if (!TextUtils.isEmpty(pendingYear)) {
                    countryNameParts.add(pendingYear)
                }

                // Only non-empty parts are joined; a network N and a count of 2005 with no country
                // give "N, 2005".
                theHolder.aboveTitle.text = countryNameParts.joinToString(", ")
                theHolder.belowTitle.text = ""
            }

            MediaType2.TV_SERIES_EPISODE -> {
                // Safe cast: an object that is not an episode leaves the line empty rather than
                // throwing.
                val episode = item as? TvSeriesEpisode
                var aboveTitle = episode?.sortTitle
                theHolder.aboveTitle.text = aboveTitle ?: ""
                theHolder.belowTitle.text = ""
            }

            else -> {
            }
        }

        var thumb: CachedThumb? = null
        synchronized(thumbCache) { thumb = thumbCache[item.idOnServer] }

        // No entry yet, so the row shows the spinner and empty placeholder and is queued for the
        // worker, which creates the entry.
        if (thumb == null) {
            theHolder.loadingPlaceholder.visibility = View.VISIBLE
            theHolder.selectButtonIcon.visibility = View.GONE
            theHolder.thumbImage.visibility = View.GONE
            theHolder.emptyThumb.visibility = View.VISIBLE
            synchronized(pendingItems) {
                pendingItems.add(item)
                workSignal.signal()
            }
        } else {
            // An entry still marked needsLoad is shown as it stands and queued again.
            if (thumb!!.needsLoad) {
                bindThumbState(theHolder, thumb!!)
                synchronized(pendingItems) {
                    pendingItems.add(item)
                    workSignal.signal()
                }
            } else {
                bindThumbState(theHolder, thumb!!)
            }
        }
    }

    private fun notifyListener(item: BaseCollectionItem) {
        listener.onItemClick(item)
    }

    override fun getItemCount(): Int {
        // items must be non-null here; the `!!` throws if the database gave no list.
        return items!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewtype: Int): RecyclerView.ViewHolder {
        // All rows share one layout, so viewtype is not used.
        val myView = LayoutInflater.from(parent.context).inflate(R.layout.search_item_fragment_list_item, parent, false)
        return ItemViewHolder(myView)
    }
}

/*
 * A RecyclerView adapter lists movie trailers with title, release date or year, an optional play
 * button and a thumbnail, filtered by a case-insensitive title match. Binding a row with no cached
 * thumbnail queues its item and signals a background thread, which downloads the poster, stores it
 * in the cache by server id and asks the UI thread to redraw that row. The UI thread and the
 * worker share loadQueue and bitmapCache, each guarded by synchronizing on itself. The worker
 * starts during construction and runs until stop(), then recycles every cached bitmap.
 */
package app.trailers

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.core.CoverImageUtils
import app.core.DateFormatter
import app.core.MediaUtils
import app.core.SignalLatch
import app.model.BaseCollectionItem
import app.model.MovieItem
import app.model.Poster
import app.trailers.TrailersListFragment.ListViewType
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.lang.ref.WeakReference
import java.util.LinkedList

class TrailerListAdapter(
        fragmentWeakRef: WeakReference<Fragment>,
        listMode: ListViewType,
        items: ArrayList<MovieItem>,
        filterString: String?,
        itemOnClickListener: OnClickListener,
        playButtonOnClickListener: OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Chooses the row layout in onCreateViewHolder and, in the worker, whether the larger poster
     * thumbnail is fetched.
     */
    private val listMode: ListViewType
    /**
     * Held weakly so the worker skips row refreshes once the fragment or its activity is gone.
     */
    private val fragmentRef: WeakReference<Fragment>
    /**
     * An item bound twice before its thumbnail is cached is queued twice; the worker builds a
     * second ThumbCache, but the containsKey check keeps the first.
     */
    val loadQueue: LinkedList<MovieItem>
    /**
     * Adapter positions index this list; applyFilter rebuilds it in place from allItems.
     */
    private var filteredItems: ArrayList<MovieItem>
    private val allItems: ArrayList<MovieItem>
    private var stopped = false
    private val itemClickListener: OnClickListener
    private val playClickListener: OnClickListener
    /**
     * Keyed by idOnServer. An entry is stored even when its bitmap stays null, as for an item with
     * no versions, so such an item is not queued again.
     */
    private val bitmapCache: HashMap<String, ThumbCache>
    private val signal = SignalLatch(true)
    /**
     * When false, rows without a cache entry stay blank and are not queued, while cached
     * thumbnails still show.
     */
    private var imagesEnabled = true

    // Loads thumbnails for queued items in the background until stopped, then recycles the cached bitmaps.
    private fun startWorker() {
        val loaderThread = Thread {
            while (true) {
                try {
                    // An interrupt is ignored and the loop goes on to check the stop flag.
                    signal.await()
                } catch (ignored: InterruptedException) {
                }
                if (stopped) break
                var item: MovieItem?
                synchronized(loadQueue) {
                    item = loadQueue.poll()
                    if (item == null && !stopped) signal.reset()
                }
                // The queue is empty, so the latch has been reset and the loop waits for the next
                // signal from a bind or stop().
                if (item == null) {
                    continue
                }
                synchronized(bitmapCache) { bitmapCache[item!!.idOnServer] }
                val cache = ThumbCache(item!!)
                if (cache.bitmap == null) {
                    if (item!!.versions!!.size > 0) {
                        val url: String?
                        url = if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi && listMode != ListViewType.BIG) {
                            (item!!.versions!![0] as Poster).thumbFile
                        } else {
                            (item!!.versions!![0] as Poster).bigThumbFile
                        }
                        cache.bitmap = CoverImageUtils.downloadAndCrop(url, false, 0, 0)
                    }
                }
                synchronized(bitmapCache) {
                    // A duplicate load for the same id leaves the first stored entry in place.
                    if (!bitmapCache.containsKey(item!!.idOnServer)) {
                        bitmapCache[item!!.idOnServer] = cache
                    }
                }
                if (stopped) break
                val fragment = fragmentRef.get() ?: continue
                val activity = fragment.activity ?: continue
                // Adapter notifications must run on the main thread, so the row refresh is posted
                // there.
                activity.runOnUiThread { refreshItem(item!!) }
            }
            stopped = false
            val it: MutableIterator<*> = bitmapCache.entries.iterator()
            while (it.hasNext()) {
                val cache = (it.next() as Map.Entry<*, *>).value
                if ((cache as ThumbCache).bitmap != null) {
                    if (cache.bitmap != null && !cache.bitmap!!.isRecycled) {
                        cache.bitmap!!.recycle()
                    }
                }
            }
        }
        loaderThread.start()
    }

    class ThumbCache(private val item: BaseCollectionItem) {
        /**
         * Stays null when the item had no poster versions.
         */
        var bitmap: Bitmap? = null

    }

    /**
     * Does not notify the adapter, so callers must refresh the list afterwards. Example: "star"
     * keeps a sortTitle of "Star Wars", because both sides are lowercased before the substring
     * test; a null or empty filter keeps every item.
     */
    fun applyFilter(filterString: String?) {
        filteredItems.clear()
        if (TextUtils.isEmpty(filterString)) {
            filteredItems.addAll(allItems)
        } else {
            for (item in allItems) {
                if (item.sortTitle!!.toLowerCase().contains(filterString!!.toLowerCase())) {
                    filteredItems.add(item)
                }
            }
        }
    }

    fun stop() {
        // Set before signalling so the woken worker sees it and leaves its loop.
        stopped = true
        synchronized(loadQueue) {
            signal.signal()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val trailerViewHolder = holder as TrailerViewHolder
        val item = filteredItems[position]
        trailerViewHolder.title.text = item.sortTitle
        // A valid release timestamp is formatted; otherwise a positive productionYear such as 1999
        // shows as "1999", and anything else shows as empty.
        trailerViewHolder.date.text = if (MediaUtils.instance.isValidTimestamp(item.countryReleaseDate)) {
            DateFormatter.formatDate(item.countryReleaseDate)
        } else {
            if (item.productionYear > 0) item.productionYear.toString() else ""
        }
        trailerViewHolder.playButton.visibility = if (TextUtils.isEmpty(item.youtubeTrailerId)) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // The play button's listener reads the trailer id from this tag.
        trailerViewHolder.playButton.setTag(item.youtubeTrailerId)
        val cache: ThumbCache? = synchronized(bitmapCache) {
            bitmapCache[item.idOnServer]
        }
        if (cache == null) {
            // Clears the image a recycled view may still show from an earlier row.
            trailerViewHolder.thumb.setImageBitmap(null)
            if (imagesEnabled) {
                synchronized(loadQueue) {
                    loadQueue.add(item)
                    signal.signal()
                }
            }
        } else {
            trailerViewHolder.thumb.setImageBitmap(cache.bitmap)
        }

        // The item click listener reads the bound item from this tag.
        trailerViewHolder.view.setTag(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (listMode) {
            ListViewType.SMALL -> {
                R.layout.trailers_list_item
            }
            ListViewType.BIG -> {
                R.layout.trailers_big_list_item
            }
        }

        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return TrailerViewHolder(view, playClickListener, itemClickListener)
    }

    private fun refreshItem(item: MovieItem) {
        // Returns -1 when the item has been filtered out since it was queued, and then nothing is
        // refreshed.
        val pos = filteredItems.indexOf(item)
        if (pos >= 0) notifyItemChanged(pos)
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    fun setImagesEnabled(visible: Boolean) {
        imagesEnabled = visible
    }

    /**
     * Listeners are attached once per created view; per-row data reaches them only through the
     * tags set in onBindViewHolder.
     */
    class TrailerViewHolder(val view: View, playButtonOnClickListener: OnClickListener, itemOnClickListener: OnClickListener) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.thumb)
        private val emptyThumb: ImageView
        val date: TextView = view.findViewById(R.id.date)
        val title: TextView = view.findViewById(R.id.title)
        val playButton: RelativeLayout

        init {
            emptyThumb = view.findViewById(R.id.empty_thumb)
            playButton = view.findViewById(R.id.play_button)
            playButton.setOnClickListener(playButtonOnClickListener)
            view.setOnClickListener(itemOnClickListener)
        }
    }

    init {
        this.fragmentRef = fragmentWeakRef
        this.listMode = listMode
        this.allItems = items
        this.filteredItems = ArrayList<MovieItem>()
        filteredItems.addAll(items)
        this.itemClickListener = itemOnClickListener
        this.playClickListener = playButtonOnClickListener
        bitmapCache = HashMap()
        loadQueue = LinkedList()
        applyFilter(filterString)
        // Started last, after the queue, cache and lists exist, because the worker reads them
        // immediately.
        startWorker()
    }
}

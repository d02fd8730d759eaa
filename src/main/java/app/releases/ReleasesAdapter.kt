/*
 * Shows a filterable list of discs with title, release date, country and year details and a cover
 * thumbnail, while thumbnails load on a background thread. Binding a row whose disc has no cached
 * thumbnail adds the disc to loadQueue and signals the latch. The loader thread waits on that
 * latch, polls the queue, downloads and crops a cover, stores it in bitmapCache by server id, then
 * posts a row refresh through the fragment's activity. filteredItems drives the item count and
 * binding, and stop() ends the loop, which then recycles every cached bitmap.
 */
package app.releases

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.core.CoverImageUtils
import app.core.DateFormatter
import app.core.SignalLatch
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo
import app.model.Disc
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.lang.ref.WeakReference
import app.releases.ReleasesListFragment.ReleaseListViewType
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale

/**
 * The loader thread starts as soon as the adapter is built. The fragment is held weakly, and the
 * loop skips row refreshes once it is gone or has no activity.
 */
class ReleasesAdapter(
    private val fragmentWeakRef: WeakReference<Fragment>,
    private val listMode: ReleaseListViewType,
    private val items: ArrayList<Disc>,
    initialFilter: String?,
    private val itemOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ReleaseViewHolder(view: View, itemOnClickListener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
        val root: View = view
        val thumb: ImageView
        private val emptyThumb: ImageView
        val date: TextView
        val details: TextView
        val discType: ImageView
        val title: TextView

        init {
            thumb = view.findViewById(R.id.thumb)
            emptyThumb = view.findViewById(R.id.empty_thumb)
            date = view.findViewById(R.id.date)
            details = view.findViewById(R.id.details)
            discType = view.findViewById(R.id.disc_type)
            title = view.findViewById(R.id.title)
            view.setOnClickListener(itemOnClickListener)
        }
    }

    /**
     * When false, rows without a cached thumbnail are shown blank and nothing is queued.
     */
    var loadEnabled: Boolean = true

    private val filteredItems = ArrayList<Disc>()
    /**
     * Guarded by locking on itself. A disc bound again before its thumbnail is cached is queued
     * again and downloaded again.
     */
    val loadQueue = LinkedList<Disc>()
    /**
     * Keyed by idOnServer and guarded by locking on the map. A null id is accepted as a key by
     * HashMap.
     */
    private val bitmapCache = HashMap<String?, ThumbEntry?>()
    /**
     * Signalled when work is queued or on stop, and reset by the loop once the queue is empty, so
     * await blocks until new work arrives.
     */
    private val loader = SignalLatch(true)
    /**
     * Set by stop(), checked before polling and after each download, and cleared when the loop
     * exits.
     */
    private var stopRequested = false

    class ThumbEntry(private val item: BaseCollectionItem) {
        var bitmap: Bitmap? = null
    }

    init {
        this.filteredItems.addAll(this.items)
        filter(initialFilter)
        startLoader()
    }

    private fun startLoader() {
        val t = Thread { loadLoop(this@ReleasesAdapter) }
        t.start()
    }

    /**
     * A null or empty filter keeps every disc. Otherwise it keeps a case-insensitive substring
     * match on sortTitle in the default locale, so "star" keeps "Star Wars". It does not notify
     * the adapter itself.
     */
    fun filter(accept: String?) {
        this.filteredItems.clear()
        if (TextUtils.isEmpty(accept)) {
            this.filteredItems.addAll(this.items)
        } else {
            for (item in this.items) {
                if (item.sortTitle!!.lowercase(Locale.getDefault()).contains(accept!!.lowercase(Locale.getDefault()), false)) {
                    this.filteredItems.add(item)
                }
            }
        }
    }

    /**
     * The signal wakes a loop blocked in await so that it sees the flag.
     */
    fun stop() {
        stopRequested = true
        loader.signal()
    }

    override fun onBindViewHolder(hvh: RecyclerView.ViewHolder, i: Int) {
        val holder = hvh as ReleaseViewHolder
        val item = this.filteredItems[i]

        holder.title.text = item.sortTitle
        holder.date.text = DateFormatter.formatDate(item.releaseDate)

        val rc = item.releaseCountry
        // Country only gives the country name, year only gives the year, both give "France, 1999"
        // style text, and neither gives an empty string.
        holder.details.text =
            if (rc != Country.UNDEFINED && !item.hasProductionYear()) holder.root.resources.getString(rc.nameResId)
            else if (rc == Country.UNDEFINED && item.hasProductionYear()) item.productionYear.toString()
            else if (rc != Country.UNDEFINED && item.hasProductionYear()) holder.root.resources.getString(rc.nameResId) + ", " + item.productionYear
            else ""

        // With no positive icon id, a recycled view keeps its previous icon.
        if (item.discItemType.iconResId > 0) holder.discType.setImageResource(item.discItemType.iconResId)

        val entry: ThumbEntry?
        synchronized(bitmapCache) {
            entry = bitmapCache[item.idOnServer]
        }
        // Clearing the image stops a recycled view from showing another disc's cover while this
        // one loads.
        if (entry == null) {
            holder.thumb.setImageBitmap(null)
            if (loadEnabled) {
                // Adding and signalling under the queue lock pairs with the loop's poll-then-reset
                // under the same lock, so the signal cannot be lost.
                synchronized(loadQueue) {
                    loadQueue.add(item)
                    loader.signal()
                }
            }
        } else {
            holder.thumb.setImageBitmap(entry.bitmap)
        }
        holder.root.tag = item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each list mode has its own row layout.
        val layout = when (listMode) {
            ReleaseListViewType.SMALL -> R.layout.releases_list_item
            ReleaseListViewType.BIG -> R.layout.releases_big_list_item
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ReleaseViewHolder(view, itemOnClickListener)
    }

    override fun getItemCount(): Int = filteredItems.size

    companion object {
        // Background loop: takes queued items, loads their thumbnails and refreshes their rows
        // until stop() is called, then recycles all cached bitmaps.
        private fun loadLoop(adapter: ReleasesAdapter) {
            while (true) {
                // The pause caps loading at roughly ten thumbnails per second.
                Thread.sleep(100)

                try {
                    // An interrupt is ignored, and the loop goes straight on to the stop check.
                    adapter.loader.await()
                } catch (e: InterruptedException) {
                }

                if (adapter.stopRequested) break

                val item: Disc? = synchronized(adapter.loadQueue) {
                    val polled = adapter.loadQueue.poll()
                    // Resetting only when the queue is empty makes the next await block.
                    if (polled == null) adapter.loader.reset()
                    polled
                }
                if (item == null) {
                    continue
                }

                // The cached entry is looked up but not reused; a fresh entry is always loaded.
                synchronized(adapter.bitmapCache) { adapter.bitmapCache[item.idOnServer] }

                // A new entry has no bitmap, so the download branch below always runs.
                val tentry = ThumbEntry(item)
                if (tentry.bitmap == null) {
                    // The big thumbnail is used on hdpi or denser screens and in BIG mode. The
                    // non-null assertion throws if that cover size is missing.
                    val ci = if (MyMoviesApp.isHdpi
                            || MyMoviesApp.isXhdpi
                            || MyMoviesApp.isXxhdpi
                            || MyMoviesApp.isXxxhdpi
                            || adapter.listMode == ReleaseListViewType.BIG) item.coverInfo.covers[CoverInfo.CoverSize.BIG_THUMB]!!
                    else item.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!

                    // Without a positive width and height, crop is passed as false.
                    if (ci.width <= 0 || ci.height <= 0)
                        tentry.bitmap = CoverImageUtils.downloadAndCrop(ci.url, false, ci.width, ci.height)
                    else
                        tentry.bitmap = CoverImageUtils.downloadAndCrop(ci.url, true, ci.width, ci.height)
                }

                synchronized(adapter.bitmapCache) {
                    // The first stored entry wins, so later duplicate downloads are dropped.
                    if (!adapter.bitmapCache.containsKey(item.idOnServer))
                        adapter.bitmapCache.put(item.idOnServer, tentry)
                }

                if (adapter.stopRequested) break

                // The refresh is skipped if the fragment was collected or has no activity.
                val theFragment: Fragment? = adapter.fragmentWeakRef.get()
                if (theFragment == null) continue
                val act = theFragment.activity ?: continue
                act.runOnUiThread {
                    // The index is looked up when the runnable runs on the UI thread, so it
                    // follows the current filter.
                    adapter.notifyItemChanged(adapter.filteredItems.indexOf(item))
                }
            }

            adapter.stopRequested = false

            // After stop, every cached bitmap not yet recycled is recycled.
            for (entry in adapter.bitmapCache.values) {
                if (entry!!.bitmap != null && !entry.bitmap!!.isRecycled)
                    entry.bitmap!!.recycle()
            }
        }
    }
}

/*
 * Supplies the rows of a RecyclerView of discs: each row shows the sort title, two text lines
 * built from fields chosen in the default preferences, a type icon and a cover thumbnail. Binding
 * a row reads thumbnailCache; on a miss, and while loading is enabled, the disc is queued in
 * pendingDiscs and workSignal is signalled. One background thread, started by the constructor,
 * polls that queue and loads a bitmap from local storage or the server depending on dataSource. It
 * caches the result and posts a rebind of that row to the UI thread. After stop, the thread ends
 * and recycles every cached bitmap, so stop belongs at the end of the list's life.
 */
package app.ui.connecteddiscs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.core.AppSettings
import app.core.CoverImageUtils
import app.core.DateFormatter
import app.core.SignalLatch
import app.database.StorageManager
import app.groups.GroupConfigManager
import app.model.BaseCollectionItem
import app.model.CoverInfo
import app.model.DataSource
import app.model.Disc
import app.model.WatchedEvent as Watched
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.File
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Date
import java.util.LinkedList

/**
 * fragmentRef is held weakly, so the worker thread does not keep the fragment alive; once it is
 * gone, thumbnails are still loaded and cached but no row refresh is posted.
 */
class ConnectedDiscsAdapter(
    private val fragmentRef: WeakReference<Fragment>,
    private val discs: java.util.ArrayList<Disc>,
    private val dataSource: DataSource,
    private val itemClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Discs waiting for a thumbnail, in bind order, guarded by its own monitor. A disc bound
     * several times before its thumbnail is cached is queued once per bind.
     */
    private val pendingDiscs: LinkedList<Disc> = LinkedList<Disc>()
    /**
     * Keyed by the disc's idOnServer and shared by the UI thread and the worker, so every access
     * locks the map. An entry whose bitmap stayed null is still cached, so that disc shows no
     * cover and is not queued again.
     */
    private val thumbnailCache: MutableMap<String?, ThumbnailEntry> = HashMap()
    /**
     * Links producers and the worker: bind and stop call signal, and the worker calls await before
     * each pass and reset when it finds the queue empty.
     */
    private val workSignal: SignalLatch
    /**
     * These six display settings are read once in init, so a preference change reaches only an
     * adapter created afterwards.
     */
    private val upperRow1: String?
    private val separator1: String?
    private val upperRow2: String?
    private val lowerRow1: String?
    private val separator2: String?
    private val lowerRow2: String?
    private var stopRequested: Boolean = false
    /**
     * Set to false by the scroll listener while the list moves; binds then show no thumbnail and
     * queue nothing until the idle rebind.
     */
    private var loadEnabled: Boolean = true

    init {
        this.workSignal = SignalLatch(true)
        val s = AppSettings.getInstance().getDefaultPreferences()
        this.upperRow1 = s.getString("UpperRow1", "Collection Number")
        this.separator1 = s.getString("Separator1", "None")
        this.upperRow2 = s.getString("UpperRow2", "Group")
        this.lowerRow1 = s.getString("LowerRow1", "Year")
        this.separator2 = s.getString("Separator2", "None")
        this.lowerRow2 = s.getString("LowerRow2", "Genres")

        // Started last, once workSignal and the settings are assigned, because the thread uses the
        // adapter's fields as soon as it runs.
        startWorkerThread()
    }

    override // Create new views (invoked by the layout manager)
    /**
     * Every row shares one click listener; onBindViewHolder stores the bound Disc as the row's tag
     * so the listener can tell which disc was tapped.
     */
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.connected_discs_list_item, parent, false)
        val f: View.OnClickListener = this.itemClickListener

        return DiscViewHolder(view, f)
    }

    override // Replace the contents of a view (invoked by the layout manager)
    /**
     * Each text line joins two formatted fields: both non-empty gives first, separator, second;
     * one non-empty gives that one alone; none gives an empty line. For example, Year 1999 and
     * Running Time 125 with separator "," gives "1999, 2:05".
     */
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val b: DiscViewHolder = holder as DiscViewHolder
        val disc: Disc = discs.get(position)

        val upperTextRow1: String? = formatField(b.root.getContext(), disc, upperRow1)
        val separator1: String? = this.getSeparator(this.separator1)
        val upperTextRow2: String? = formatField(b.root.getContext(), disc, upperRow2)
        val lowerTextRow1: String? = formatField(b.root.getContext(), disc, lowerRow1)
        val separator2: String? = this.getSeparator(this.separator2)
        val lowerTextRow2: String? = formatField(b.root.getContext(), disc, lowerRow2)

        val sortTitle: String? = disc.sortTitle

        b.titleText.setText(sortTitle)
        var topRow: String? = ""
        if (!TextUtils.isEmpty(upperTextRow1)) {
            if (!TextUtils.isEmpty(upperTextRow2)) {
                topRow = upperTextRow1 + separator1 + upperTextRow2
            } else {
                topRow = upperTextRow1
            }
        } else {
            if (!TextUtils.isEmpty(upperTextRow2)) {
                topRow = upperTextRow2
            }
        }
        b.topRowText.setText(topRow)

        var bottomRow: String? = ""
        if (!TextUtils.isEmpty(lowerTextRow1)) {
            if (!TextUtils.isEmpty(lowerTextRow2)) {
                bottomRow = lowerTextRow1 + separator2 + lowerTextRow2
            } else {
                bottomRow = lowerTextRow1
            }
        } else {
            if (!TextUtils.isEmpty(lowerTextRow2)) {
                bottomRow = lowerTextRow2
            }
        }
        b.bottomRowText.setText(bottomRow)

        // An id of 0 or less means the type has no icon, and the icon is cleared.
        if (disc.getDiscItemType().iconResId > 0) {
            b.discTypeImage.setImageResource(disc.getDiscItemType().iconResId)
        } else {
            b.discTypeImage.setImageDrawable(null)
        }

        // Only the map lookup is done under the lock; the bitmap is set after releasing it.
        val entry: ThumbnailEntry? = synchronized(thumbnailCache) {
            thumbnailCache.get(disc.idOnServer)
        }

        // A miss clears the image first, because a recycled holder may still show the previous
        // disc's cover.
        if (entry == null) {
            b.thumbImage.setImageBitmap(null)

            if (loadEnabled) {
                // The add and the signal happen under the same lock the worker holds while polling
                // and resetting, so a disc added at that moment cannot be left queued with the
                // signal reset.
                synchronized(pendingDiscs) {
                    pendingDiscs.add(disc)
                    workSignal.signal()
                }
            }
        } else {
            b.thumbImage.setImageBitmap(entry.bitmap)
        }

        b.root.setTag(disc)
    }

    /**
     * Maps a setting value to text for one disc. Unknown names, "None" and "Parental Rating" give
     * an empty string, as do missing values. Dates use the device locale's long date format.
     * Newlines in notes, location and tags become spaces so each row stays on one line.
     */
    private fun formatField(context: Context, disc: Disc, fieldName: String?): String {
        if ("None" == fieldName) {
            return ""
        } else if (("Lent" == fieldName)) {
            // Only a lent disc with a due date shows text, filling R.string.lent_to_due with the
            // borrower and the formatted date.
            if (disc.people.loan.isLent) {
                if (disc.people.loan.dueDate == null) {
                    return ""
                } else {
                    val dateTimeFormat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)
                    val dateTimeFormatted: String = dateTimeFormat.format(Date(disc.people.loan.dueDate!!))
                    return String.format(context.getString(R.string.lent_to_due), disc.people.loan.lentTo, dateTimeFormatted)
                }
            } else {
                return ""
            }
        } else if (("Condition" == fieldName)) {
            return disc.people.condition ?: ""
        } else if (("Parental Rating" == fieldName)) {
            return ""
        } else if (("Group" == fieldName)) {
            return GroupConfigManager.getConfiguredName(
                context,
                disc.people.group
            )
        } else if (("Country" == fieldName)) {
            return context.getString(disc.getReleaseCountry().nameResId)
        } else if (("Added Date" == fieldName)) {
            if (disc.people.addedDate == null) {
                return ""
            } else {
                val dateTimeFormat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)
                val dateTimeFormatted: String = dateTimeFormat.format(Date(disc.people.addedDate!!))
                return dateTimeFormatted
            }
        } else if (("Media Type" == fieldName)) {
            return disc.getMediaType() ?: ""
        } else if (("Release Date" == fieldName)) {
            if (disc.getReleaseDate() == null) {
                return ""
            } else {
                val dateTimeFormat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)
                val dateTimeFormatted: String = dateTimeFormat.format(Date(disc.getReleaseDate()!!))
                return dateTimeFormatted
            }
        } else if (("Genres" == fieldName)) {
            return disc.genres.names.toString()
        } else if (("Notes" == fieldName)) {
            var notes: String? = disc.people.notes
            notes = notes?.replace("\n", " ")
            if (notes != null) {
                return notes
            } else {
                return ""
            }
        } else if (("Location" == fieldName)) {
            var location: String? = disc.people.location
            location = location?.replace("\n", " ")
            if (location != null) {
                return location
            } else {
                return ""
            }
        } else if (("Year" == fieldName)) {
            if (!disc.hasProductionYear()) {
                return ""
            } else {
                return "" + disc.getProductionYear()
            }
        } else if (("Edition" == fieldName)) {
            return disc.getEdition() ?: ""
        } else if (("Categories" == fieldName)) {
            return disc.people.categories.joinToString(", ")
        } else if (("Collection Number" == fieldName)) {
            // -1 marks a missing collection number.
            if (disc.people.collectionNumber == -1) {
                return ""
            } else {
                return "" + disc.people.collectionNumber
            }
        } else if (("Running Time" == fieldName)) {
            // count is treated as minutes, with -1 for unknown; for example 125 gives 2:05 and 45
            // gives 0:45.
            if (disc.count == -1) {
                return ""
            } else {
                val hours: Int = (disc.count / 60)
                val minutes: Int = (disc.count % 60)
                val minutesFormatted: String = String.format("%02d", minutes)
                return "" + hours + ":" + minutesFormatted
            }
        } else if (("Tags" == fieldName)) {
            var tags: String? = disc.people.tags
            tags = tags?.replace("\n", " ")
            if (tags != null) {
                return tags
            } else {
                return ""
            }
        } else if (("Watched" == fieldName)) {
            // Shows the latest timestamp among the watched events. Events without a timestamp are
            // skipped, so if none has one the field is empty, while a disc with no events at all
            // shows the not-watched text.
            if (disc.people.watchedEvents.size > 0) {
                var dateTimestamp: Long = Long.MIN_VALUE
                for (watched: Watched in disc.people.watchedEvents) {
                    if ((watched.dateTimestamp != null) && (dateTimestamp < watched.dateTimestamp!!)) {
                        dateTimestamp = watched.dateTimestamp!!
                    }
                }
                if (dateTimestamp == Long.MIN_VALUE) {
                    return ""
                }
                return String.format(context.getString(R.string.last_watched_on), DateFormatter.format(dateTimestamp))
            } else {
                return context.getString(R.string.not_watched)
            }
        } else {
            return ""
        }
    }

    /**
     * Anything but "-" or ",", including "None", gives a single space, so two fields are never run
     * together.
     */
    private fun getSeparator(separator: String?): String {
        if ("-" == separator) {
            return " - "
        } else if ("," == separator) {
            return ", "
        } else {
            return " "
        }
    }

    override fun getItemCount(): Int {
        return discs.size
    }

    /**
     * Each pass awaits workSignal, exits if stop was requested, polls one disc, loads its
     * thumbnail, caches it and posts a refresh of that row.
     */
    private fun startWorkerThread() {
        val self: ConnectedDiscsAdapter = this

        val t: Thread = Thread(Runnable {
            while (true) {
                try {
                    // An interrupt is ignored; the loop goes on to its stop check and the queue.
                    workSignal.await()
                } catch (ex: InterruptedException) {
                    // ignore
                }

                if (stopRequested) {
                    break
                }

                val disc: Disc? = synchronized(pendingDiscs) {
                    val polled: Disc? = pendingDiscs.poll()
                    // An empty poll resets workSignal before the next await, except after stop, so
                    // the loop can still reach its exit check.
                    if (polled == null && !stopRequested) {
                        workSignal.reset()
                    }
                    polled
                }
                if (disc == null) {
                    continue
                }

                var entry: ThumbnailEntry?

                synchronized(thumbnailCache) {
                    entry = thumbnailCache.get(disc!!.idOnServer)

                    entry = ThumbnailEntry(disc!!)
                }

                if (entry!!.bitmap == null) {
                    var coverInfoThumbCrop: CoverInfo? = null

                    // Higher-density screens pick the BIG_THUMB cover size, others THUMB; only the
                    // SERVER branch uses the chosen size.
                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                        coverInfoThumbCrop = disc!!.getCoverInfo().getCovers().get(CoverInfo.CoverSize.BIG_THUMB)
                    } else {
                        coverInfoThumbCrop = disc!!.getCoverInfo().getCovers().get(CoverInfo.CoverSize.THUMB)
                    }

                    when (dataSource) {
                        // Decodes the locally stored front cover when a path is known and the file
                        // exists; otherwise the bitmap stays null.
                        DataSource.DB -> {
                            val localFilePath: String? = StorageManager.findCoverPath(
                                disc!!.idOnServer,
                                CoverInfo.CoverSide.FRONT
                            )

                            if (!TextUtils.isEmpty(localFilePath)) {
                                val cover: File = File(localFilePath)

                                if (cover.exists()) {
                                    entry!!.bitmap = BitmapFactory.decodeFile(localFilePath)
                                }
                            }
                        }

                        // The flag passed to downloadAndCrop is true only when the cover info has
                        // a positive width and height.
                        DataSource.SERVER ->
                            if ((coverInfoThumbCrop!!.width > 0) && (coverInfoThumbCrop.height > 0)) {
                                entry!!.bitmap = CoverImageUtils.downloadAndCrop(
                                    coverInfoThumbCrop.url,
                                    true,
                                    coverInfoThumbCrop.width,
                                    coverInfoThumbCrop.height
                                )
                            } else {
                                entry!!.bitmap = CoverImageUtils.downloadAndCrop(
                                    coverInfoThumbCrop.url,
                                    false,
                                    coverInfoThumbCrop.width,
                                    coverInfoThumbCrop.height
                                )
                            }

                        else -> {}
                    }
                }

                // Only the first entry cached for an id is kept, so a disc queued twice does not
                // replace a bitmap a row may already show.
                synchronized(thumbnailCache) {
                    if (!thumbnailCache.containsKey(disc!!.idOnServer)) {
                        thumbnailCache.put(disc!!.idOnServer, entry!!)
                    }
                }

                if (stopRequested) {
                    // We're exiting
                    break
                }

                // With the fragment or its activity gone, the thumbnail stays cached and the next
                // bind of that row picks it up.
                val fragment: Fragment? = fragmentRef.get()

                if (fragment == null) {
                    continue
                }

                val activity: Activity? = fragment.getActivity()

                if (activity == null) {
                    continue
                }

                // notifyItemChanged has to run on the UI thread, hence the post through the
                // activity.
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        self.notifyDiscChanged(disc)
                    }
                })
            }

            // Cleared so the flag is false once the worker has ended; the cached bitmaps are then
            // recycled.
            stopRequested = false

            // Clean up
            for (e: MutableMap.MutableEntry<String?, ThumbnailEntry> in thumbnailCache.entries) {
                val bmp: Bitmap? = e.value.bitmap
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle()
                }
            }
        })

        t.start()
    }

    /**
     * Wakes the worker so it sees the flag even when it is waiting; it also checks the flag after
     * each load.
     */
    fun stop() {
        stopRequested = true
        synchronized(pendingDiscs) {
            workSignal.signal()
        }
    }

    /**
     * Called by the scroll listener; it only gates queuing in onBindViewHolder and does not clear
     * discs already queued.
     */
    fun setLoadEnabled(loadEnabled: Boolean) {
        this.loadEnabled = loadEnabled
    }

    /**
     * Looks up the row's views once per holder; each lookup is cast directly, so the layout must
     * contain these ids with these view types.
     */
    class DiscViewHolder(root: View, itemOnClickListener: View.OnClickListener) :
        RecyclerView.ViewHolder(root) {
        val root: View
        val thumbImage: ImageView
        private val emptyThumbImage: ImageView
        val titleText: TextView
        val topRowText: TextView
        val bottomRowText: TextView
        val discTypeImage: ImageView

        init {
            this.root = root
            this.thumbImage = root.findViewById<View?>(R.id.thumb) as ImageView
            this.emptyThumbImage = root.findViewById<View?>(R.id.empty_thumb) as ImageView
            this.topRowText = root.findViewById<View?>(R.id.top_row) as TextView
            this.bottomRowText = root.findViewById<View?>(R.id.bottom_row) as TextView
            this.discTypeImage = root.findViewById<View?>(R.id.disc_type) as ImageView
            this.titleText = root.findViewById<View?>(R.id.title) as TextView

            root.setOnClickListener(itemOnClickListener)
        }
    }

    /**
     * indexOf relies on Disc equality to find the row to rebind.
     */
    private fun notifyDiscChanged(disc: Disc) {
        val itemPos: Int = this.discs.indexOf(disc)
        this.notifyItemChanged(itemPos)
    }

    /**
     * Holds the loaded cover, null when none could be loaded, together with the item it was made
     * for.
     */
    class ThumbnailEntry {
        var bitmap: Bitmap? = null
        private val item: BaseCollectionItem

        constructor(item: BaseCollectionItem) {
            this.item = item
        }
    }
}

/*
 * Loads the cover images for an item details header on an AsyncTask worker thread, then applies
 * them to a media view holder on the UI thread. doInBackground first looks for a stored cover. If
 * the item came from the server it downloads a missing cover, and for DB episodes it requests one
 * through an API call. It then decodes the cover at a reduced size, may compose it to the header
 * dimensions, and collects the bitmaps and original file sizes in a CoverResult. onPostExecute
 * reads that result and sets images, scale types and placeholder visibility for each item type.
 * Both views are held only through weak references, so a closed screen makes the UI step return
 * early and gives the background step a null context.
 */
package app.details.backdrop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView
import api.request.ApiRequest
import api.request.SyncManager
import api.request.ServiceCommand
import app.core.AppSettings
import app.core.CoverImageUtils
import app.core.DateFormatter
import app.customization.MediaViewHolder
import app.database.StorageManager
import app.model.BaseCollectionItem
import app.model.CoverInfo.CoverSide
import app.model.CoverInfo.CoverSize
import app.model.DataSource
import app.model.Disc
import app.model.MediaFormat as DiscItemType
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.xml.XmlResponseParser
import java.lang.ref.WeakReference

/**
 * itemType picks the branch in both phases and must match the runtime class that doInBackground
 * casts to (MovieItem, TvSeries, TvSeriesEpisode or Disc), or the cast throws ClassCastException.
 * itemDataSource decides whether a missing cover may be fetched: SERVER downloads covers for
 * movies, series and discs, and DB triggers the episode request.
 */
class CoverLoadTask(
    private val itemDetailsPagerItemViewWeakRef: WeakReference<ItemDetailsPagerItemView>,
    private val topViewWeakRef: WeakReference<MediaViewHolder>,
    private val item: BaseCollectionItem,
    private val itemDataSource: DataSource
) : AsyncTask<Void?, Void?, CoverLoadTask.CoverResult>() {

    /**
     * Carries the decoded bitmaps from the worker thread to onPostExecute. Each bitmap field stays
     * null when no file was found or decoding failed. The size points hold the file's pixel
     * dimensions before subsampling, and the aspect checks use these rather than the bitmap's own
     * size. Episodes fill only frontCover.
     */
    class CoverResult {
        var frontCover: Bitmap? = null
        var frontSize: Point? = null
        var backCover: Bitmap? = null
        var backSize: Point? = null
    }

    /**
     * Runs on the worker thread, so blocking downloads and file decodes are allowed here but views
     * must not be touched. Each branch first asks StorageManager for a stored path and fetches
     * only when none is found, so a cover already on disk is reused.
     */
    override fun doInBackground(vararg params: Void?): CoverResult {
        // Set by the cover-size switches below. A size outside the four listed cases leaves it
        // unchanged.
        var serverPath: String? = ""
        val result = CoverResult()

        // Each branch fills result for one concrete type. The casts rely on itemType agreeing with
        // the runtime class of item.
        when (item.itemType) {
            MediaType2.MOVIE -> {
                val movie = item as MovieItem
                var frontCoverFilePath =
                    StorageManager.findCoverPath(movie.idOnServer, CoverSide.FRONT)
                // Only server-sourced items without a stored front cover are downloaded; DB items
                // use whatever is already on disk. The cover size chosen in settings decides both
                // the save path and which file of the first version is requested.
                if (itemDataSource == DataSource.SERVER && frontCoverFilePath == null) {
                    // Only the first version supplies the cover. With no versions nothing is
                    // downloaded and the path stays null, so the front cover stays null too.
                    if(movie.versions.size > 0) {
                        val coverType = AppSettings.getInstance().coversType
                        val savePath = StorageManager.getCoverFilePath(
                            movie.idOnServer,
                            coverType,
                            CoverSide.FRONT
                        )
                        when(coverType) {
                            CoverSize.THUMB -> serverPath = movie.versions[0].thumbFile
                            CoverSize.BIG_THUMB -> serverPath = movie.versions[0].bigThumbFile
                            CoverSize.MEDIUM -> serverPath = movie.versions[0].mediumFile
                            CoverSize.FULL_SIZE -> serverPath = movie.versions[0].file
                            else -> {}
                        }
                        // This is a blocking call on the worker thread. Afterwards the path is
                        // looked up again rather than taking savePath, so the decode step uses
                        // whatever findCoverPath now reports.
                        SyncManager.downloadImageFile(
                            serverPath,
                            savePath
                        )
                        frontCoverFilePath =
                            StorageManager.findCoverPath(movie.idOnServer, CoverSide.FRONT)
                    }
                }
                if (!TextUtils.isEmpty(frontCoverFilePath)) {
                    var frontCoverBitmap: Bitmap?
                    val opts2 = BitmapFactory.Options()
                    // The first pass reads only the dimensions: with inJustDecodeBounds set,
                    // BitmapFactory returns null and fills outWidth and outHeight. For example, a
                    // 1000x1500 file gives frontSize (1000, 1500).
                    opts2.inJustDecodeBounds = true
                    var poster: Bitmap? = BitmapFactory.decodeFile(frontCoverFilePath, opts2)
                    result.frontSize = Point(opts2.outWidth, opts2.outHeight)
                    // The sample size is derived from the file's real bounds and the header's
                    // target width and height, so large posters are decoded smaller than full
                    // resolution.
                    opts2.inSampleSize = DateFormatter.calculateSampleSize(
                        opts2,
                        MyMoviesApp.headerCoverWidth,
                        MyMoviesApp.headerCoverHeight
                    )
                    // The second pass decodes the pixels with that inSampleSize. It can return
                    // null for an unreadable file.
                    opts2.inJustDecodeBounds = false
                    poster = BitmapFactory.decodeFile(frontCoverFilePath, opts2)
                    frontCoverBitmap = poster

                    // Compose poster-aspect covers to the header size
                    if (CoverImageUtils.isPosterAspectOrForced(result.frontSize)) {
                        // The original poster is recycled right after composeCover returns, so the
                        // composed image must be a separate bitmap. The context comes from the
                        // weak reference and is null once the view is gone.
                        val finalImg =
                            CoverImageUtils.composeCover(
                                itemDetailsPagerItemViewWeakRef.get()?.context,
                                poster,
                                DiscItemType.UNDEFINED,
                                MyMoviesApp.headerCoverWidth,
                                MyMoviesApp.headerCoverHeight
                            )
                        // The guard keeps a null decode, or a bitmap that is already recycled,
                        // from being recycled again.
                        if (poster != null && !poster.isRecycled) poster.recycle()
                        frontCoverBitmap = finalImg
                    }
                    result.frontCover = frontCoverBitmap
                }
            }
            // Same flow as the movie branch, except that the first season's cover files replace
            // the first version's.
            MediaType2.TV_SERIES -> {
                val tv = item as TvSeries
                var frontCoverFilePath =
                    StorageManager.findCoverPath(tv.idOnServer, CoverSide.FRONT)
                if (itemDataSource == DataSource.SERVER && frontCoverFilePath == null) {
                    if(tv.seasons.size > 0) {
                        val coverType = AppSettings.getInstance().coversType
                        val savePath = StorageManager.getCoverFilePath(
                            tv.idOnServer,
                            coverType,
                            CoverSide.FRONT
                        )
                        when(coverType) {
                            CoverSize.THUMB -> serverPath = tv.seasons[0].thumbFile
                            CoverSize.BIG_THUMB -> serverPath = tv.seasons[0].bigThumbFile
                            CoverSize.MEDIUM -> serverPath = tv.seasons[0].mediumFile
                            CoverSize.FULL_SIZE -> serverPath = tv.seasons[0].file
                            else -> {}
                        }
                        SyncManager.downloadImageFile(
                            serverPath,
                            savePath
                        )
                        frontCoverFilePath =
                            StorageManager.findCoverPath(tv.idOnServer, CoverSide.FRONT)
                    }
                }
                if (!TextUtils.isEmpty(frontCoverFilePath)) {
                    var frontCoverBitmap: Bitmap?
                    val opts2 = BitmapFactory.Options()
                    opts2.inJustDecodeBounds = true
                    var poster: Bitmap? = BitmapFactory.decodeFile(frontCoverFilePath, opts2)
                    result.frontSize = Point(opts2.outWidth, opts2.outHeight)
                    opts2.inSampleSize = DateFormatter.calculateSampleSize(
                        opts2,
                        MyMoviesApp.headerCoverWidth,
                        MyMoviesApp.headerCoverHeight
                    )
                    opts2.inJustDecodeBounds = false
                    poster = BitmapFactory.decodeFile(frontCoverFilePath, opts2)
                    frontCoverBitmap = poster

                    // Compose poster-aspect covers to the header size
                    if (CoverImageUtils.isPosterAspectOrForced(result.frontSize)) {
                        val finalImg =
                            CoverImageUtils.composeCover(
                                itemDetailsPagerItemViewWeakRef.get()?.context,
                                poster,
                                DiscItemType.UNDEFINED,
                                MyMoviesApp.headerCoverWidth,
                                MyMoviesApp.headerCoverHeight
                            )
                        if (poster != null && !poster.isRecycled) poster.recycle()
                        frontCoverBitmap = finalImg
                    }
                    result.frontCover = frontCoverBitmap
                }
            }
            // Episodes are scaled to a fixed header height instead of being subsampled, and no
            // frontSize is recorded for them.
            MediaType2.TV_SERIES_EPISODE -> {
                when (itemDataSource) {
                    DataSource.SERVER -> {
                    }
                    DataSource.DB -> {
                        // Request the episode with its image if no cover is cached
                        var cachedPath: String? =
                            StorageManager.findCoverPath(item.idOnServer, CoverSide.FRONT)
                        if (TextUtils.isEmpty(cachedPath)) {
                            // get() blocks until the response arrives. On error, the response
                            // document is passed to validateImage. This code stores nothing itself
                            // and reads the cover back only through findCoverPath afterwards.
                            val request = ApiRequest(ServiceCommand.LoadEpisodeWithImage)
                            request.addParam("episodeid", item.idOnServer)
                            request.addParam("languagecode", (item as TvSeriesEpisode).settingsLanguage.code)
                            request.addParam("country", item.settingsCountry.mInnerName)
                            request.get()
                            if(request.hasError()) {
                                XmlResponseParser.instance.validateImage(request.responseHandler?.document, "", true)
                            }
                        }
                        // Try again
                        cachedPath = StorageManager.findCoverPath(item.idOnServer, CoverSide.FRONT)
                        if (!TextUtils.isEmpty(cachedPath)) {
                            val cachedImgFileName: String? = cachedPath
                            val options = BitmapFactory.Options()
                            // The image is decoded at full size, unlike in the other branches. The
                            // target height comes from a dimension resource and falls back to 0
                            // when the view is gone.
                            options.inJustDecodeBounds = false
                            var h =
                                itemDetailsPagerItemViewWeakRef.get()?.resources?.getDimension(R.dimen.item_details_episode_header_cover_height)
                                    ?: 0f
                            var bitmap: Bitmap? =
                                BitmapFactory.decodeFile(cachedImgFileName, options)
                            // If a stored file fails to decode, the episode is requested once more
                            // and the path is reloaded and decoded again. The target height is
                            // re-read at the same time.
                            if (bitmap == null) {
                                val request = ApiRequest(ServiceCommand.LoadEpisodeWithImage)
                                request.addParam("episodeid", item.idOnServer)
                                request.addParam("languagecode", (item as TvSeriesEpisode).settingsLanguage.code)
                                request.addParam("country", item.settingsCountry.mInnerName)
                                request.get()
                                if(request.hasError()) {
                                    XmlResponseParser.instance.validateImage(request.responseHandler?.document, "", true)
                                }
                                cachedPath = StorageManager.findCoverPath(item.idOnServer, CoverSide.FRONT)
                                val cachedImgFileName2: String? = cachedPath
                                val options2 = BitmapFactory.Options()
                                options2.inJustDecodeBounds = false
                                val h2 =
                                    itemDetailsPagerItemViewWeakRef.get()?.resources?.getDimension(R.dimen.item_details_episode_header_cover_height)
                                        ?: 0f
                                bitmap = BitmapFactory.decodeFile(cachedImgFileName2, options2)
                                h = h2
                            }
                            // Scales to height h while keeping the aspect ratio. For a 400x300
                            // bitmap and h = 150, the ratio is 1.333 and w is 200, giving 200x150;
                            // toInt truncates any fraction and no filtering is applied. When h is
                            // 0 the bitmap is dropped and frontCover stays null.
                            if (bitmap != null && h > 0f) {
                                val bh = bitmap.height
                                val bw = bitmap.width
                                val ratio = bw / (bh.toFloat())
                                val w = ratio * h
                                bitmap = Bitmap.createScaledBitmap(bitmap, w.toInt(), h.toInt(), false)
                                result.frontCover = bitmap
                            }
                        }
                    }
                    else -> TODO("Not implemented for $itemDataSource")
                }
            }
            // Discs load both sides, each with its own stored-path check, optional download and
            // recorded size. The cover to fetch is coverInfo.bestCover, whose type also selects
            // the save path.
            MediaType2.DISC -> {
                val disc = item as Disc
                var img = StorageManager.findCoverPath(disc.idOnServer, CoverSide.FRONT)
                if (itemDataSource == DataSource.SERVER && img == null) {
                    val cover = disc.coverInfo.bestCover
                    if (cover != null) {
                        val savePath: String? = StorageManager.getCoverFilePath(
                            disc.idOnServer, cover.type, CoverSide.FRONT
                        )
                        SyncManager.downloadImageFile(
                            cover.url,
                            savePath
                        )
                        img = StorageManager.findCoverPath(disc.idOnServer, CoverSide.FRONT)
                    }
                }
                if (!TextUtils.isEmpty(img)) {
                    val opts2 = BitmapFactory.Options()
                    opts2.inJustDecodeBounds = true
                    // Bounds-only decode. The returned null is ignored and only the out fields are
                    // used.
                    BitmapFactory.decodeFile(img, opts2)
                    result.frontSize = Point(opts2.outWidth, opts2.outHeight)
                    opts2.inSampleSize = DateFormatter.calculateSampleSize(
                        opts2,
                        MyMoviesApp.headerCoverWidth,
                        MyMoviesApp.headerCoverHeight
                    )
                    opts2.inJustDecodeBounds = false
                    var poster: Bitmap? = BitmapFactory.decodeFile(img, opts2)

                    // Compose poster-aspect covers with the disc item type
                    if (CoverImageUtils.isPosterAspectOrForced(result.frontSize)) {
                        // Inside this block the inner check is true, so the disc's own
                        // discItemType is what reaches composeCover.
                        val finalImg = CoverImageUtils.composeCover(
                            itemDetailsPagerItemViewWeakRef.get()?.context,
                            poster,
                            if (CoverImageUtils.isPosterAspectOrForced(result.frontSize)) disc.discItemType
                            else DiscItemType.UNDEFINED,
                            MyMoviesApp.headerCoverWidth,
                            MyMoviesApp.headerCoverHeight
                        )
                        if (poster != null && !poster.isRecycled) poster.recycle()
                        poster = finalImg
                    }
                    result.frontCover = poster
                }
                // The back side repeats the front flow with CoverSide.BACK. Because img is reused,
                // the front path is no longer available after this line.
                img = StorageManager.findCoverPath(disc.idOnServer, CoverSide.BACK)
                if (itemDataSource == DataSource.SERVER && img == null) {
                    val cover = disc.coverInfo.bestCover
                    if (cover != null) {
                        val savePath: String? = StorageManager.getCoverFilePath(
                            disc.idOnServer,
                            cover.type,
                            CoverSide.BACK
                        )
                        SyncManager.downloadImageFile(
                            cover.localPath,
                            savePath
                        )
                        img = StorageManager.findCoverPath(disc.idOnServer, CoverSide.BACK)
                    }
                }
                if (!TextUtils.isEmpty(img)) {
                    val opts2 = BitmapFactory.Options()
                    opts2.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(img, opts2)
                    // backSize is kept apart from frontSize so that onPostExecute can choose the
                    // back cover's scale type from the back cover's own aspect.
                    result.backSize = Point(opts2.outWidth, opts2.outHeight)
                    opts2.inSampleSize = DateFormatter.calculateSampleSize(
                        opts2,
                        MyMoviesApp.headerCoverWidth,
                        MyMoviesApp.headerCoverHeight
                    )
                    opts2.inJustDecodeBounds = false
                    var poster: Bitmap? = BitmapFactory.decodeFile(img, opts2)

                    // Compose poster-aspect covers with the disc item type
                    if (CoverImageUtils.isPosterAspectOrForced(result.backSize)) {
                        val finalImg = CoverImageUtils.composeCover(
                            itemDetailsPagerItemViewWeakRef.get()?.context,
                            poster,
                            if (CoverImageUtils.isPosterAspectOrForced(result.backSize)) disc.discItemType
                            else DiscItemType.UNDEFINED,
                            MyMoviesApp.headerCoverWidth,
                            MyMoviesApp.headerCoverHeight
                        )
                        if (poster != null && !poster.isRecycled) poster.recycle()
                        poster = finalImg
                    }
                    result.backCover = poster
                }
            }
            else -> TODO("Not implemented for ${item.itemType}")
        }
        // The result is returned even when every field is null, and onPostExecute treats each null
        // bitmap as a missing cover.
        return result
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground. If the holder has been
     * collected it returns without touching anything. The details view is re-read from its weak
     * reference at each use and may be null at any of them.
     */
    override fun onPostExecute(result: CoverResult) {
        super.onPostExecute(result)
        val holder = topViewWeakRef.get() ?: return
        when (item.itemType) {
            // A missing cover swaps the image view for the placeholder, and a present one is
            // stretched with FIT_XY. The back cover is cleared and hidden because movies show only
            // a front side.
            MediaType2.MOVIE -> {
                if (result.frontCover == null) {
                    holder.getFrontCover().visibility = View.GONE
                    holder.getFrontCoverPlaceholder()?.visibility = View.VISIBLE
                } else {
                    holder.getFrontCover().scaleType = ImageView.ScaleType.FIT_XY
                    holder.getFrontCover().setImageBitmap(result.frontCover)
                    holder.getFrontCoverPlaceholder()?.visibility = View.GONE
                }
                holder.getBackCover()?.setImageBitmap(null)
                holder.getBackCover()?.visibility = View.GONE
            }

            // The front view is hidden only when the holder has a placeholder to show in its
            // place. Otherwise the image view keeps its current state.
            MediaType2.TV_SERIES -> {
                if (result.frontCover != null) {
                    holder.getFrontCover().scaleType = ImageView.ScaleType.FIT_XY
                    holder.getFrontCover().setImageBitmap(result.frontCover)
                }
                holder.getFrontCoverPlaceholder()?.let {
                    if (result.frontCover == null) {
                        it.visibility = View.VISIBLE
                        holder.getFrontCover().visibility = View.GONE
                    } else {
                        it.visibility = View.GONE
                    }
                }
                holder.getBackCover()!!.setImageBitmap(null)
                holder.getBackCover()?.visibility = View.GONE
            }

            // The progress bar is hidden in both outcomes. The episode bitmap keeps whatever scale
            // type the image view already has.
            MediaType2.TV_SERIES_EPISODE -> {
                holder.getProgressBar().visibility = View.GONE
                if (result.frontCover != null) {
                    holder.getNoImagePlaceholder()?.visibility = View.GONE
                    holder.getFrontCover().setImageBitmap(result.frontCover)
                } else {
                    holder.getNoImagePlaceholder()?.visibility = View.VISIBLE
                    holder.getFrontCover().visibility = View.GONE
                }
            }

            // Long clicks on the front cover are enabled only in the disc branch. When no front
            // bitmap exists, the placeholder replaces the image view.
            MediaType2.DISC -> {
                holder.getFrontCover().isLongClickable = true
                if (result.frontCover == null) {
                    holder.getFrontCoverPlaceholder()?.visibility = View.VISIBLE
                    holder.getFrontCover().visibility = View.GONE
                } else {
                    // For a front cover of non-poster aspect, the placeholder stays visible next
                    // to the image; otherwise it is hidden. The check uses the original file size
                    // recorded in doInBackground.
                    holder.getFrontCoverPlaceholder()?.visibility =
                        if (CoverImageUtils.isNonPosterAspect(result.frontSize))
                            View.VISIBLE
                        else
                            View.GONE

                    // Poster-aspect covers are stretched with FIT_XY, and non-poster ones are
                    // letterboxed with FIT_CENTER. Any other size, including a null one, falls
                    // back to FIT_XY.
                    holder.getFrontCover().scaleType =
                        if (CoverImageUtils.isPosterAspectOrForced(result.frontSize))
                            ImageView.ScaleType.FIT_XY
                        else if (CoverImageUtils.isNonPosterAspect(result.frontSize))
                            ImageView.ScaleType.FIT_CENTER
                        else
                            ImageView.ScaleType.FIT_XY

                    holder.getFrontCover().setImageBitmap(result.frontCover)
                }
                if (result.backCover == null) {
                    holder.getBackCover()?.visibility = View.GONE
                } else {
                    // The back cover's scale type follows its own recorded size, independent of
                    // the front cover.
                    holder.getBackCover()?.scaleType =
                        if (CoverImageUtils.isNonPosterAspect(result.backSize)) ImageView.ScaleType.FIT_CENTER
                        else ImageView.ScaleType.FIT_XY

                    // On tablets the back cover is visible. On phones it stays INVISIBLE, still
                    // taking its layout space, unless the holder is already showing its back side.
                    holder.getBackCover()?.visibility =
                        if (itemDetailsPagerItemViewWeakRef.get()?.context?.resources?.getBoolean(R.bool.isTablet) == true || holder.isBackSide())
                            View.VISIBLE
                        else
                            View.INVISIBLE

                    holder.getBackCover()?.setImageBitmap(result.backCover)
                }

                // Restore a pending cover rotation, on phones only
                val isTablet = itemDetailsPagerItemViewWeakRef.get()?.context?.resources?.getBoolean(R.bool.isTablet) == true
                // A rotation position saved on the details view is applied once. If it asks for
                // the back while the holder shows the front, the sides are swapped and the holder
                // is marked as showing its back. The position is then cleared so that a later load
                // does not flip the cover again.
                if (!isTablet && itemDetailsPagerItemViewWeakRef.get()?.getCoverRotationPosition() != null) {
                    if (!holder.isBackSide() && itemDetailsPagerItemViewWeakRef.get()?.getCoverRotationPosition() == CoverSide.BACK) {
                        holder.getBackCover()?.visibility = View.VISIBLE
                        holder.getFrontCover().visibility = View.INVISIBLE
                        holder.setBackSide(true)
                    }
                    itemDetailsPagerItemViewWeakRef.get()?.setCoverRotationPosition(null)
                }
            }
            else -> TODO("Implement for ${item.itemType}")
        }
    }
}

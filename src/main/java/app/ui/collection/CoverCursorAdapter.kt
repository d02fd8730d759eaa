/*
 * Binds rows of a SectionIndex cursor to cover cells of one fixed size in a four-column grid, and
 * hands each cell to a CoverLoader that fills in the cover image. Cell size is computed once in
 * init and reused by every `bindView`. As a CoverLoader.CoverCallback, the adapter passes each
 * scroll signal straight to the loader. This lets a scroll listener such as
 * HorizontalScrollListener pause, cancel or restart loading without touching the loader.
 */
package app.ui.collection

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import app.core.CoverImageUtils
import app.core.CoverLoader
import app.database.SectionIndex
import app.model.MediaFormat
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R

/**
 * `collection` must be non-null when constructed, because its cursor is handed to the base
 * CursorAdapter immediately.
 */
class CoverCursorAdapter(
    context: Context,
    private val collection: SectionIndex?
) : CursorAdapter(context, collection!!.cursor),
    CoverLoader.CoverCallback {

    private val imageLoader: CoverLoader
    private val cellWidth: Int
    val cellHeight: Int

    init {

        // Using the shorter screen side gives the same cell size in portrait and landscape.
        val width = Math.min(
            context.resources.displayMetrics.widthPixels,
            context.resources.displayMetrics.heightPixels
        )
        val spaceBetween = context.resources.getDimension(R.dimen.full_cover_divider)
        imageLoader = CoverLoader(CoverLoader.CoverMode.COVER_FOR_FRIENDS_WALL_VIEW)
        // There are `columnCount + 1` gaps: one on each edge and one between each pair of columns.
        // Example: width 1080 and divider 8 give (1080 - 40) / 4 = 260 for the width and 364 for
        // the height.
        this.cellWidth =
            Math.floor(((width - spaceBetween * (columnCount + 1)) / columnCount).toDouble())
                .toInt()
        this.cellHeight = (this.cellWidth * 1.4f).toInt()

        // Setting the loader's target size to the cell size sizes loaded covers to the cells they
        // fill.
        imageLoader.setTargetSize(this.cellWidth, this.cellHeight)
    }

    override fun bindView(view: View, context: Context, cursor: Cursor?) {
        if (cursor == null || cursor.isClosed)
            return

        val thumbContainer = view.findViewById<RelativeLayout>(R.id.thumb_container)

        // If the `disc_item_type_id` column is absent, the rank stays at UNDEFINED's rank.
        val mediaFormatColumn = cursor!!.getColumnIndex("disc_item_type_id")
        var mediaFormatRank = MediaFormat.UNDEFINED.rank
        if (mediaFormatColumn >= 0)
            mediaFormatRank = cursor.getInt(mediaFormatColumn)
        val mediaFormat = MediaFormat.fromRank(mediaFormatRank)

        val coverContainer = thumbContainer.findViewById<View>(R.id.empty_cover_background)
        val backgroundParams = coverContainer.layoutParams as RelativeLayout.LayoutParams
        backgroundParams.width = cellWidth
        backgroundParams.height = cellHeight
        coverContainer.layoutParams = backgroundParams

        val coverImage = thumbContainer.findViewById<ImageView>(R.id.thumb)
        val coverParams = coverImage.layoutParams as RelativeLayout.LayoutParams
        coverParams.width = cellWidth
        // The cover takes 0.8643 of the cell height below a top margin of 0.1214. With a height of
        // 364, that is a 314 px image under a 44 px margin, which still fits within the cell.
        coverParams.height = (cellHeight * coverAspectRatio).toInt()
        coverParams.setMargins(0, (cellHeight * topMarginRatio).toInt(), 0, 0)
        coverImage.layoutParams = coverParams
        // The media format travels on the image's tag. `bindView` itself leaves the image
        // invisible.
        coverImage.tag = mediaFormat
        coverImage.visibility = View.INVISIBLE

        val coverBackground = thumbContainer.findViewById<ImageView>(R.id.thumb_background)
        val backgroundViewParams = coverBackground.layoutParams as RelativeLayout.LayoutParams
        backgroundViewParams.width = cellWidth
        backgroundViewParams.height = cellHeight
        backgroundViewParams.setMargins(0, 0, 0, 0)
        coverBackground.layoutParams = backgroundViewParams
        // CursorAdapter reuses views, so the previous row's background bitmap is cleared before
        // the new cover is requested.
        coverBackground.setImageBitmap(null)
        coverBackground.visibility = View.INVISIBLE

        CoverImageUtils.recycleImageView(coverImage)
        val colIndex = cursor.getColumnIndex("_id")
        val _itemID = cursor.getString(colIndex)
        val layoutParams = RelativeLayout.LayoutParams(cellWidth, cellHeight)
        thumbContainer.setBackgroundColor(
            ThemeUtils.getThemeColor(
                context,
                R.attr.backgroundColor
            )
        )
        thumbContainer.layoutParams = layoutParams
        // The row tag is always `_id`, even when the cover below is requested by `local_id`.
        view.tag = _itemID
        val thumbPadding =
            (context.resources.getDimension(R.dimen.content_horizontal_tiny_margin)).toInt()
        thumbContainer.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding)
        thumbContainer.isClickable = true

        // Rows whose `is_local` is "1" load their cover by `local_id`, and all other rows load by
        // `_id`.
        val titleID = if ("1" == cursor.getString(cursor.getColumnIndex("is_local")))
            cursor.getColumnIndex("local_id")
        else
            cursor.getColumnIndex("_id")
        val itemId = cursor.getString(titleID)

        imageLoader.requestCover(thumbContainer, itemId)
    }

    /**
     * The four callbacks below only forward to the loader. HorizontalScrollListener calls
     * `onFinish` and `onCancel` depending on scroll speed.
     */
    override fun onStart() {
        imageLoader.deferWake()
    }

    override fun onCancel() {
        imageLoader.cancelLoading()
    }

    override fun onFinish() {
        imageLoader.kickLoader()
    }

    /**
     * The count comes from the size of `titles`, not from the cursor's row count. A null titles
     * list gives 0.
     */
    override fun getCount(): Int = if (collection != null)
        collection!!.titles?.size ?: 0
    else
        0

    override fun onError() {
        imageLoader.resumeLoading()
    }

    /**
     * The view is inflated without being attached. All sizing happens in `bindView`, because bound
     * rows may reuse recycled views.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(
            R.layout.collection_item_split_view,
            parent,
            false
        )
    }

    companion object {
        private const val coverAspectRatio: Double = 0.8643
        private const val topMarginRatio: Double = 0.1214
        private const val columnCount: Int = 4
    }
}

/*
 * Shows filter items as a grid of covers. The items are split into groups of a row count read from
 * preferences, and each group is one adapter position, drawn as a vertical column of slots whose
 * images a CoverLoader fetches. Slot sizes are fixed once from the screen size in the constructor.
 * The row count is read again in buildRows and getView, so both must see the same value for a
 * column to fit its group. The adapter also receives the loader's callbacks and passes them back
 * to the loader.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.flow

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.core.AppSettings
import app.core.CoverImageUtils
import app.core.CoverLoader
import app.database.SectionIndex
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import kotlin.math.floor

class CollectionFlowViewAdapter(
    private val context: Context,
    private var itemsData : ArrayList<SectionIndex.FilterItem>
) : BaseAdapter(), CoverLoader.CoverCallback {
    /**
     * These are the cover's height and top margin as fractions of rowHeight; their sum is just
     * under 1, so the cover fits inside its background cell.
     */
    companion object {
        private const val heightRatio = 0.8643
        private const val marginRatio = 0.1214
    }

    /**
     * Holds one group of up to rowCount items; remaining counts the free slots and reaches zero
     * when the group is full.
     */
    class Row {
        val items = ArrayList<SectionIndex.FilterItem>()
        var remaining = 0

        constructor(remaining: Int) {
            this.remaining = remaining
        }
    }

    /**
     * Vertical container reused as convertView; views keeps the inflated slots in order so getView
     * can reach them by index.
     */
    class ColumnViewHolder : LinearLayout {
        val views = ArrayList<View>()

        constructor(context: Context) : super(context)

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    }

    /**
     * Pixel size of one slot, computed only at construction and not updated if the row-count
     * setting changes later.
     */
    private val rowHeight: Int
    private val columnWidth: Int
    private val rows = ArrayList<Row>()

    private val coverFlow: CoverLoader?

    init {
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        val min = Math.min(width, height)

        val rect = Rect()
        val window = (context as Activity).window
        val decorView = window.decorView

        decorView.getWindowVisibleDisplayFrame(rect)

        val statusBarHeight = rect.top
        val contentViewTop = window.findViewById<View>(Window.ID_ANDROID_CONTENT).top
        // Computed as the status bar height minus the content view's top offset.
        val titleBarHeight = (contentViewTop - statusBarHeight) * -1
        val rowCountStr = AppSettings.getInstance().getDefaultPreferences()
            .getString(    SettingKey.TITLES_FLOW_ROW_COUNT.name,
                           SettingsDefaults.retryCount.toString())!!

        // For example, a smaller screen side of 1080, a titleBarHeight of 0 and a row count of 3
        // give rowHeight 360 and columnWidth 257 (360 / 1.4, truncated). A row count of 0 throws
        // ArithmeticException here, and a non-numeric setting throws NumberFormatException.
        rowHeight = floor(((min - titleBarHeight) / rowCountStr.toInt()).toDouble()).toInt()
        columnWidth = (rowHeight / 1.4f).toInt()
        coverFlow = CoverLoader(CoverLoader.CoverMode.COVER_FOR_TITLES_FLOW_STYLE)
        coverFlow?.setTargetSize(columnWidth, rowHeight)

        buildRows()
    }

    /**
     * Splits itemsData, in order, into groups of rowCount. Seven items with a count of 3 give
     * groups of 3, 3 and 1, and an empty list gives no groups, so getCount returns 0.
     */
    private fun buildRows() {
        rows.clear()

        var row: Row? = null

        val rowCountStr = AppSettings.getInstance().getDefaultPreferences()
            .getString(    SettingKey.TITLES_FLOW_ROW_COUNT.name,
                           SettingsDefaults.retryCount.toString())!!

        val rowCount = rowCountStr.toInt()

        for (item in itemsData) {
            if (row == null) {
                row = Row(rowCount)
            }

            // A full group is stored only when the next item arrives, which is why the last group
            // is added after the loop.
            if (row!!.remaining > 0) {
                row.items.add(item)
                row.remaining--
            } else {
                rows.add(row)
                row = Row(rowCount)
                row.items.add(item)
                row.remaining--
            }
        }

        if (row != null) {
            rows.add(row)
        }
    }

    override fun getCount(): Int {
        return rows.size
    }

    /**
     * Returns the position itself, not a FilterItem.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowCountStr = AppSettings.getInstance().getDefaultPreferences()
            .getString(    SettingKey.TITLES_FLOW_ROW_COUNT.name,
                           SettingsDefaults.retryCount.toString())!!
        val rowCount = rowCountStr.toInt()

        val columnHolderView = if (convertView == null) {
            val columnHolder = ColumnViewHolder(context)

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            params.setMargins(0, 0, 0, 0)
            columnHolder.layoutParams = params
            columnHolder.orientation = LinearLayout.VERTICAL
            columnHolder.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.transparentColor))

            for (i in 0 until rowCount) {
                val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.collection_item_titleflow, columnHolder, false)
                columnHolder.addView(itemView)
                columnHolder.views.add(itemView)
            }

            columnHolder
        } else {
            val columnHolder = convertView as ColumnViewHolder

            // A recycled column is rebuilt when its slot count no longer matches the current row
            // count, because the loop below reads views up to rowCount.
            if (columnHolder.views.size != rowCount) {
                columnHolder.views.clear()
                columnHolder.removeAllViews()

                for (i in 0 until rowCount) {
                    val itemView = LayoutInflater.from(context)
                        .inflate(R.layout.collection_item_titleflow, columnHolder, false)
                    columnHolder.addView(itemView)
                    columnHolder.views.add(itemView)
                }
            }

            columnHolder
        }

        val row = rows[position]

        for (i in 0 until rowCount) {
            val itemView = columnHolderView.views[i]

            // Only the last, partial group has unused slots; those are hidden with GONE and made
            // unclickable.
            if (i < row.items.size) {
                val coverContainerView = itemView.findViewById<RelativeLayout>(R.id.thumb_container)

                val coverImageView = coverContainerView.findViewById<ImageView>(R.id.thumb)
                var coverImageParams = coverImageView.layoutParams as RelativeLayout.LayoutParams
                coverImageParams.width = columnWidth
                // With rowHeight 360, the cover is 311 px tall with a 43 px top margin, over a 360
                // px background.
                coverImageParams.height = (rowHeight.toDouble() * heightRatio).toInt()
                coverImageParams.setMargins(0, (rowHeight.toDouble() * marginRatio).toInt(), 0, 0)
                coverImageView.layoutParams = coverImageParams
                coverImageView.tag = row.items[i].type
                // Both image views start hidden, and the background is cleared, so a recycled slot
                // does not show the previous item's cover.
                coverImageView.visibility = View.INVISIBLE

                val coverBackgroundView = coverContainerView.findViewById<ImageView>(R.id.thumb_background)
                coverImageParams = coverBackgroundView.layoutParams as RelativeLayout.LayoutParams
                coverImageParams.width = columnWidth
                coverImageParams.height = rowHeight
                coverImageParams.setMargins(0, 0, 0, 0)
                coverBackgroundView.layoutParams = coverImageParams
                coverBackgroundView.setImageBitmap(null)
                coverBackgroundView.visibility = View.INVISIBLE

                CoverImageUtils.recycleImageView(coverImageView)

                val layoutParams = RelativeLayout.LayoutParams(columnWidth, rowHeight)
                coverContainerView.setBackgroundColor(
                    ThemeUtils.getThemeColor(context, R.attr.toolbarColor)
                )
                coverContainerView.layoutParams = layoutParams
                // The container's tag holds the label and the cover's tag holds the item type. The
                // cover request below uses the subtitle instead when the item is selected, or an
                // empty string if the subtitle is null.
                coverContainerView.tag = row.items[i].label
                coverContainerView.isClickable = true

                val label: String = if (row.items[i].selected) {
                    row.items[i].subtitle ?: ""
                } else {
                    row.items[i].label
                }

                coverFlow!!.requestCover(coverContainerView, label)
                itemView.findViewById<View>(R.id.thumb_container).isClickable = true
                itemView.visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.thumb_container).isClickable = false
                itemView.visibility = View.GONE
            }
        }

        return columnHolderView
    }

    /**
     * Each CoverCallback event is forwarded to the matching CoverLoader call.
     */
    override fun onStart() {
        coverFlow?.deferWake()
    }

    override fun onCancel() {
        coverFlow?.cancelLoading()
    }

    override fun onError() {
        coverFlow?.resumeLoading()
    }

    override fun onFinish() {
        coverFlow?.kickLoader()
    }
}

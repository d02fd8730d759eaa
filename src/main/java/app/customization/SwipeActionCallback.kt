/*
 * Drives drag and swipe editing of RecyclerView rows through ItemTouchHelper: accepted rows move
 * up or down and are removed when swiped either way. leftEnabled accepts DisclosureRow holders and
 * rightEnabled accepts Aligned holders, and getMovementFlags, onSwiped, onMove and onChildDraw
 * each check these flags and types. Moves and removals go to the listener by adapter position,
 * while onChildDraw paints a background and delete icon behind a sliding row.
 */
package app.customization

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView

class SwipeActionCallback(private val adapter: ItemDetailsPagerItemView.OnItemChangeListener) : ItemTouchHelper.Callback() {

    private var iconDrawable: Drawable? = null
    private var backgroundDrawable: ColorDrawable? = null
    private var drawIcon = true

    var rightEnabled = false
    var leftEnabled = false

    /**
     * The drawables are set only when the adapter is an ItemDetailsAdapter whose fragment is still
     * reachable; onChildDraw dereferences them with !!, so that must hold before any row is drawn.
     */
    init {
        val detailsAdapter = adapter as? ItemDetailsAdapter

        val fragment = detailsAdapter?.viewRef?.get()?.getFragmentRef()?.get()

        fragment?.let {
            iconDrawable = ContextCompat.getDrawable(it.context!!, R.drawable.actionicon_delete)
            backgroundDrawable = ColorDrawable(ThemeUtils.getThemeColor(it.context!!, R.attr.backgroundColor))
        }
    }

    // Rows can be dragged vertically and swiped horizontally
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        when {
            // leftEnabled is checked first; a holder matching neither enabled mode gets 0 and
            // cannot be dragged or swiped.
            leftEnabled  && viewHolder is DisclosureRow -> ItemTouchHelper.Callback.makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)
            rightEnabled  && viewHolder is Aligned -> ItemTouchHelper.Callback.makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)
            else                                             -> 0
        }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        when {
            // direction is not used, so a swipe toward START or END removes the row the same way.
            leftEnabled && viewHolder is DisclosureRow -> adapter.onItemRemoved(viewHolder.adapterPosition)
            rightEnabled && viewHolder is Aligned -> adapter.onItemRemoved(viewHolder.adapterPosition)
        }
    }

    override fun onChildDraw(
            canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        val itemView = viewHolder.itemView

        // Rows outside the enabled mode keep the default drawing from super with no background or
        // icon.
        when {
            leftEnabled && viewHolder !is DisclosureRow                                              -> return
            rightEnabled && viewHolder !is Aligned                                        -> return
        }

        // The icon is inset from the side by the same gap as above and below it; with a row height
        // of 120 and an icon height of 48, the margin is 36 and the icon spans top+36 to top+84.
        val iconMargin = (itemView.height - iconDrawable!!.intrinsicHeight) / 2

        val iconTop = itemView.top + (itemView.height - iconDrawable!!.intrinsicHeight) / 2

        val iconBottom = iconTop + iconDrawable!!.intrinsicHeight

        // Drawing left
        if (dX > 0) {

            iconDrawable!!.setBounds(itemView.left + iconMargin,
                    iconTop, itemView.left + iconMargin + iconDrawable!!.intrinsicWidth, iconBottom)

            backgroundDrawable!!.setBounds(itemView.left, itemView.top,
                    itemView.left + dX.toInt(), itemView.bottom)

            // Drawing right
        } else if (dX < 0) {

            iconDrawable!!.setBounds(itemView.right - iconMargin - iconDrawable!!.intrinsicWidth,
                    iconTop, itemView.right - iconMargin, iconBottom)

            // With dX -150 the background covers from right-150 to the right edge.
            backgroundDrawable!!.setBounds(itemView.right + dX.toInt(),
                    itemView.top, itemView.right, itemView.bottom)

            // No swipe: nothing to draw
        } else {
            // Zero bounds make both draws below paint nothing while the row is at rest.
            backgroundDrawable!!.setBounds(0, 0, 0, 0)
            iconDrawable!!.setBounds(0, 0, 0, 0)
        }

        backgroundDrawable!!.draw(canvas)

        // drawIcon is false only for the first draw after clearView, which then paints the
        // background alone before drawing resumes.
        if (drawIcon) iconDrawable!!.draw(canvas)

        drawIcon = true
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        drawIcon = false
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        when {
            // With leftEnabled both rows must be DisclosureRow, and the rightEnabled case is never
            // reached.
            leftEnabled -> if (source is DisclosureRow && target is DisclosureRow) adapter.onItemMoved(source.adapterPosition, target.adapterPosition) else return false
            rightEnabled && source is Aligned && target is Aligned  -> adapter.onItemMoved(source.adapterPosition, target.adapterPosition)
            else                                 -> return false
        }

        // Returning true tells ItemTouchHelper the move was applied; false keeps the rows in
        // place.
        return true
    }
}

/*
 * Drives swipe and drag gestures for a RecyclerView through ItemTouchHelper, acting only on
 * ImageViewHolder rows and only while swipeEnabled is set. A finished swipe passes the row's
 * adapter position to the adapter's onItemRemoved, and each drag step passes both positions to
 * onItemMoved. While a row is moved sideways, onChildDraw fills the uncovered strip with a
 * theme-coloured ColorDrawable and places the drawable held in background near the edge the row
 * has left. clearView and onChildDraw share the isShow flag between frames.
 */
package app.details

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R

class SwipeDeleteCallback(private val adapter: ItemDetailsAdapter) : ItemTouchHelper.Callback() {
    /**
     * Off by default; while it is false, getMovementFlags returns 0, so ItemTouchHelper starts no
     * swipe or drag.
     */
    private var swipeEnabled = false
    private var isShow = true
    /**
     * Holds the drawable loaded from a resource id in init and drawn as the icon. Both this and
     * drawable1 stay null if the fragment reference is already cleared when the callback is built.
     */
    private var background: Drawable? = null
    private var drawable1: ColorDrawable? = null

    init {
        val frag = adapter.getFragmentRef().get()
        if (frag != null) {
            this.background = ContextCompat.getDrawable(frag.getContext()!!, 2131231047)
            this.drawable1 = ColorDrawable(
                    ThemeUtils.getThemeColor(frag.context!!, R.attr.backgroundColor))
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        if (swipeEnabled && viewHolder is ImageViewHolder) {
            val position = viewHolder.adapterPosition
            this.adapter.onItemRemoved(position)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // This makes the next onChildDraw call skip the icon once; onChildDraw sets isShow back to true after drawing.
        this.isShow = false
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return if (swipeEnabled && viewHolder is ImageViewHolder) {
            // The drag flags 2 or 1 are ItemTouchHelper's DOWN and UP, so rows reorder vertically.
            // 48 is START or END, so rows can be swiped away in either direction.
            ItemTouchHelper.Callback.makeMovementFlags(2 or 1, 48)
        } else {
            0
        }
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        val itemView = viewHolder.itemView
        if (swipeEnabled && viewHolder !is ImageViewHolder) {
            return
        }
        // Centres the icon vertically and uses the same gap from the side edge. A 120 px row with
        // a 48 px icon gives margin 36, so the icon spans top+36 to top+84.
        val margin = (itemView.height - this.background!!.intrinsicHeight) / 2
        val iconTop = itemView.top + (itemView.height - this.background!!.intrinsicHeight) / 2
        val bottom = this.background!!.intrinsicHeight + iconTop
        // Dragging right (dX > 0) pins the icon to the left edge and grows the fill from left to
        // left+dX. Dragging left mirrors this from the right edge, so dX = -50 fills right-50 to
        // right.
        if (dX > 0.0f) {
            this.background!!.setBounds(itemView.left + margin, iconTop, itemView.left + margin + this.background!!.intrinsicWidth, bottom)
            this.drawable1!!.setBounds(itemView.left, itemView.top, (itemView.left.toFloat() + dX).toInt(), itemView.bottom)
        } else if (dX < 0.0f) {
            this.background!!.setBounds(itemView.right - margin - this.background!!.intrinsicWidth, iconTop, itemView.right - margin, bottom)
            this.drawable1!!.setBounds((itemView.right.toFloat() + dX).toInt(), itemView.top, itemView.right, itemView.bottom)
        } else {
            // With no horizontal offset both drawables get empty bounds, so the draw calls below
            // paint nothing.
            this.drawable1!!.setBounds(0, 0, 0, 0)
            this.background!!.setBounds(0, 0, 0, 0)
        }
        this.drawable1!!.draw(canvas)
        if (this.isShow) {
            this.background!!.draw(canvas)
        }
        this.isShow = true
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (this.swipeEnabled && source is ImageViewHolder && target is ImageViewHolder) {
            // Returning true tells ItemTouchHelper the move was applied. The positions are read
            // from the holders at each drag step.
            this.adapter.onItemMoved(source.adapterPosition, target.adapterPosition)
            return true
        }
        return false
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * Gates getMovementFlags, onSwiped, onMove and onChildDraw. Turning it off also makes onSwiped
     * and onMove ignore any gesture that is reported afterwards.
     */
    fun setSwipeEnabled(enabled: Boolean) {
        this.swipeEnabled = enabled
    }
}

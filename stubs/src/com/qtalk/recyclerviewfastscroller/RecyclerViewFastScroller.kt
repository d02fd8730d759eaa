// Stand-in for the fast scroller of com.qtalk:recyclerviewfastscroller, which Maven Central does not
// serve. It holds only the members the app calls: a drag strip beside a RecyclerView that scrolls
// the list to the touched share of its length, asks the adapter for the popup text and reports
// engage, drag and release to its handle state listener.
package com.qtalk.recyclerviewfastscroller

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewFastScroller @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    interface OnPopupTextUpdate {
        fun onChange(position: Int): CharSequence
    }

    interface HandleStateListener {
        fun onEngaged() {}
        fun onDragged(offset: Float, position: Int) {}
        fun onReleased() {}
    }

    var isFastScrollEnabled: Boolean = true
    var popupText: CharSequence = ""
        private set

    private var recyclerView: RecyclerView? = null
    private var handleStateListener: HandleStateListener? = null

    fun setHandleStateListener(handleStateListener: HandleStateListener) {
        this.handleStateListener = handleStateListener
    }

    fun attachFastScrollerToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (recyclerView == null) {
            val parentGroup = parent as? ViewGroup ?: return
            for (i in 0 until parentGroup.childCount) {
                val child = parentGroup.getChildAt(i)
                if (child is RecyclerView) recyclerView = child
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val list = recyclerView ?: return false
        if (!isFastScrollEnabled) return false
        val count = list.adapter?.itemCount ?: 0
        val offset = if (height > 0) (event.y / height).coerceIn(0f, 1f) else 0f
        val position = ((count - 1) * offset).toInt().coerceAtLeast(0)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> handleStateListener?.onEngaged()
            MotionEvent.ACTION_MOVE -> {
                if (count > 0) {
                    list.scrollToPosition(position)
                    popupText = (list.adapter as? OnPopupTextUpdate)?.onChange(position) ?: ""
                }
                handleStateListener?.onDragged(offset, position)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handleStateListener?.onReleased()
        }
        return true
    }
}

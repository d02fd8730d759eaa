/*
 * Tracks a HorizontalListView's scrolling and tells its adapter whether covers should load. This
 * happens only when the adapter is a CoverLoader.CoverCallback. Speed is estimated from the time
 * between changes of the first visible position: slow changes and the end of a scroll call
 * `onFinish`, while fast changes call `onCancel`. Clicks go to the supplied item listener, and
 * press and long-click do nothing.
 */
package app.ui.collection

import android.view.View
import app.core.CoverLoader
import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView

internal class HorizontalScrollListener(
    private val parentListView: HorizontalListView,
    private val onClickListener: HorizontalListView.ItemClickListener
) : HorizontalListView.Listener {

    private var lastPosition = 0

    private var lastTime = 0L

    private var scrollSpeed = 0.0

    override fun onPressed(item: View) {
    }

    override fun onScrollFinished(sender: HorizontalListView, state: Int) {
        val adapter = sender.adapter
        if (adapter != null && adapter is CoverLoader.CoverCallback) {
            adapter.onFinish()
        }
    }

    override fun onVisibleRangeChanged(sender: HorizontalListView, position: Int, totalWidthScroll: Int, maxScrollLength: Int) {
        if (lastPosition != position) {
            val currentTime = System.currentTimeMillis()
            // This gives positions per second. Changes 5 ms apart give 200, which is over 150, so
            // loading is cancelled. Changes 10 ms apart give 100, so loading resumes. The first
            // change measures from `lastTime` 0, which produces a tiny speed. Two changes in the
            // same millisecond give Infinity.
            scrollSpeed = (1.0 / (currentTime - lastTime)) * 1000
            lastPosition = position
            lastTime = currentTime

            val adapter = sender.adapter
            if (adapter != null && adapter is CoverLoader.CoverCallback) {
                if (scrollSpeed < speedThreshold) {
                    adapter.onFinish()
                } else {
                    adapter.onCancel()
                }
            }
        }
    }

    override fun onClick(item: View) {
        onClickListener.onItemClick(parentListView, item)
    }

    override fun onLongClick(item: View) {
    }

    companion object {

        private const val speedThreshold = 150.0
    }
}

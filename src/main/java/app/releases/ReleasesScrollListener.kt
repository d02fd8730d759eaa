package app.releases

import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Covers load only while the release list rests: a scroll turns the adapter's loading off, and
 * when scrolling stops it is turned on again and every row is rebound to queue its cover. The
 * adapter is held weakly so a replaced adapter is not kept alive.
 */
class ReleasesScrollListener(private val adapterWeakRef: WeakReference<ReleasesAdapter>)
    : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        val adapter = adapterWeakRef.get() ?: return
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            adapter.loadEnabled = true
            adapter.notifyDataSetChanged()
        } else {
            adapter.loadEnabled = false
        }
    }
}

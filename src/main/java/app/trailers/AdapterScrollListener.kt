/*
 * Turns image loading in a TrailerListAdapter off while the list is moving and back on when it
 * settles, redrawing every row at that point. The adapter is held weakly, so once it is collected
 * each scroll event does nothing.
 */
package app.trailers

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

class AdapterScrollListener(private val adapterWeakRef: WeakReference<TrailerListAdapter>)
    : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val adapter: TrailerListAdapter? = adapterWeakRef.get()
            if (adapter != null) {
                adapter.setImagesEnabled(true)
            }
            // Re-enabling images alone does not redraw rows already bound without images, so the
            // full refresh is needed after the flag is set.
            val recyclerAdapter: RecyclerView.Adapter<*>? = adapterWeakRef.get()
            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged()
            }
        } else {
            val adapter: TrailerListAdapter? = adapterWeakRef.get()
            if (adapter != null) {
                adapter.setImagesEnabled(false)
            }
        }
    }

}

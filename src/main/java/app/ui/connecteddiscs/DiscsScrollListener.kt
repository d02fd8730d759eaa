/*
 * Stops thumbnail loading in the adapter while the list scrolls and restarts it when scrolling
 * ends, then rebinds every row so misses skipped during the scroll get queued.
 */
package app.ui.connecteddiscs

import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * The adapter is held weakly, so this listener does not keep it alive.
 */
class DiscsScrollListener(adapterWeakRef: WeakReference<ConnectedDiscsAdapter>) :
    RecyclerView.OnScrollListener() {
    private val adapterRef: WeakReference<ConnectedDiscsAdapter>

    init {
        this.adapterRef = adapterWeakRef
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            var adapter: ConnectedDiscsAdapter? = adapterRef.get()

            if (adapter != null) {
                adapter.setLoadEnabled(true)
            }

            adapter = adapterRef.get()

            if (adapter != null) {
                adapter.notifyDataSetChanged()
            }
        } else {
            val adapter: ConnectedDiscsAdapter? = adapterRef.get()

            if (adapter != null) {
                adapter.setLoadEnabled(false)
            }
        }
    }
}

/*
 * Lays out the collection wall as a grid and attaches a span lookup that asks the adapter for each
 * position's view type and stretches some types across the whole row. The lookup reads the column
 * count from app settings on every call, so after a span-count change it follows the new count.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.wall

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import collectionwall.CollectionWallAdapter
import app.core.AppSettings as AppContainer

class CollectionWallViewLayoutManager(context: Context?, adapter: CollectionWallAdapter, spanCount: Int) :
    GridLayoutManager(context, spanCount) {
    class AdapterSpanSizeLookup(adapter: CollectionWallAdapter) : GridLayoutManager.SpanSizeLookup() {
        private val adapter: CollectionWallAdapter

        // Items of view types 1, 2 and 3 span the whole wall column count, all others a single span
        override fun getSpanSize(position: Int): Int {
            val viewType = adapter.getItemViewType(position)
            var spanSize = 1
            when (viewType) {
                1, 2 -> spanSize =
                    AppContainer.instance.wallColumnCount
                3 -> spanSize =
                    AppContainer.instance.wallColumnCount
            }
            return spanSize
        }

        init {
            this.adapter = adapter
        }
    }

    init {
        // Installed in init, so every layout pass after construction uses the adapter-driven
        // spans.
        setSpanSizeLookup(AdapterSpanSizeLookup(adapter))
    }
}

package app.collection

import android.os.Bundle

/**
 * A view that shows the collection inside CollectionFragment: list, wall, flow or split view.
 */
interface CollectionView {
    var callback: CollectionCallback?
    /** Id of the title to bring into view on the next load. */
    var selectedTitle: String?
    /** Position to restore on the next load: first visible row and its offset. */
    var scrollPosition: Pair<Int, Int>?

    fun getCurrentScrollPosition(): Pair<Int, Int>?
    fun onCollectionChanged()
    fun onLoadingStateChanged() {}
    fun refreshAdapter() {}
    fun onDetach()
    fun saveState(bundle: Bundle)
    fun restoreState(bundle: Bundle?)
}

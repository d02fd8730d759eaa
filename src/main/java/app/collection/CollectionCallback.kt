package app.collection

/**
 * What a CollectionView reports to the collection screen.
 */
interface CollectionCallback {
    fun onSelectionUpdated()
    fun onItemClicked(itemId: String?)
    fun setFilterHint(highlighted: Boolean, resultText: String?)
    fun onFilterClear()
}

package app.itemdetails

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.customization.DetailsCustomization.DetailsField
import app.customization.DetailsCustomization.DetailsSection
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo
import app.model.DataSource
import app.model.Language as LanguageCode
import app.model.MediaType2
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView
import java.lang.ref.WeakReference
import java.util.Random

/**
 * Pager adapter that builds one ItemDetailsPagerItemView per item ID and keeps weak references to
 * the live views, keyed by ID. The lookup helpers return null or defaults when a page has not been
 * instantiated, has been destroyed or has been garbage collected.
 */
class ItemDetailsPagerAdapter(
        private val fragmentWeakRef: WeakReference<Fragment>,
        private val parentPagerWeakRef: WeakReference<ViewPager>,
        private val itemIds: ArrayList<String>,
        private val itemsDataSource: DataSource,
        private val itemsCountry: Country,
        private val itemsLanguage: LanguageCode,
        private val initialItemCollectionType: MediaType2,
        private val initialPosition: Int,
        private val rotateCover: Boolean,
        private val showDetails: Boolean,
        private val coverRotationPosition: CoverInfo.CoverSide,
        private val itemIdsSource : ItemDetailsFragment.DataSource) : PagerAdapter() {

    /**
     * Flips to true on the first instantiateItem call, so only that first page receives
     * initialPosition and later pages start at 0.
     */
    private var initialized: Boolean = false
    /**
     * Weak references keep this map from holding views alive. Entries are keyed by ID, so pages
     * sharing an ID share one entry and the page created last wins.
     */
    private val viewsByItemId : HashMap<String, WeakReference<ItemDetailsPagerItemView>>

    init {
        viewsByItemId = HashMap()
    }

    /**
     * Returns the view object
     * for a given position
     *
     * @param index the position in the pager's data source
     * @return the view at the index of the position provided
     */
    fun getViewAt(index: Int?): ItemDetailsPagerItemView? {
        var result: ItemDetailsPagerItemView? = null

        if (index != null) {
            // Only the upper bound is compared here.
            if (this.itemIds.size > index) {
                val viewRef = viewsByItemId[this.itemIds[index]]

                if (viewRef != null) {
                    result = viewRef.get()
                }
            }
        }
        return result
    }

    /**
     * Returns the collection item
     * for a given position
     *
     * @param index the position in the pager's data source
     * @return the item at the index of the position provided
     */
    fun getItemAt(index: Int?): BaseCollectionItem? {
        var result: BaseCollectionItem? = null

        if (index != null) {
            if (this.itemIds.size > index) {
                val viewRef = viewsByItemId[this.itemIds[index]]

                if (viewRef != null) {
                    result = viewRef.get()?.getItem2()
                }
            }
        }

        return result
    }

    /**
     * Destroys (unloads) the view container
     *
     * @param container the view container for all views
     * @param position the view item's position
     * @param obj the view item
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The tag is the item ID set in instantiateItem, so it is the key of this page's map
        // entry.
        val view : View = obj as View
        val id = view.tag as String

        if (this.viewsByItemId.containsKey(id)) {
            this.viewsByItemId.remove(id)
        }

        container.removeView(view)
    }

    /**
     * Indicates if the view is the object provided
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the view itself as the page object, so identity is the correct
        // test.
        return (view === `object`)
    }

    /**
     * Returns the count of items found
     *
     * @return item count
     */
    override fun getCount(): Int {
        // Only the DB source pages through itemIds. Every other source shows exactly one page,
        // whatever the list size.
        var result = 1

        when(this.itemsDataSource) {
            DataSource.DB -> result = this.itemIds.size
            else -> {}
        }

        return result
    }

    /**
     * Creates a new view filled with the
     * provided item
     *
     * @param container the view container of all items
     * @param position the item's position
     * @return the populated item
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Pages after the first always get start position 0.
        var startPosition = 0

        if (!this.initialized) {
            this.initialized = true
            startPosition = this.initialPosition
        }

        val inflaterService = container.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because with true, inflate returns the container and this cast
        // would fail. The view is added explicitly below instead.
        val view = inflaterService.inflate(R.layout.item_details_pager_item, container, false) as ItemDetailsPagerItemView

        view.setup(fragmentWeakRef, this.itemIds[position], this.itemsDataSource, this.initialItemCollectionType, this.itemsCountry, this.itemsLanguage, this.itemIdsSource, startPosition, this.rotateCover, this.showDetails, this.coverRotationPosition)
        view.tag = this.itemIds[position]
        view.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        container.addView(view)

        // Registered after the view is attached, so the current-item helpers only find views the
        // pager is showing.
        this.viewsByItemId[this.itemIds[position]] = WeakReference(view)

        return view
    }

    /**
     * Returns the section to item field mapping
     * of the item at a position
     *
     * @return item field map
     */
    fun getFieldsMapAt(position: Int) : java.util.HashMap<DetailsSection, ArrayList<DetailsField>>? {
        // Returns an empty map when the position is out of range or no view is registered, and
        // null when the view was collected or has no map.
        var result: java.util.HashMap<DetailsSection, ArrayList<DetailsField>>? = java.util.HashMap()

        if (this.itemIds.size > position) {
            val itemId = this.itemIds[position]

            if (this.viewsByItemId.containsKey(itemId)) {
                val viewRef = viewsByItemId[itemId]

                result = viewRef?.get()?.getSectionFieldMap()
            }
        }

        return result
    }

    /**
     * Returns all missing item sections in
     * the rendered item detail view at a position
     *
     * @return missing section list
     */
    fun getFieldTypesAt(position: Int) : ArrayList<DetailsSection>? {
        // Same fallbacks as getFieldsMapAt: an empty list when out of range or unregistered, and
        // null when the view is gone.
        var result: ArrayList<DetailsSection>? = ArrayList()

        if (this.itemIds.size > position) {
            val itemId = this.itemIds[position]

            if (this.viewsByItemId.containsKey(itemId)) {
                val viewRef = viewsByItemId[itemId]

                result = viewRef?.get()?.getMissingSections()
            }
        }

        return result
    }

    /**
     * Returns the position before the first
     * item with same ID, or the last position
     * if no item has that ID
     *
     * @param currentItemId the item's ID
     * @return item position
     */
    fun indexOfItemId(currentItemId: String) : Int {
        // With IDs [a, b, c]: "c" gives 1, "a" gives -1 and an unknown ID gives 2.
        var result = -1

        for (i in 0 until this.itemIds.size) {
            if (this.itemIds[i] == currentItemId) {
                break
            }

            result = i
        }

        return result
    }

    /**
     * Returns the position after the last item
     * with same ID, or the first position
     * if no item has that ID
     *
     * @param currentItemId the item's ID
     * @return item position
     */
    fun lastIndexOfItemId(currentItemId: String): Int {
        // With IDs [a, b, c]: "a" gives 1, "c" gives -1 and an unknown ID gives 0.
        var result = -1

        for (i in (this.itemIds.size -1) downTo 0) {
            if (this.itemIds[i] == currentItemId) {
                break
            }

            result = i
        }

        return result
    }

    /**
     * Returns the position of the item
     * with same ID
     *
     * @param itemId the item's ID
     * @return item position
     */
    fun findItemPosition(itemId: String): Int {
        // -1 when the ID is absent. Otherwise this is the first occurrence.
        var result = -1

        if (this.itemIds.contains(itemId)) {
            result = this.itemIds.indexOf(itemId)
        }

        return result
    }

    /**
     * Returns a random position
     * inside the item range
     *
     * @return random position
     */
    fun randomPosition() : Int {
        // Random.nextInt throws IllegalArgumentException when itemIds is empty.
        return Random().nextInt(this.itemIds.size)
    }

    /**
     * Stops the cover rotation
     * for current item
     */
    fun pauseCurrentItem() {
        // Any exception is swallowed, for example a currentItem outside itemIds. The call then
        // does nothing, as it also does when the pager or view is gone.
        try {
            parentPagerWeakRef.get()?.let {pager ->
                val currentItemId = itemIds[pager.currentItem]

                viewsByItemId[currentItemId]?.get()?.stopDrag()
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Starts the cover rotation
     * for current item
     */
    fun resumeCurrentItem() {
        try {
            parentPagerWeakRef.get()?.let {pager ->
                val currentItemId = itemIds[pager.currentItem]

                viewsByItemId[currentItemId]?.get()?.startDrag()
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Unloads the current item's cover image
     * to free up memory
     */
    fun stopCurrentItem() {
        try {
            parentPagerWeakRef.get()?.let {pager ->
                val currentItemId = itemIds[pager.currentItem]

                viewsByItemId[currentItemId]?.get()?.stopReorder()
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Re-loads the current item's cover image
     */
    fun reloadCurrentView() {
        try {
            parentPagerWeakRef.get()?.let {pager ->
                val currentItemId = itemIds[pager.currentItem]

                viewsByItemId[currentItemId]?.get()?.startReorder()
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Returns the current item's first visible position
     *
     * @return current position
     */
    fun getCurrentProgress() : Int {
        // 0 when the pager, the view or its position is unavailable.
        var result = 0

        try {
            parentPagerWeakRef.get()?.let { pager ->
                val currentItemId = itemIds[pager.currentItem]

                result = viewsByItemId[currentItemId]?.get()?.getFirstVisiblePosition() ?: 0
            }
        }
        catch (e: Exception) {
        }

        return result
    }

    /**
     * Returns the rotation of the current
     * item's cover
     *
     * @return cover side
     */
    fun getCurrentCoverRotation() : CoverInfo.CoverSide {
        // Falls back to FRONT when the current view cannot be reached.
        var result = CoverInfo.CoverSide.FRONT

        try {
            parentPagerWeakRef.get()?.let {pager ->
                val currentItemId = itemIds[pager.currentItem]

                result = viewsByItemId[currentItemId]?.get()?.getCurrentCoverPosition() ?: CoverInfo.CoverSide.FRONT
            }
        }
        catch (e: Exception) {
        }

        return result
    }

    /**
     * Checks if the current item is shown
     * in the section mode
     *
     * @return if item is in section mode
     */
    fun isCurrentItemEdited() : Boolean {
        var result = false
        // No try block here. The size check guards the index instead.
        val pager = this.parentPagerWeakRef.get() ?: return false

        if (this.itemIds.size > pager.currentItem) {
            val itemId = this.itemIds[pager.currentItem]

            val viewRef = viewsByItemId[itemId]

            if (viewRef != null) {
                result = viewRef.get()?.isSectionMode == true
            }
        }

        return result
    }

    /**
     * Checks if the current item is shown
     * in the field mode
     *
     * @return if item is in field mode
     */
    fun isCurrentItemLoaded() : Boolean {
        var result = false
        val pager = this.parentPagerWeakRef.get() ?: return false

        if (this.itemIds.size > pager.currentItem) {
            val itemId = this.itemIds[pager.currentItem]

            val viewRef = viewsByItemId[itemId]

            if (viewRef != null) {
                result = viewRef.get()?.isFieldMode == true
            }
        }

        return result
    }

    /**
     * Checks if the current item has changes
     *
     * @return if item has changes
     */
    fun isCurrentItemSelected() : Boolean {
        var result = false

        try {
            parentPagerWeakRef.get()?.let { pager ->
                val currentItemId = itemIds[pager.currentItem]

                // false when the current view cannot be reached, as well as when it has no
                // changes.
                result = viewsByItemId[currentItemId]?.get()?.hasChanges() ?: false
            }
        }
        catch (e: Exception) {
        }

        return result
    }

    /**
     * Checks if the current item's changes
     * can be reverted
     *
     * @return if item can be reverted
     */
    fun isCurrentItemChecked() : Boolean {
        var result = false

        try {
            parentPagerWeakRef.get()?.let { pager ->
                val currentItemId = itemIds[pager.currentItem]

                result = viewsByItemId[currentItemId]?.get()?.canRevert() ?: false
            }
        }
        catch (e: Exception) {
        }

        return result
    }

    /**
     * Sets the current item to a given
     * field view position (such as summary)
     *
     * @param itemDetailsField the target position
     */
    fun setCurrentDetailsField(itemDetailsField: DetailsField) {
        try {
            parentPagerWeakRef.get()?.let { pager ->
                val currentItemId = itemIds[pager.currentItem]

                if (viewsByItemId.containsKey(currentItemId)) {
                    viewsByItemId[currentItemId]?.get()?.scrollToField(itemDetailsField)
                }
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Refreshes the item at the current position
     */
    fun refreshCurrentItem() {
        try {
            parentPagerWeakRef.get()?.let { pager ->
                val currentItemId = itemIds[pager.currentItem]

                if (viewsByItemId.containsKey(currentItemId)) {
                    viewsByItemId[currentItemId]?.get()?.reloadItems()
                }
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Sets the data source to the current page
     * and reloads it
     *
     * @param itemsDataSource the new data source
     */
    fun setCurrentDataSource(itemsDataSource: DataSource) {
        try {
            parentPagerWeakRef.get()?.let { pager ->
                val currentItemId = itemIds[pager.currentItem]

                if (viewsByItemId.containsKey(currentItemId)) {
                    // The source is set before reloadItems so the reload uses it. Only the current
                    // page changes. This adapter's own itemsDataSource, used by getCount and by
                    // newly created pages, stays as constructed.
                    viewsByItemId[currentItemId]?.get()?.setItemDataSource(itemsDataSource)
                    viewsByItemId[currentItemId]?.get()?.reloadItems()
                }
            }
        }
        catch (e: Exception) {
        }
    }
}

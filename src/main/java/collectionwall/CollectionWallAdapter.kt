package collectionwall

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallView
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.WallCustomizationSettingsView

import app.core.AppSettings as AppContainer
import app.core.CoverLoader
import app.database.SectionIndex
import app.collections.CollectionUtils
import app.util.ViewAnimations

import java.lang.ref.WeakReference

/**
 * Adapter for a wall of collection covers that can hold four row kinds: an optional customization
 * settings row at position 0 while selecting, optional section header rows, cover tiles, and a
 * trailing blank footer. Cover images come from thumbLoader, which this adapter also serves as the
 * cover callback for. Section titles are also returned to the fast scroller's popup.
 */
class CollectionWallAdapter(
    private val collectionWallView: CollectionWallView,
    private val recyclerView: RecyclerView,
    private val collectionData: SectionIndex,
    private val onItemClickListener: CollectionWallView.TileListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    CoverLoader.CoverCallback,
    RecyclerViewFastScroller.OnPopupTextUpdate
{
    // Target size is set in updateDimensions, covers are requested per tile in onBindViewHolder,
    // and the loader is shut down in release.
    private val thumbLoader = CoverLoader()
    // Weak references to every ItemViewHolder made in onCreateViewHolder, so updateSelectionMarks
    // can reach tiles still in use. References whose holder has been collected are pruned there.
    private val itemHolders = ArrayList<WeakReference<ItemViewHolder>>()

    // Starts true, and getItemCount only ever sets it to false. Once the content is judged tall
    // enough, the footer stays gone for this adapter's lifetime.
    private var showFooter = true

    // An id missing from itemStates yields a new all-false state that is not put into the map, so
    // flag changes made to it are not kept. A known id returns the stored state, whose flags
    // updateSelectionMarks clears.
    private fun stateFor(s: String): SectionIndex.ItemState? =
        if (!collectionData.itemStates.containsKey(s))
            SectionIndex.ItemState(s, false, false, false)
        else
            collectionData.itemStates[s]

    // The settings row takes position 0, shifting every data row down by one. getItemViewType,
    // onBindViewHolder and onChange subtract 1 while selectionMode is set.
    fun startSelection() {
        selectionMode = true
        // The settings view occupies position 0 while selecting.
        notifyItemInserted(0)
    }

    // After this, updateSelectionMarks finds no holders to animate.
    fun release() {
        thumbLoader.shutdown()
        itemHolders.clear()
    }

    // Reverses startSelection, removing the settings row at position 0 so data positions line up
    // with list indices again.
    fun endSelection() {
        selectionMode = false
        notifyItemRemoved(0)
    }

    private var displayHeight = 0
    private var displayWidth = 0

    // All sizes land in companion fields shared by every adapter instance, so this must run before
    // tiles are bound, or they are laid out with zero sizes.
    fun updateDimensions(context: Context) {
        val separatorHeightResId = context.resources.getDimension(R.dimen.collection_section_separator_height).toInt()

        separatorHeight = separatorHeightResId
        displayHeight = context.resources.displayMetrics.heightPixels
        displayWidth = context.resources.displayMetrics.widthPixels
        screenHeight = displayHeight

        // The settings view is inflated off-screen and measured with the display width as an upper
        // bound and no height limit, only to record its natural height.
        val settingsView = LayoutInflater.from(recyclerView.context).inflate(R.layout.wall_customization_settings_view, null)
        settingsView.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.UNSPECIFIED))
        settingsHeight = settingsView.measuredHeight

        // Columns plus one gaps are taken from the width, then the rest is split evenly. Example:
        // width 1080, 3 columns, spacing 10 gives (1080 - 40) / 3 = 346 wide and 484 high.
        itemWidth = (displayWidth - (AppContainer.instance.wallColumnCount + 1) * AppContainer.instance.wallSpaceBetweenCovers) / AppContainer.instance.wallColumnCount
        itemHeight = (itemWidth * 1.4f).toInt()

        // Unlike itemWidth, this includes the gap share. With the same numbers it is 360, giving a
        // rowHeight of 504.
        columnWidth = displayWidth / AppContainer.instance.wallColumnCount
        rowHeight = (columnWidth * 1.4f).toInt()

        thumbHeight = itemHeight
        // WRAP_CONTENT is stored as a width and later applied to boxSetShadow.
        thumbWidth = RecyclerView.LayoutParams.WRAP_CONTENT

        // A negative top margin pulls the title container up by one spacing.
        titleMargin = -AppContainer.instance.wallSpaceBetweenCovers

        thumbLoader.setTargetSize(itemWidth, itemHeight)

        showSeparatorLines = AppContainer.instance.isWallShowSeparatorLines
    }

    // Walks the live holders and picks an animation from the tile's state. Favorite and watched
    // bounces in, then clears watched, so the next pass shows the mark instantly. Favorite only
    // shows instantly. Not favorite but hidden scales out, then clears hidden. Plain not favorite
    // hides instantly.
    fun updateSelectionMarks() {
        val deadRefs: MutableList<WeakReference<ItemViewHolder>> = ArrayList()
        for (itemHolderRef in itemHolders) {
            val itemHolder = itemHolderRef.get()

            if (itemHolder == null) {
                deadRefs.add(itemHolderRef)
                continue
            }

            // Holders never bound keep the empty itemId and get an unstored default state, which
            // hides the mark instantly.
            val state: SectionIndex.ItemState? = stateFor(itemHolder.itemId)

            if (state != null) {
                if (state.isFavorite && state.isWatched) {
                    state.isWatched = false // Clear flag
                    itemHolder.selectionMark.startAnimation(
                        ViewAnimations.bounceIn(
                            itemHolder.selectionMark
                        )
                    )
                } else if (state.isFavorite && !state.isWatched) {
                    itemHolder.selectionMark.startAnimation(
                        ViewAnimations.showInstantly(
                            itemHolder.selectionMark
                        )
                    )
                } else if (!state.isFavorite && state.isHidden) {
                    state.isHidden = false // Clear flag
                    itemHolder.selectionMark.startAnimation(
                        ViewAnimations.scaleOutAndHide(
                            itemHolder.selectionMark
                        )
                    )
                } else if (!state.isFavorite) {
                    itemHolder.selectionMark.startAnimation(
                        ViewAnimations.hideInstantly(
                            itemHolder.selectionMark
                        )
                    )
                }
            }
        }
        // Dead references are collected and removed after the loop so the list is not changed
        // while it is being iterated.
        itemHolders.removeAll(deadRefs)
    }

    // An empty filteredItems gives 0 rows, even when separators are on and items is not empty.
    // Otherwise the row count is the chosen list's size, plus one settings row while selecting,
    // plus one footer.
    override fun getItemCount(): Int {
        if (collectionData.filteredItems.size == 0) {
            return 0
        }

        val items = if (showSeparatorLines) collectionData.items else collectionData.filteredItems

        val count =
            if (selectionMode)
                items.size + 1
            else
                items.size
        if (showFooter) {
            // The footer is kept only while itemHeight times the filtered count is under the
            // display height. Example: at 484 high, 3 items give 1452 < 2000, so the footer stays,
            // and 5 items give 2420, so it is dropped for good.
            showFooter = itemHeight * collectionData.filteredItems.size < displayHeight
        }

        return if (showFooter) count + 1 else count
    }

    // The footer test comes first, so the last position is the footer even in selection mode.
    // Reading itemCount here may itself switch the footer off.
    override fun getItemViewType(position: Int): Int = when {
        showFooter && itemCount - 1 == position -> EMPTY_ITEM_VIEW_TYPE
        selectionMode -> when {
            position == 0 -> SETTINGS_VIEW_TYPE
            // position - 1 skips the settings row, and headers exist only when showSeparatorLines
            // is set.
            showSeparatorLines && (collectionData.items[position - 1] as SectionIndex.SectionItem).isHighlighted -> HEADER_VIEW_TYPE
            else -> NORMAL_VIEW_TYPE
        }
        showSeparatorLines -> when {
            (collectionData.items[position] as SectionIndex.SectionItem).isHighlighted -> HEADER_VIEW_TYPE
            else -> NORMAL_VIEW_TYPE
        }
        else -> NORMAL_VIEW_TYPE
    }

    // Only changed through startSelection and endSelection, which also notify the insert or
    // removal at position 0.
    var selectionMode = false
        private set

    // Fast-scroller popup text: the adapter position is mapped back to a list index. The settings
    // row clamps to index 0, and any position past the list, such as the footer, uses the last
    // item's section title. Example: 10 items, position 10 falls back to item 9.
    override fun onChange(position: Int): CharSequence {
        val items = if (showSeparatorLines) collectionData.items else collectionData.filteredItems
        val pos = if (selectionMode) maxOf(position - 1, 0) else position
        val titleText: CharSequence = if (pos < items.size) {
            (items[pos] as SectionIndex.SectionItem).sectionTitle
        } else {
            (CollectionUtils.last(items) as SectionIndex.SectionItem).sectionTitle
        }
        return titleText
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer is one full screen high, which lets the last rows scroll further up.
        if (showFooter && (itemCount - 1 == position)) {
            val emptyHolder = holder as EmptyViewHolder
            val layoutParams = emptyHolder.view.layoutParams
            layoutParams.height = screenHeight
            emptyHolder.view.layoutParams = layoutParams
        } else if (selectionMode && position == 0) {
            // The settings view is rewired to this list and wall, and its controls are refreshed
            // on every bind.
            val settingsHolder = holder as SettingsViewHolder
            (settingsHolder.view as WallCustomizationSettingsView).setRecyclerView(recyclerView)
            (settingsHolder.view as WallCustomizationSettingsView).setWallView(collectionWallView)
            (settingsHolder.view as WallCustomizationSettingsView).updateButtonStates()
            (settingsHolder.view as WallCustomizationSettingsView).updateCheckboxes()
        } else if (getItemViewType(position) == HEADER_VIEW_TYPE) {
            // Header rows only exist with separators on, so the full items list is indexed here.
            val pos = if (selectionMode) position - 1 else position
            val item = collectionData.items[pos] as SectionIndex.SectionItem
            val headerHolder = holder as SectionHeaderViewHolder
            val titleTextView = headerHolder.view as TextView
            titleTextView.text = item.title
        } else {
            val pos = if (selectionMode) position - 1 else position
            val items = if (showSeparatorLines) collectionData.items else collectionData.filteredItems
            val item = items[pos] as SectionIndex.SectionItem
            val itemHolder = holder as ItemViewHolder
            itemHolder.placeholderIcon.visibility = View.VISIBLE
            // With zero spacing, cover views fill the column. Otherwise they get the explicit
            // column or cover width.
            holder.thumbContainer.layoutParams = holder.thumbContainer.layoutParams.also {
                it.height = rowHeight
                it.width = if (AppContainer.instance.wallSpaceBetweenCovers == 0) RecyclerView.LayoutParams.MATCH_PARENT else columnWidth
            }
            holder.thumbPlaceholder.layoutParams = holder.thumbPlaceholder.layoutParams.also {
                it.height = itemHeight
                it.width = if (AppContainer.instance.wallSpaceBetweenCovers == 0) RecyclerView.LayoutParams.MATCH_PARENT else itemWidth
            }
            holder.thumbBackground.layoutParams = holder.thumbBackground.layoutParams.also {
                it.height = itemHeight
                it.width = if (AppContainer.instance.wallSpaceBetweenCovers == 0) RecyclerView.LayoutParams.MATCH_PARENT else itemWidth
            }
            holder.thumb.layoutParams = (holder.thumb.layoutParams as RelativeLayout.LayoutParams).also {
                // Example: an itemHeight of 484 gives a thumb 418 high with a 58 top margin.
                it.height = (itemHeight * 0.8643).toInt()
                it.width = if (AppContainer.instance.wallSpaceBetweenCovers == 0) RecyclerView.LayoutParams.MATCH_PARENT else itemWidth
                it.setMargins(0, (itemHeight * 0.1214).toInt(), 0, 0)
            }
            holder.boxSetShadow.layoutParams = holder.boxSetShadow.layoutParams.also {
                it.width = thumbWidth
                it.height = thumbHeight
            }

            when {
                // A hidden title also gets zero height, so it takes no space even if its
                // visibility is later changed.
                AppContainer.instance.isWallShowTitles -> {
                    holder.title.layoutParams = holder.title.layoutParams.also { it.height = RecyclerView.LayoutParams.WRAP_CONTENT }
                    holder.title.visibility = View.VISIBLE
                }
                else -> {
                    holder.title.layoutParams = holder.title.layoutParams.also { it.height = 0 }
                    holder.title.visibility = View.GONE
                }
            }

            holder.titleContainer.layoutParams = holder.titleContainer.layoutParams.also {
                (it as RelativeLayout.LayoutParams).setMargins(0, titleMargin, 0, 0)
            }
            // The subtitle must be non-null here, or this throws. It serves as the tile's id, the
            // root view tag and the cover key, so selection state and covers are both looked up by
            // it.
            itemHolder.itemId = item.subtitle!!
            itemHolder.rootView.tag = item.subtitle
            itemHolder.lentLabel.visibility = if (item.isOwned) View.VISIBLE else View.GONE
            itemHolder.boxSetShadow.visibility = if (item.isWatched) View.VISIBLE else View.GONE
            itemHolder.title.text = item.title
            itemHolder.thumb.tag = item.discItemType
            // Both images are cleared before the request, so a recycled holder does not show the
            // previous tile's cover while the new one loads.
            itemHolder.thumbBackground.setImageBitmap(null)
            itemHolder.thumb.setImageBitmap(null)
            thumbLoader.requestCover(itemHolder.thumbContainer, item.subtitle)

            // Binding sets the mark with no animation and leaves animated changes to
            // updateSelectionMarks.
            val state: SectionIndex.ItemState? = stateFor(itemHolder.itemId)

            if (state != null) {
                if (state.isFavorite) {
                    itemHolder.selectionMark.visibility = View.VISIBLE
                } else {
                    itemHolder.selectionMark.visibility = View.INVISIBLE
                }
            }
        }
    }

    // Only cover tiles are tracked in itemHolders. Headers, settings and footer rows never get
    // selection marks.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_VIEW_TYPE -> SectionHeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.collection_wall_view_section_header_view, parent, false))
            SETTINGS_VIEW_TYPE -> SettingsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.wall_customization_settings_view, parent, false))
            EMPTY_ITEM_VIEW_TYPE -> EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.empty_view, parent, false))
            else -> {
                val holder = ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.collection_wall_view_item_view, parent, false), onItemClickListener)
                itemHolders.add(WeakReference(holder))
                holder
            }
        }
    }

    // Each cover callback event is passed straight to thumbLoader: start, cancel, finish and error
    // map to deferWake, cancelLoading, kickLoader and resumeLoading.
    override fun onStart() {
        thumbLoader.deferWake()
    }

    override fun onCancel() {
        thumbLoader.cancelLoading()
    }

    override fun onFinish() {
        thumbLoader.kickLoader()
    }

    override fun onError() {
        thumbLoader.resumeLoading()
    }

    class SettingsViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    class EmptyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    class SectionHeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    // Clicks and long clicks on the whole tile go to the same listener, which can tell tiles apart
    // by the root view tag set in onBindViewHolder.
    class ItemViewHolder(view: View, onItemClickListener: CollectionWallView.TileListener) :
        RecyclerView.ViewHolder(view) {

        val rootView = view
        var itemId: String = ""
        val placeholderIcon: ImageView = view.findViewById(R.id.thumb_placeholder_icon)
        val thumbContainer: RelativeLayout = view.findViewById(R.id.thumb_container)
        val thumbPlaceholder: View = view.findViewById(R.id.thumb_placeholder)
        val thumbBackground: ImageView = view.findViewById(R.id.thumb_background)
        val thumb: ImageView = view.findViewById(R.id.thumb)
        val boxSetShadow: ImageView = view.findViewById(R.id.box_set_shadow)
        val selectionMark: ImageView = view.findViewById(R.id.selection_mark)
        val lentLabel: TextView = view.findViewById(R.id.is_lent_label)
        val titleContainer: RelativeLayout = view.findViewById(R.id.title_container)
        val title: TextView = view.findViewById(R.id.title)

        init {
            view.setOnClickListener(onItemClickListener)
            view.setOnLongClickListener(onItemClickListener)
        }
    }

    // Row type ids and layout sizes live here, so every adapter instance shares the values last
    // written by updateDimensions.
    companion object {
        private const val NORMAL_VIEW_TYPE = 0
        private const val HEADER_VIEW_TYPE = 1
        private const val SETTINGS_VIEW_TYPE = 2
        private const val EMPTY_ITEM_VIEW_TYPE = 3

        private var separatorHeight = 0
        private var itemHeight = 0
        private var itemWidth = 0
        private var rowHeight = 0
        private var columnWidth = 0
        private var titleMargin = 0
        private var thumbHeight = 0
        private var thumbWidth = 0
        private var screenHeight = 0

        private var settingsHeight = 0

        /**
         * Chooses between items and filteredItems for count, view type, binding and popup text. It
         * is also overwritten from settings in each updateDimensions call.
         */
        var showSeparatorLines = true

        val cellHeight: Int
            get() = itemHeight

        /** The cover width, as cellHeight is the cover height. */
        val coverWidth: Int
            get() = itemWidth
    }
}

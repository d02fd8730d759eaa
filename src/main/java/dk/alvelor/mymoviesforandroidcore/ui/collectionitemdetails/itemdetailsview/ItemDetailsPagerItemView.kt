/*
 * Shows one item's details on a pager page, with a scrolling list of details, an optional backdrop
 * image, a loading placeholder and a panel of configure buttons. Inflation binds the child views
 * and waits for the first global layout, which calls reloadItems; setup must therefore be called
 * before that layout, because reloadItems reads the stored item id. setItem installs an
 * ItemDetailsAdapter and a swipe/drag helper, then swaps the placeholder for the details. Two
 * editing modes share one ItemTouchHelper: field editing (left flag) and section reordering (right
 * flag). The add dialog, add button state and reset all decide which case applies by asking the
 * adapter which mode it is in.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.AsyncTask
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.core.AppSettings
import app.customization.ItemDetailsAdapter
import app.customization.DetailsCustomization
import app.customization.DetailsCustomization.DetailsField
import app.customization.DetailsCustomization.DetailsSection
import app.customization.MediaViewHolder
import app.customization.SwipeActionCallback
import app.details.backdrop.BackdropLoader
import app.details.backdrop.CoverLoadTask
import app.details.backdrop.PosterLoadTask
import app.details.backdrop.RatingLoadTask
import app.itemdetails.ItemDetailsFragment
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo.CoverSide
import app.model.DataSource
import app.model.Language
import app.model.MediaType2
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

/**
 * Listens for global layout so the first data load starts only after the page has been laid out,
 * and acts as the BackdropListener that receives the loaded backdrop bitmap.
 */
class ItemDetailsPagerItemView(
	context: Context, attrs: AttributeSet
) : RelativeLayout(context, attrs), ViewTreeObserver.OnGlobalLayoutListener, BackdropLoader.BackdropListener {
	private var backdropContainer: RelativeLayout? = null
	/**
	 * When true, a delivered backdrop bitmap is recycled at once instead of being shown.
	 */
	private var recycleBackdrops: Boolean = false
	private var backdropView: ImageView? = null
	private var configuringButtonsPanel: LinearLayout? = null
	private var addButton: Button? = null
	private var resetButton: Button? = null
	private var hintView: TextView? = null
	private var loadingPlaceholder: LinearLayout? = null
	private var detailsContainer: LinearLayout? = null
	private var recyclerView: RecyclerView? = null
	/**
	 * The host fragment is held weakly, so updateAddButtonState does nothing once the fragment has
	 * been collected.
	 */
	private var fragmentRef: WeakReference<Fragment>? = null
	private var item: BaseCollectionItem? = null
	private var includeCovers: Boolean = false
	private var includeBackdrops: Boolean = false
	private var itemId: String? = null
	private var itemTouchHelper: ItemTouchHelper? = null
	private var touchCallback: SwipeActionCallback? = null
	/**
	 * Zero marks a first display, which gets the fall-down layout animation; any other value skips
	 * the animation and is scrolled to in setItem.
	 */
	private var initialScrollPosition: Int = 0
	private var coverRotationPosition: CoverSide? = null
	/**
	 * Needed by loadTopViewData; while it is null, no rating load starts.
	 */
	private var topViewRef: WeakReference<MediaViewHolder>? = null
	private var itemDataSource: DataSource = DataSource.UNDEFINED
	private var itemCollectionType : MediaType2  = MediaType2.UNDEFINED
	private var itemCountry: Country = Country.UNDEFINED
	private var itemLanguage: Language = Language.UNDEFINED
	private var itemIdsSource: ItemDetailsFragment.DataSource = ItemDetailsFragment.DataSource.SingleItemFromArguments

	/**
	 * Runs on the thread pool executor, so this load does not wait behind other AsyncTasks on the
	 * default serial executor. The view is passed weakly, and the bitmap comes back through
	 * onBackdropLoaded.
	 */
	private fun loadBackdrop(item: BaseCollectionItem) {
		val backdropLoadTask = BackdropLoader(WeakReference(this), item)
		backdropLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
	}

	/**
	 * The panel and hint show while either swipe flag is set and hide once both are cleared. The
	 * add button is refreshed in both cases.
	 */
	private fun updateConfiguringPanel() {
		if (touchCallback?.leftEnabled == true || touchCallback?.rightEnabled == true) {
			configuringButtonsPanel?.visibility = View.VISIBLE
			hintView?.visibility = View.VISIBLE
		} else {
			configuringButtonsPanel?.visibility = View.GONE
			hintView?.visibility = View.GONE
		}
		updateAddButtonState()
	}

	/**
	 * Builds the add dialog from a layout whose root must be a ListView, since it is cast to one
	 * below. The candidates are everything the item type allows, minus what is already shown. For
	 * example, if the expandable sections together hold 10 default fields and 7 are visible, the
	 * list offers 3. In neither mode, the dialog opens with no title and no list.
	 */
	private fun showAddDialog() {
		val inflater = LayoutInflater.from(context)
		@SuppressLint("InflateParams") val dialogView =
			inflater.inflate(R.layout.dialog_add_configuring_list_item, null)
		val dialogBuilder = AlertDialog.Builder(context)
		dialogBuilder.setView(dialogView)
		dialogBuilder.setNegativeButton(R.string.cancel) { dialog: DialogInterface?, which: Int ->
			onDialogCancel(
				dialog!!, which
			)
		}
		if (isFieldMode) {
			dialogBuilder.setTitle(R.string.select_field_to_add)
		} else if (isSectionMode) {
			dialogBuilder.setTitle(R.string.select_section_to_add)
		}

		val dialog = dialogBuilder.create()
		// Captured so the row click lambdas can pass this page to the selection handlers.
		val pagerView = this
		if (isFieldMode) {
			val adapter = recyclerView?.adapter as? ItemDetailsAdapter
			val itemType = adapter?.item?.itemType ?: MediaType2.UNDEFINED
			// Only expandable sections add fields to the candidates; other sections add nothing.
			val itemSections = DetailsCustomization.sectionsByType[itemType]!!
			val allSectionFields: ArrayList<DetailsField> = arrayListOf<DetailsField>()

			for(itemSection in itemSections) {
				if (itemSection.isExpandable()) {
					allSectionFields.addAll(
						DetailsCustomization.defaultFieldsForSection(itemType, itemSection)
					)
				}
			}
			// Removes every field the adapter reports as visible, matched by equality.
			allSectionFields.removeAll(getMissingFields())
			(dialogView as ListView).adapter = FieldAdapter(
				allSectionFields,
				{ view: View -> onFieldSelected(dialog, pagerView, view) })
		} else if (isSectionMode) {
			val adapter = recyclerView?.adapter as? ItemDetailsAdapter
			val itemType = adapter?.item?.itemType ?: MediaType2.UNDEFINED
			var allSections = DetailsCustomization.defaultSections(itemType)
			// In section mode the candidates are the type's default sections minus the adapter's
			// current section order.
			allSections.removeAll(getMissingSections())
			(dialogView as ListView).adapter = SectionAdapter(
				allSections,
				{ view: View -> onSectionSelected(dialog, pagerView, view) })
		}
		dialog.show()
	}

	/**
	 * Enables the add button only while something remains to add. The check depends on which swipe
	 * flag is set, and it reads touchCallback, so it must run after setItem has created one. When
	 * neither flag is set, the button is left as it is.
	 */
	fun updateAddButtonState() {
		val fragment = this.fragmentRef?.get()
		if (fragment == null) {
			return
		}

		if (touchCallback!!.leftEnabled) {
			val adapter = recyclerView?.adapter as? ItemDetailsAdapter

			// Counts the default fields of all expandable sections for the item type. With no
			// section list for the type the count stays 0, and the button ends up disabled.
			var allSectionFieldCount = 0
			val itemType = adapter?.item?.itemType ?: MediaType2.UNDEFINED
			val itemSections = DetailsCustomization.sectionsByType[itemType]

			if (itemSections != null) {
				for(itemSection in itemSections) {
					if (itemSection.isExpandable()) {
						allSectionFieldCount +=
							DetailsCustomization.defaultFieldsForSection(itemType, itemSection).size
					}
				}
			}

			val currentAdapter = recyclerView?.adapter as? ItemDetailsAdapter
			// set the add button enabled and colored, if there are more fields available to add
			if (currentAdapter?.countVisibleFields() ?: 0 < allSectionFieldCount) {
				addButton?.isEnabled = true
				addButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
			} else {
				addButton?.isEnabled = false
				addButton?.setTextColor(context.resources.getColor(R.color.text_disabled))
			}
		} else if (touchCallback!!.rightEnabled) {
			val adapter = recyclerView?.adapter as? ItemDetailsAdapter
			// set the add button enabled and colored, if there are more sections available to add
			if (adapter?.rows?.size ?: 0 < DetailsCustomization.defaultSections(adapter?.item?.itemType ?: MediaType2.UNDEFINED).size) {
				addButton?.isEnabled = true
				addButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
			} else {
				addButton?.isEnabled = false
				addButton?.setTextColor(context.resources.getColor(R.color.text_disabled))
			}

			(fragment as ItemDetailsFragment).updateDownloadsAvailability()
		}
	}

	/**
	 * Reports the adapter's showAll flag. Without an adapter, the answer is false.
	 */
	fun hasChanges(): Boolean {
		val adapter = recyclerView?.adapter as? ItemDetailsAdapter ?: return false
		return adapter.showAll
	}

	/**
	 * Reports the adapter's expanded flag. Without an adapter, the answer is false.
	 */
	fun canRevert(): Boolean {
		val adapter = recyclerView?.adapter as? ItemDetailsAdapter ?: return false
		return adapter.expanded
	}

	override fun onBackdropLoaded(bitmap: Bitmap?) {
		if (bitmap != null) {
			// A recycled bitmap is freed and never shown, so the backdrop view keeps what it had.
			if (recycleBackdrops) {
				bitmap.recycle()
				return
			}
			backdropContainer?.visibility = View.VISIBLE
			backdropView?.setImageBitmap(bitmap)
		} else {
			// hide the backdrop view - or there will be an empty space left
			// in the view, where the backdrop image should have gone
			backdropContainer?.visibility = View.GONE
		}
	}

	/**
	 * Starts a cover load for the given holder with the current data source. The page and the
	 * holder are both held weakly by the task.
	 */
	fun loadTopViewItem(item: BaseCollectionItem, topViewWeakRef: WeakReference<MediaViewHolder>) {
		val coverLoadTask = CoverLoadTask(WeakReference(this), topViewWeakRef, item, this.itemDataSource)
		coverLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
	}

	/**
	 * Requires setup to have stored an item id. It passes false as the last argument, while the
	 * country and language setters pass true.
	 */
	fun reloadItems() {
		val reloadAsyncTask = PosterLoadTask(
			WeakReference(this), itemId!!, itemDataSource, itemCollectionType, itemCountry, this.itemLanguage, false
		)
		reloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
	}

	fun setCountry(country: Country) {
		// Stored before the task is built, so the reload uses the new country.
		itemCountry = country
		val reloadAsyncTask = PosterLoadTask(
			WeakReference(this), itemId!!, itemDataSource, itemCollectionType, itemCountry, itemLanguage, true
		)
		reloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
	}

	fun setLanguage(language: Language) {
		// Stored before the task is built, so the reload uses the new language.
		this.itemLanguage = language
		val reloadAsyncTask = PosterLoadTask(
			WeakReference(this), itemId!!, itemDataSource, itemCollectionType, itemCountry, itemLanguage, true
		)
		reloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
	}

	/**
	 * Does nothing unless both a top view holder and an item are available.
	 */
	fun loadTopViewData(item: BaseCollectionItem?) {
		if (topViewRef != null && item != null) {
			val ratingLoadTask = RatingLoadTask(topViewRef!!, this.itemDataSource, item)
			ratingLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		}
	}

	/**
	 * Replaces the adapter and layout manager with new ones for this item, using the data source,
	 * cover and backdrop flags and id source as stored at this moment. Order matters: the touch
	 * helper is built after the adapter, the details are revealed before scrolling, and the
	 * fragment is refreshed once the new adapter is in place.
	 */
	fun setItem(item: BaseCollectionItem) {
		this.item = item

		val adapter = ItemDetailsAdapter(
			WeakReference(this),
			item,
			this.itemDataSource,
			includeCovers,
			includeBackdrops,
			this.itemIdsSource)

		recyclerView?.adapter = adapter
		recyclerView?.layoutManager = ItemDetailsLayoutManager(context, adapter, 2)
		// if this is the first time we use this, do the standard animation
		val controller: LayoutAnimationController? =
			if (initialScrollPosition != 0) null else AnimationUtils.loadLayoutAnimation(
				context, R.anim.layout_animation_fall_down)

		recyclerView?.layoutAnimation = controller
		// A swipe callback is created only when the adapter implements OnItemChangeListener. The
		// next line requires it.
		if (recyclerView?.adapter is OnItemChangeListener) {
			touchCallback = SwipeActionCallback((recyclerView?.adapter as OnItemChangeListener))
		}

		// The helper is built here but stays detached until startDrag or startReorder attaches it.
		itemTouchHelper = ItemTouchHelper(touchCallback!!)
		this.loadingPlaceholder?.visibility = View.GONE
		this.detailsContainer?.visibility = View.VISIBLE
		recyclerView?.scrollToPosition(initialScrollPosition)

		val frag = fragmentRef?.get()
		if (frag is ItemDetailsFragment) {
			frag.refreshCurrentItem()
			frag.handleReturnedResults()
		}

		// The preference is looked up by the enum name, with the default taken from
		// SettingsDefaults when it was never set.
		val displayBackdrops = AppSettings.getInstance().getDefaultSharedPreferences()
			.getBoolean(SettingKey.DISPLAY_BACKDROPS.name, SettingsDefaults.Defaults.getDisplayBackdrops())
		if (displayBackdrops) {
			loadBackdrop(item)
		}
	}

	/**
	 * Binds child views by id and routes the add and reset buttons through their handlers. It then
	 * registers for the details container's global layout, which triggers the first load.
	 */
	override fun onFinishInflate() {
		super.onFinishInflate()
		this.configuringButtonsPanel = findViewById(R.id.configuring_buttons_panel)
		addButton = findViewById(R.id.configuring_add)
		addButton?.setOnClickListener { view: View -> onAddClicked(this, view) }
		resetButton = findViewById<Button?>(R.id.configuring_reset_to_defaults)
		this.resetButton?.setOnClickListener { view: View -> onResetClicked(this, view) }
		this.hintView = findViewById(R.id.configuring_hint)
		this.backdropContainer = findViewById(R.id.backdrop_container)
		this.backdropView = findViewById(R.id.backdrop)
		this.recyclerView = findViewById(R.id.item_details_recycler_view)
		this.loadingPlaceholder = findViewById(R.id.loading_placeholder)
		this.detailsContainer = findViewById(R.id.details_container)

		val observer = this.detailsContainer?.viewTreeObserver
		observer?.addOnGlobalLayoutListener(this)
	}

	/**
	 * Global layout fires on every layout pass, so the listener removes itself first. That limits
	 * reloadItems to one call per registration.
	 */
	override fun onGlobalLayout() {
		val observer = this.detailsContainer?.viewTreeObserver
		observer?.removeOnGlobalLayoutListener(this)
		reloadItems()
	}

	/**
	 * Clears the field editing flag, detaches the shared touch helper, ends adapter editing, and
	 * updates the panel to match.
	 */
	fun stopDrag() {
		touchCallback?.leftEnabled = false
		itemTouchHelper?.attachToRecyclerView(null)
		val adapter = recyclerView?.adapter as? ItemDetailsAdapter
		adapter?.endEditing()
		updateConfiguringPanel()
	}

	/**
	 * Clears the reorder flag, detaches the shared touch helper, ends adapter reordering, and
	 * updates the panel to match.
	 */
	fun stopReorder() {
		touchCallback?.rightEnabled = false
		itemTouchHelper?.attachToRecyclerView(null)
		val adapter = recyclerView?.adapter as? ItemDetailsAdapter
		adapter?.endReordering()
		updateConfiguringPanel()
	}

	/**
	 * Sets the field editing flag, attaches the touch helper, and puts the adapter into editing
	 * mode before the panel is shown.
	 */
	fun startDrag() {
		touchCallback?.leftEnabled = true
		itemTouchHelper?.attachToRecyclerView(recyclerView)
		val adapter = recyclerView?.adapter as? ItemDetailsAdapter
		adapter?.startEditing()
		this.updateConfiguringPanel()
	}

	/**
	 * Sets the reorder flag, attaches the touch helper, and puts the adapter into reordering mode
	 * before the panel is shown.
	 */
	fun startReorder() {
		touchCallback?.rightEnabled = true
		itemTouchHelper?.attachToRecyclerView(recyclerView)
		val adapter = recyclerView?.adapter as? ItemDetailsAdapter
		adapter?.startReordering()
		this.updateConfiguringPanel()
	}

	/**
	 * Returns 0 until setItem has installed an ItemDetailsLayoutManager.
	 */
	fun getFirstVisiblePosition(): Int {
		val layoutManager = recyclerView?.layoutManager
		val itemDetailsLayoutManager = layoutManager as? ItemDetailsLayoutManager ?: return 0
		return itemDetailsLayoutManager.findFirstVisibleItemPosition()
	}

	/**
	 * Only stores state and starts no loading. Values read in setItem, such as the cover and
	 * backdrop flags, affect only adapters built after this call.
	 */
	fun setup(
		fragmentWeakRef: WeakReference<Fragment>,
		itemId: String,
		itemDataSource: DataSource,
		itemCollectionType: MediaType2,
		itemCountry: Country,
		itemLanguage: Language,
		itemIdsSource: ItemDetailsFragment.DataSource,
		initialScrollPosition : Int,
		includeCovers: Boolean,
		includeBackdrops: Boolean,
		coverRotationPosition: CoverSide
	) {
		fragmentRef = fragmentWeakRef
		this.itemId = itemId
		this.itemDataSource = itemDataSource
		this.itemCollectionType = itemCollectionType
		this.itemCountry = itemCountry
		this.itemLanguage = itemLanguage
		this.itemIdsSource = itemIdsSource
		this.initialScrollPosition = initialScrollPosition
		this.coverRotationPosition = coverRotationPosition
		this.includeCovers = includeCovers
		this.includeBackdrops = includeBackdrops
	}

	// Event handlers
	private fun onAddClicked(pagerView: ItemDetailsPagerItemView, clickedView: View?) {
		pagerView.showAddDialog()
	}

	private fun onResetClicked(pagerView: ItemDetailsPagerItemView, clickedView: View?) {
		pagerView.resetToDefaults()
	}

	private fun onDialogCancel(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}

	/**
	 * Starts a delayed fade on the list, so the next layout change of its children fades instead
	 * of jumping.
	 */
	private fun animateLayoutChange(pagerView: ItemDetailsPagerItemView) {
		val transition = TransitionSet()
		transition.addTransition(Fade())
		TransitionManager.beginDelayedTransition(pagerView.recyclerView, transition)
	}

	/**
	 * The row's tag holds the section, set by SectionAdapter. Once the section is added, the whole
	 * list is refreshed and the add button rechecked.
	 */
	private fun onSectionSelected(dialog: AlertDialog, pagerView: ItemDetailsPagerItemView, view: View) {
		dialog.dismiss()
		val sectionToAdd = view.tag as DetailsSection
		val adapter = pagerView.recyclerView?.adapter as? ItemDetailsAdapter
		adapter?.addSection(sectionToAdd)
		pagerView.recyclerView?.adapter?.notifyDataSetChanged()
		pagerView.updateAddButtonState()
	}

	/**
	 * Only a positive insert position is announced and scrolled to, so a returned 0 or a missing
	 * adapter skips both. For example, an insert at 4 notifies position 4 and smoothly scrolls
	 * there.
	 */
	private fun onFieldSelected(dialog: AlertDialog, pagerView: ItemDetailsPagerItemView, view: View) {
		dialog.dismiss()
		val fieldToAdd = view.tag as DetailsField
		val adapter = pagerView.recyclerView?.adapter as? ItemDetailsAdapter
		val insertPos = adapter?.insertField(fieldToAdd) ?: 0
		if (insertPos > 0) {
			pagerView.recyclerView?.adapter?.notifyItemInserted(insertPos)
			pagerView.recyclerView?.smoothScrollToPosition(insertPos)
		}
		pagerView.updateAddButtonState()
	}

	/**
	 * Lists the sections offered in the add dialog. Every row is a button that stores its section
	 * as its tag and shares one click listener.
	 */
	class SectionAdapter(
		private val missingRows: ArrayList<DetailsSection>,
		private val onItemClickListener: View.OnClickListener
	) : BaseAdapter() {
		override fun getCount(): Int {
			return missingRows.size
		}

		override fun getItem(pos: Int): Any {
			return missingRows[pos]
		}

		override fun getItemId(pos: Int): Long {
			return pos.toLong()
		}

		override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
			var view = convertView
			// The click listener is set only when a row is first inflated. Text and tag are reset
			// on every call, so a reused row always reports the section it currently shows.
			if (view == null) {
				val inflater =
					parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
				view = inflater.inflate(R.layout.dialog_add_missing_row_list_item, null)
				val button = view.findViewById<Button>(R.id.title)
				button.setOnClickListener(onItemClickListener)
			}

			val titleView = view!!.findViewById<Button>(R.id.title)
			// The country label string is passed to the section's title lookup.
			titleView.text = missingRows[pos].getTitle(parent.context, parent.context.getString(R.string.details_country))
			view.findViewById<Button>(R.id.title).setTag(missingRows[pos])
			return view
		}

	}

	/**
	 * Lists the fields offered in the add dialog. Rows are built the same way as in
	 * SectionAdapter, with the field itself as the button tag.
	 */
	class FieldAdapter(
		private val missingRows: ArrayList<DetailsField>,
		private val onItemClickListener: View.OnClickListener
	) : BaseAdapter() {
		override fun getCount(): Int {
			return missingRows.size
		}

		override fun getItem(position: Int): Any {
			return missingRows[position]
		}

		override fun getItemId(position: Int): Long {
			return position.toLong()
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			var view = convertView

			if (view == null) {
				val inflater =
					parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
				view = inflater.inflate(R.layout.dialog_add_missing_row_list_item, null)
				val button = view.findViewById<Button>(R.id.title)
				button.setOnClickListener(onItemClickListener)
			}
			val titleView = view!!.findViewById<Button>(R.id.title)
			// The row text is the section title, a colon and space, then the field title, such as
			// "Section: Field".
			titleView.text = missingRows[position].section.getTitle(
				parent.context,
				parent.context.getString(R.string.details_country)
			) + ": " + missingRows[position]
				.getTitle(parent.context)
			view.findViewById<Button>(R.id.title).setTag(missingRows[position])
			return view
		}
	}

	/**
	 * True while the adapter is reordering; false when there is no ItemDetailsAdapter.
	 */
	val isSectionMode: Boolean get() {
		val adapter : ItemDetailsAdapter? = this.recyclerView?.adapter as? ItemDetailsAdapter
		return adapter?.isReordering ?: false
	}

	/**
	 * Passes the field to the adapter's removeField; without an adapter, nothing happens.
	 */
	fun scrollToField(itemDetailsField: DetailsField) {
		val adapter : ItemDetailsAdapter? = this.recyclerView?.adapter as? ItemDetailsAdapter
		adapter?.removeField(itemDetailsField)
	}

	fun setItemDataSource(dataSource: DataSource) {
		this.itemDataSource = dataSource
	}

	fun setCoverRotationPosition(coverSide: CoverSide?) {
		this.coverRotationPosition = coverSide
	}

	fun setTopViewRef(topViewWeakRef: WeakReference<MediaViewHolder>?) {
		this.topViewRef = topViewWeakRef
	}

	/**
	 * Returns the adapter's visible fields, or an empty list without an adapter. showAddDialog
	 * removes these from the candidate fields.
	 */
	fun getMissingFields(): ArrayList<DetailsField> {
		val adapter : ItemDetailsAdapter? = this.recyclerView?.adapter as? ItemDetailsAdapter

		return adapter?.getVisibleFields() ?: arrayListOf()
	}

	/**
	 * Returns the adapter's fields grouped by section, or an empty map without an adapter.
	 */
	fun getSectionFieldMap(): HashMap<DetailsSection, ArrayList<DetailsField>> {
		val adapter : ItemDetailsAdapter? = this.recyclerView?.adapter as? ItemDetailsAdapter

		return adapter?.getFieldsBySection() ?: hashMapOf()
	}

	/**
	 * Returns the adapter's current section order, or an empty list without an adapter.
	 * showAddDialog removes these from the default sections.
	 */
	fun getMissingSections(): ArrayList<DetailsSection> {
		val adapter : ItemDetailsAdapter? = this.recyclerView?.adapter as? ItemDetailsAdapter

		return adapter?.getSectionOrder() ?: arrayListOf()
	}

	/**
	 * The fade is posted to the list's queue, and the rows are rebuilt for the active mode. The
	 * list is notified in every case, and the add button is rechecked against the new counts.
	 */
	fun resetToDefaults() {
		this.recyclerView?.post { animateLayoutChange(this) }
		if (isFieldMode) {
			(this.recyclerView?.adapter as? ItemDetailsAdapter)?.rebuildAllRows()
		} else if (isSectionMode) {
			(this.recyclerView?.adapter as? ItemDetailsAdapter)?.resetSectionRows()
		}
		(this.recyclerView?.adapter as? ItemDetailsAdapter)?.notifyDataSetChanged()
		updateAddButtonState()
	}

	/**
	 * True while the adapter is editing fields; false when there is no ItemDetailsAdapter.
	 */
	val isFieldMode: Boolean get() {
		val adapter : ItemDetailsAdapter? = this.recyclerView?.adapter as? ItemDetailsAdapter

		return adapter?.isEditing ?: false
	}

	/**
	 * Reads the side from the adapter, falling back to FRONT when none is installed.
	 */
	fun getCurrentCoverPosition(): CoverSide {
		val adapter : ItemDetailsAdapter? = this.recyclerView?.adapter as? ItemDetailsAdapter

		return adapter?.coverSide ?: CoverSide.FRONT
	}

	fun getFragmentRef(): WeakReference<Fragment>? {
		return fragmentRef
	}

	/**
	 * Returns the item last passed to setItem, or null before that.
	 */
	fun getItem2(): BaseCollectionItem? {
		return this.item
	}

	/**
	 * Returns the value stored by setup or the setter, which may differ from the adapter's current
	 * side in getCurrentCoverPosition.
	 */
	fun getCoverRotationPosition(): CoverSide? {
		return this.coverRotationPosition
	}

	/**
	 * Receives item removals and moves by adapter position. setItem creates a swipe callback only
	 * for adapters that implement it.
	 */
	interface OnItemChangeListener {
		fun onItemRemoved(position: Int)
		fun onItemMoved(fromPosition: Int, toPosition: Int)
	}
}

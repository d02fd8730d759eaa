package app.barcodescanner

import android.app.AlertDialog.Builder
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.request.SyncManager
import app.core.AppSettings
import app.database.MovieDatabase
import app.details.ChangedFieldsCodec
import app.details.PersonalDataEditorFragment
import app.groups.GroupConfigManager
import app.groups.GroupsFragment
import app.itemdetails.ItemDetailsFragment
import app.model.BaseCollectionItem
import app.model.Country
import app.model.DataSource
import app.model.Disc
import app.model.Language
import app.model.MediaType2
import app.model.OwnershipStatus
import app.model.PersonalData
import app.settings.PersonalizationSettingsFragment
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ThemeUtils
import app.util.Validator
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.additem.barcodescan.BatchScanListLayoutManager
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.TreeMap

/**
 * Fragment listing the discs found by a batch barcode scan.
 *
 * The fragment works in one of the modes of the [Mode] enum (received as an argument):
 * 1. AddDiscs: the user selects discs and adds them to the collection.
 * 2. SolveAmbiguity: the selected discs are returned to the caller in the result bundle.
 *
 * The fragment implements several key interfaces:
 * - [SearchResultAdapter.SelectionListener]: Handles user interactions with the RecyclerView items (selection, opening details).
 * - [SyncManager.SyncListener]: Refreshes the list on SyncManager events.
 * - [Validator]: Asks for confirmation when the user leaves the fragment with unhandled items.
 *
 * Key features and workflows:
 * - Selection and Addition: Manages the state of selected items (via [SearchResultAdapter]) and starts the
 *   adding process via [SyncManager]. It warns about titles that are already in the collection.
 * - Personalization and Group Selection: Before adding items, depending on the [AppSettings] configuration, it applies
 *   the default personal data, asks for the destination group or opens the personal data editor.
 * - State Persistence: Keeps the user's selection state in [onPause] and restores it when the views are recreated.
 * - MainActivity Communication: Uses [activity]'s [MainBaseActivity.showFragmentWithArgs] to navigate to other
 *   fragments (Group, Personalization Editor, Settings) and [MainBaseActivity.takePendingBundle] to retrieve results.
 */

class BatchScanResultsFragment : BaseFragment(), SearchResultAdapter.SelectionListener , SyncManager.SyncListener, Validator {

    enum class Mode  {
        Undefined, AddDiscs, SolveAmbiguity
    }
	
	/**
	 * Keys are used through .name as bundle keys, so renaming a constant changes the key callers
	 * must use.
	 */
	enum class ArgumentKey  {
        Mode, Discs, AlreadyAcceptedDiscItemIds, Barcode, FromMultiscan
    }

    /**
     * Keys are used through .name in the result bundle, so renaming a constant changes what
     * callers read.
     */
    enum class ResultKey  {
        SelectedDiscs, AddingStarted
    }

    /**
     * Holds parameters for adding items: the items, their personalization data and type settings.
     */
    class AddingItemsParams : Serializable {
        val items = ArrayList<BaseCollectionItem>()
        val personalization = PersonalData()
        /**
         * Stays UNDEFINED in this fragment and is passed to addItemsToQueue as is.
         */
        var type: Country = Country.UNDEFINED
        /**
         * Stays UNDEFINED in this fragment and is passed to addItemsToQueue as is.
         */
        var ownership: Language = Language.UNDEFINED
    }

    /** The scanned barcode shown in the description. */
    private var barcode: String? = null

    /** Flag indicating if the fragment was opened from multiscan; no exit confirmation is shown then. */
    private var fromMultiscan = false

    /** Result Bundle returned to the caller. */
    private var resultBundle: Bundle? = null

    /** RecyclerView displaying the list of search results. */
    private var discList: RecyclerView? = null

    /** Button to toggle selection status of all items. */
    private var selectAllButton: Button? = null

    /** Button that triggers adding selected items or solving ambiguity. */
    private var addButton: Button? = null

    /** TextView providing context about the barcode or action being performed. */
    private var descriptionView: TextView? = null

    /** ImageView/Button for settings related to personalization prompts. */
    private var settingsButton: ImageView? = null

    /** Reference to the bottom layout panel. */
    private var bottomPanel: LinearLayout? = null

    /** Menu item containing the custom help action view. */
    private var menuItem: MenuItem? = null

    /** TextView of the menu action view that opens the help dialog. */
    private var selectionCountView: TextView? = null

    /** Saved state of item selections. */
    private var savedSelection: HashMap<String, SearchResultAdapter.ItemState>? = null

    /** Parameters stored temporarily while waiting for user input (Personalization/Group). */
    private var pendingParams: AddingItemsParams? = null

    /** Current operating mode of the fragment (AddDiscs or SolveAmbiguity). */
    private var mode = Mode.Undefined

    /** The complete list of discs presented in the fragment. */
    private val discs = ArrayList<Disc>()

    /** List of disc IDs that were already accepted/selected before this fragment instance started. */
    private val alreadyAcceptedIds = ArrayList<String>()

    /**
     * Displays a dialog confirming if the user wants to proceed re-adding duplicated titles.
     * @param params Parameters containing the items to be added.
     * @param titlesWithCounts Map of duplicate titles found in the selection and their occurrence count in the selection.
     */
    private fun showDuplicateTitlesDialog(params: AddingItemsParams, titlesWithCounts: HashMap<String, Int>) {
        // With exactly one item selected that is also the only duplicate, a plain yes/no message
        // replaces the numbered list.
        if (params.items.size == 1 && titlesWithCounts.size == 1 && titlesWithCounts.entries.first().value != null && (titlesWithCounts.entries.first().value == 1)) {
            val dlg = Builder(context)
            dlg.setTitle(getString(R.string.adding_titles))
            dlg.setMessage(getString(R.string.imdb_AlreadyExists)).setCancelable(false)
            dlg.setPositiveButton(getString(R.string.yes)) {
                dialog, which -> promptForPersonalization(params)
            }
            dlg.setNegativeButton(getString(R.string.no), null)
            dlg.create().show()
            return
        }

        val scrollView = ScrollView(context)
        scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val container = LinearLayout(context)
        container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        container.orientation = LinearLayout.VERTICAL
        val horizontalMargin = this.resources.getDimension(R.dimen.content_horizontal_huge_margin).toInt()
        val verticalMargin = this.resources.getDimension(R.dimen.content_vertical_small_margin).toInt()
        container.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)

        val warningLabel = TextView(context)
        // The number shown is the count of distinct duplicate titles, not the number of selected
        // items; the per-title counts follow in the list.
        warningLabel.setText(
            String.format(
                getString(R.string.X_movies_are_already_in_collection_as_other_title) + ":",
                titlesWithCounts.size.toString()
            )
        )
        warningLabel.setTextColor(this.resources.getColor(R.color.dialog_header_black))
        container.addView(warningLabel)

        var i = 1
        for (et in titlesWithCounts.entries) {
            val duplicateInfo = TextView(context)
            val line = StringBuilder()
            line.append(i++.toString() + ". ")
            // Produces lines like "1. Title (2)", where 2 is how many selected items share that
            // sort title.
            line.append(et.key + " (" + et.value + ")")
            duplicateInfo.setText(line.toString())
            duplicateInfo.setPadding(0, this.getResources().getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0)
            duplicateInfo.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            container.addView(duplicateInfo)
        }
        val confirmationLabel = TextView(context)
        confirmationLabel.setText(getString(R.string.add_anyway))
        confirmationLabel.setPadding(0, this.getResources().getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0)
        confirmationLabel.setTextColor(this.resources.getColor(R.color.dialog_header_black))
        container.addView(confirmationLabel)
        scrollView.addView(container)

        val dlg = Builder(context)
        dlg.setTitle(getString(R.string.adding_titles))
        dlg.setView(scrollView).setCancelable(false)
        dlg.setPositiveButton(getString(R.string.yes)) {
            dialog, which -> promptForPersonalization(params)
        }
        dlg.setNegativeButton(getString(R.string.no), null)
        dlg.create().show()
    }

    /**
     * Collects the list of selected discs, checks for duplicate titles in the current collection,
     * and passes the final list to the personalization prompt or duplicate warning dialog.
     */
    private fun prepareAddingItems() {
        if (discList?.adapter == null) {
            return
        }
        val params = AddingItemsParams()

        // Use TreeMap to ensure items are added in the original display order (based on position)
        val list = TreeMap<Int, BaseCollectionItem>()

        // Track duplicate titles based on SortTitle
        val titlesWithCounts = HashMap<String, Int>()

        val discAdapter = discList!!.adapter as SearchResultAdapter

        discAdapter.itemStates.entries.forEach { entry ->
            if (entry.value.selected) {
                val item: BaseCollectionItem = entry.value.item
                val db = MovieDatabase.getInstance()
                // The cast means every selected item must be a Disc. An item counts as a possible
                // duplicate only when the database knows its IMDB id, except a DISC for which the
                // database already holds a series disc with that id.
                if (db.isImdbIdKnown((item as Disc).imdbId) &&
                    !(item.itemType == MediaType2.DISC && db.hasSeriesDiscForImdb(item.imdbId))
                ) {
                    // Count potential duplicates only for items with known IMDB IDs.
                    val duplicateKey = item.sortTitle ?: ""
                    // Items without a sort title are never reported as duplicates but are still
                    // added below.
                    if (!TextUtils.isEmpty(duplicateKey)) {
                        if (!titlesWithCounts.containsKey(duplicateKey)) {
                            titlesWithCounts[duplicateKey] = 1
                        } else {
                        titlesWithCounts[duplicateKey] = (titlesWithCounts[duplicateKey] ?: 1) + 1
                        }
                    }
                }
                // Every selected item is queued, duplicate or not; the duplicate count only
                // decides which dialog comes next.
                list[entry.value.position] = item
            }
        }
        list.entries.forEach { params.items.add(it.value) }

        if (titlesWithCounts.size > 0) {
            showDuplicateTitlesDialog(params, titlesWithCounts)
        } else {
        // Proceed to personalization/group step
            promptForPersonalization(params)
        }
    }

    /**
     * Displays a warning dialog about adding the items to the selected group, with an option not to show it again.
     * @param params The parameters containing the queued items.
     * @param selectedGroup The group the user selected.
     */
    private fun showGroupWarning(params: AddingItemsParams, selectedGroup: OwnershipStatus) {
        val ctx = requireContext()
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val builder = Builder(ctx)
        val dialogView = inflater.inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
        val checkBox = dialogView.findViewById<CheckBox>(R.id.dont_show_again_checkbox)

        builder.setView(dialogView)
            .setTitle(R.string.details_group)
            .setMessage(getString(R.string.add_to_group_warning, GroupConfigManager.getConfiguredName(ctx, selectedGroup)))
            .setPositiveButton(R.string.ok) { _, _ ->
                if (checkBox.isChecked) {
                    // The dialog is not cancelable, so OK is its only exit and adding always
                    // proceeds after it.
                    AppSettings.getInstance().preferences.edit().putBoolean("ShowGroupWarning", false).apply()
                }
                startAddingItems(params) // Start adding after acknowledging warning
            }
            .setCancelable(false)
            .show()
    }

    private fun openPersonalDataEditor(params: AddingItemsParams) {
        // Store parameters temporarily while MainActivity handles the personalization fragment.
        pendingParams = params
        val args = Bundle()
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
        // Only the disc collection item type applies here
        args.putSerializable("CollectionItemTypes", arrayListOf(MediaType2.DISC))
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PERSONAL_DATA_EDITOR, args)
    }

    /**
     * Applies changes received from the Personalization fragment back into the pending params.
     * @param personalParams The parameters containing the queued items.
     * @param final The map of personal data fields that have been modified.
     */
    private fun applyPersonalDataChanges(personalParams: AddingItemsParams, final: HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>) {
        val finalPersonalData = ChangedFieldsCodec.toPersonalData(final)
        // The change goes into pendingParams while adding uses personalParams. These are the same
        // object when the call comes from handlePersonalDataResult.
        pendingParams?.personalization?.copyFrom(finalPersonalData)
        startAddingItems(personalParams)
    }

    /**
     * Central logic hub to determine how to obtain final personalization/group data based on user settings.
     * Routes the user to the group selection screen, the personalization editor, or adds items immediately with default status
     * depending on the personalization prompt setting.
     */
    private fun promptForPersonalization(params: AddingItemsParams) {
        // Collection type is always disc in this activity
        val personalizationType = PersonalizationSettingsFragment.PersonalizationType.fromValue(
            AppSettings.getInstance().preferences.getInt("PromptForPersonalizationType",
                PersonalizationSettingsFragment.PersonalizationType.GROUP_ONLY.value
            )
        )
        // Without a stored preference, GROUP_ONLY applies. Any other value starts nothing, and the
        // selection stays as it is.
        when (personalizationType) {
            PersonalizationSettingsFragment.PersonalizationType.DISABLED -> {
                val personal = params.personalization
                personal.copyFrom(AppSettings.getInstance().buildDefaultCollectionItem(MediaType2.DISC))
                startAddingItems(params)
            }
            PersonalizationSettingsFragment.PersonalizationType.GROUP_ONLY -> {
                // Persist parameters before routing to the Groups fragment.
                pendingParams = params
                val args = Bundle()
                args.putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, OwnershipStatus.UNDEFINED)
                (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.GROUPS, args)
            }
            PersonalizationSettingsFragment.PersonalizationType.ENABLED -> {
                openPersonalDataEditor(params)
            }
            else -> {}
        }
    }

    /**
     * Final step: queues the items for adding and starts the adding process via the SyncManager.
     * @param params The parameters containing the queued items.
     */
    private fun startAddingItems(params: AddingItemsParams) {
        val msg = MovieDatabase.getInstance().addItemsToQueue(params.items, params.personalization, params.type, params.ownership)
        // A single item is passed to the SyncManager by its id, several items without one. Items
        // queued before an error stay queued, so the adding starts either way.
        SyncManager.startAddingItems(SyncManager.SyncItemRequest(if (params.items.size == 1) params.items[0].idOnServer else null))
        // An error from queueing is shown, and the toast and pop below do not run.
        if (msg != null) {
            (activity as? MainBaseActivity)?.showErrorMessage(msg)
            return
        }
        (activity as? MainBaseActivity)?.showToast(String.format(getString(R.string.X_items_started_to_be_added), params.items.size))
        // Replaces any earlier result bundle. The caller reads AddingStarted through getExtraArgs
        // after the pop.
        resultBundle = Bundle()
        resultBundle!!.putBoolean(ResultKey.AddingStarted.name, true)
        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    /**
     * Counts how many items are currently selected by the user and checks selected items similarity .
     * Used to update the "Add" button text/state.
     */
    private fun countSelection(): Triple<Int, Int, Boolean> {
        // Returns (selected items that are neither in the collection nor syncing, items in the
        // collection or syncing, whether any counted selected item is SIMILAR_IN_COLLECTION). A
        // selected item that is in the collection or syncing counts only in the second value. For
        // 5 items, 2 of them in the collection, with 2 others selected and 1 of those similar, the
        // result is (2, 2, true).
        var count = 0
        var countI = 0
        var hasSelectedWhichIsInCollection = false
    
        val adapter = discList?.adapter as? SearchResultAdapter
        if (adapter != null) {
            for (disc in adapter.itemStates.values) {
                if (disc.status == SearchResultAdapter.CollectionStatus.IN_COLLECTION ||
                    SyncManager.isItemSyncing(disc.item.idOnServer)
                ) {
                    ++countI
                } else if (disc.selected) {
                    ++count
                    if (disc.status == SearchResultAdapter.CollectionStatus.SIMILAR_IN_COLLECTION) {
                        hasSelectedWhichIsInCollection = true
                    }
                }
            }
        }
        return Triple(count, countI, hasSelectedWhichIsInCollection)
    }

    private fun createSelectionActionView(): LinearLayout? {
		// Without an activity, no action view is built, and the menu item stays without one.
		if (activity == null) {
			return null
		}
		
        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        linearLayout.setOnClickListener { v ->
            val activity = requireActivity()
            val builder = Builder(activity)
            val builderdialog = builder.setView(activity.layoutInflater.inflate(R.layout.batch_scan_results_help_dialog, null)).create()
            builderdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok)) { dialog, which ->
                dialog.dismiss()
            }
            builderdialog.show()
        }

        selectionCountView = TextView(activity)
        selectionCountView!!.gravity = Gravity.CENTER
        selectionCountView!!.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // This text is only set here, so the action view always shows "?"; tapping it opens the
        // help dialog.
        selectionCountView!!.text = "?"
        selectionCountView!!.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))

        val space1 = Space(activity)
        space1.layoutParams = LinearLayout.LayoutParams(this.resources.getDimension(R.dimen.collection_item_content_margin).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        val space2 = Space(activity)
        space2.layoutParams = LinearLayout.LayoutParams(this.resources.getDimension(R.dimen.collection_item_content_margin).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)

        // add sub views
        linearLayout.addView(space1)
        linearLayout.addView(selectionCountView)
        linearLayout.addView(space2)
        return linearLayout
    }

    /**
     * Handles the click on the primary Add/Solve buttons.
     * In SolveAmbiguity mode, sets up the result Bundle and closes the fragment. In AddDiscs mode, proceeds to add items.
     */
    private fun addSelectedItems() {
        if (mode == Mode.SolveAmbiguity) {
            val selectedItems = ArrayList<Disc>()
			// In this mode the discs are returned in itemStates iteration order, not sorted by
			// position as in prepareAddingItems.
			val adapter = discList!!.adapter as SearchResultAdapter
            adapter.itemStates.entries.forEach { if(it.value.selected) { selectedItems.add(it.value.item as Disc) } }
            val bundle = Bundle()
            bundle.putSerializable(ResultKey.SelectedDiscs.name, selectedItems)
            resultBundle = bundle

            (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
        } else {
            prepareAddingItems()
        }
    }

    /**
     * Toggles the selection state of all selectable items in the current view.
     * State is determined by the current tag of the 'Select All' button.
     */
    private fun toggleSelectAll() {
        // The tag is set by updateSelectAllButton: true means the button currently offers "select
        // all", false means "uncheck all". updateSelectAllButton must have run before the first
        // click, because a null tag fails this cast; initViews ensures that.
        if (selectAllButton?.tag as Boolean) {
            val adapter = discList?.adapter as? SearchResultAdapter
            if (adapter != null) {
                for (disc in adapter.itemStates.values) {
                    // Items in the collection or currently syncing keep their selection state in
                    // both directions.
                    if (disc.status != SearchResultAdapter.CollectionStatus.IN_COLLECTION &&
                        !SyncManager.isItemSyncing(disc.item.idOnServer)
                    ) {
                        disc.selected = true
                    }
                }
            }
        } else {
            val adapter = discList?.adapter as? SearchResultAdapter
            if (adapter != null) {
                for (disc in adapter.itemStates.values) {
                    if (disc.status != SearchResultAdapter.CollectionStatus.IN_COLLECTION &&
                        !SyncManager.isItemSyncing(disc.item.idOnServer)
                    ) {
                        disc.selected = false
                    }
                }
            }
        }
        updateSelectAllButton()
        updateAddButton()
        (discList?.adapter as? SearchResultAdapter)?.notifyDataSetChanged()
    }

    /**
     * Handles the result returned from a Groups fragment and applies status to the pending parameters.
     * If warning is enabled for the group the user selected, show that and do not proceed with adding
     * the items yet; adding proceeds after the user confirms the warning.
     */
    private fun handleGroupResult() {
        // Runs on every onResume. It only acts when the Groups screen left a pending result, and
        // takePendingBundle consumes that result so it is handled once.
        val activity0 = activity as? MainBaseActivity ?: return

        // Ensure the result came from the GROUPS fragment.
        if (!activity0.hasPendingFragment(FragmentRouter.Screen.GROUPS)) {
            return
        }
        val group_bundle = activity0.takePendingBundle()
        if (group_bundle == null) {
            return
        }

        val cancelled = group_bundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)
        // On cancel, pendingParams is kept and nothing is added.
        if (cancelled) {
            return
        }

        try {
            val group: OwnershipStatus = group_bundle.getSerializable(GroupsFragment.ResultKey.ResultGroup.name) as OwnershipStatus
            pendingParams?.apply {
                val personal = personalization
                // The defaults are copied first so that the chosen group below overrides the
                // default group.
                personal.copyFrom(AppSettings.getInstance().buildDefaultCollectionItem(MediaType2.DISC))
                personalization.group = group
            }

            // Same preference key that showGroupWarning clears when "don't show again" is checked;
            // defaults to showing the warning.
            val showGroupWarning = AppSettings.getInstance().preferences.getBoolean("ShowGroupWarning", true)
            if (showGroupWarning) {
                // Show the warning only for these groups.
                if (group == OwnershipStatus.PREVIOUSLY_OWNED || group == OwnershipStatus.SEEN || group == OwnershipStatus.ORDERED
                    || group == OwnershipStatus.WISHED || group == OwnershipStatus.INTERESTED || group == OwnershipStatus.PREVIOUSLY_RENTED) {
                    showGroupWarning(pendingParams!!, group)
                    return
                }
                startAddingItems(pendingParams!!)
                return
            }
            startAddingItems(pendingParams!!)

        } catch (e: Exception) {
            activity0.showErrorMessage(e.message)
        }
    }

    /**
     * Handles the result returned from the PersonalDataEditorFragment.
     * Applies the final personalization data and triggers the start of the asynchronous add process.
     */
    private fun handlePersonalDataResult() {
        val activity0 = activity as? MainBaseActivity ?: return

        // Ensure the result came from the PERSONAL_DATA_EDITOR fragment.
        if (!activity0.hasPendingFragment(FragmentRouter.Screen.PERSONAL_DATA_EDITOR)) {
            return
        }
        // This local value shadows the resultBundle field; the field is not touched here.
        val resultBundle = activity0.takePendingBundle() ?: return

        // Extract the string containing the modified personal data from the PersonalDataEditorFragment.
        val changedFieldsString = resultBundle.getString("ChangedFieldsString")
        // Without a changed-fields string nothing is added, and pendingParams stays set.
        if (changedFieldsString != null) {
            val final:HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue> = ChangedFieldsCodec.parse(changedFieldsString)
            // Apply user's personalization choices to the parameters and start adding items.
            applyPersonalDataChanges(pendingParams!!, final)
        }
    }

    /**
     * Initializes all view components and settings for the fragment's UI.
     */
    private fun initViews(rootView: View) {
        // Setup main action button (Add/Solve)
        addButton = rootView.findViewById(R.id.add)
        addButton?.setOnClickListener {v ->
            addSelectedItems()
        }
        addButton?.text = if (mode == Mode.SolveAmbiguity)   getString(R.string.add_to_list) else getString(R.string.add)

        // Setup description text
        descriptionView = rootView.findViewById(R.id.batch_scan_result_description)
        updateDescription()

        // Setup select all button (hidden in SolveAmbiguity mode)
        selectAllButton = rootView.findViewById(R.id.select_all)
        selectAllButton?.setOnClickListener { v ->
            toggleSelectAll()
        }
        selectAllButton?.visibility = if (mode ==  Mode.SolveAmbiguity) View.GONE else View.VISIBLE

        // Setup settings button (hidden in SolveAmbiguity mode)
        settingsButton = rootView.findViewById(R.id.prompt_for_personalization_settings_button)
        settingsButton?.setOnClickListener { v ->
            openPersonalizationSettings()
        }
        settingsButton?.visibility = if (mode ==  Mode.SolveAmbiguity) View.GONE else View.VISIBLE
        bottomPanel = rootView.findViewById(R.id.bottom_panel)

        // Setup the RecyclerView and its adapter
        discList = rootView.findViewById(R.id.disc_list)
        discList?.adapter = SearchResultAdapter(WeakReference(this), discs, alreadyAcceptedIds, this, mode, fromMultiscan)
        // The adapter is recreated with every view; restoring here keeps the user's selection
        // across view recreation.
        if (savedSelection != null) {
            (discList!!.adapter as SearchResultAdapter).itemStates.putAll(savedSelection!!)
            savedSelection = null
        }

        // Custom layout manager
        discList?.layoutManager = BatchScanListLayoutManager(context, RecyclerView.VERTICAL)
        discList?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)

        updateDescription()
        updateSelectAllButton()
        updateAddButton()
    }

    /**
     * Reads the required arguments passed during the fragment's launch.
     */
    private fun readArguments() {
        // A missing or wrong-typed mode gives Undefined, which every check here treats like
        // AddDiscs, since only SolveAmbiguity is tested for.
        mode = if (arguments?.getSerializable(ArgumentKey.Mode.name) is Mode) (arguments!!.getSerializable(ArgumentKey.Mode.name) as Mode) else Mode.Undefined
        barcode = arguments?.getString(ArgumentKey.Barcode.name, null)
        fromMultiscan = arguments?.getBoolean(ArgumentKey.FromMultiscan.name, false) ?: false
        discs.clear()
        val _discs = arguments?.getSerializable(ArgumentKey.Discs.name)
        if (_discs is ArrayList<*>) {
            // The element type is not checked; a list holding other types fails later, when an
            // item is used as a Disc.
            discs.addAll(_discs as ArrayList<Disc>)
        }
        alreadyAcceptedIds.clear()
        val _ids = arguments?.getSerializable(ArgumentKey.AlreadyAcceptedDiscItemIds.name)
        if (_ids is ArrayList<*>) {
            alreadyAcceptedIds.addAll(_ids as ArrayList<String>)
        }
    }

    /**
     * Implements the [Validator] interface logic, handling user exit from the fragment.
     * Provides appropriate dialogs to confirm discarding changes depending on the current mode.
     * @return `true` if the exit was handled by showing a confirmation dialog; `false` if the exit should proceed immediately.
     */
    private fun handleExit(): Boolean {
        // Returns false when every item is already in the collection or syncing; an empty list
        // also qualifies, because 0 == 0. For 3 items that are all in the collection, the user
        // leaves without a dialog. Returns true while a dialog holds the exit until the user picks
        // a button.
        val (selectedItems, alreadyExists, _) = countSelection()
        val itemStatesSize = (discList?.adapter as? SearchResultAdapter)?.itemStates?.size ?: 0
        // Exit immediately if all items are already in collection or being added
        if (alreadyExists == itemStatesSize) {
            return false
        }
        // Coming from multiscan, the fragment never asks for confirmation, whatever is selected.
        if (fromMultiscan) {
            return false
        }
        if (mode == Mode.SolveAmbiguity) {
            if (selectedItems > 0) {
                val dlg = Builder(activity)
                dlg.setMessage(String.format(
                        getString(R.string.dialog_message_warning_trying_exit_without_solving_ambiguity),
                        getString(R.string.add_to_list))
                ).setPositiveButton(getString(R.string.add_to_list) + " (" + selectedItems + ")") { dialog, which ->
                    addSelectedItems()
                }.setNegativeButton(R.string.discard_and_exit) { dialog, which ->
                    (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
                }.setNeutralButton(R.string.do_not_exit, null).create().show()
            } else {
                val dlg = Builder(activity)
                dlg.setMessage(
                    String.format(
                        getString(R.string.dialog_message_warning_trying_exit_without_solving_ambiguity),
                        getString(R.string.add_to_list)
                    )
                ).setNegativeButton(R.string.discard_and_exit) { dialog, which ->
                    (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
                }.setNeutralButton(R.string.do_not_exit, null).create().show()
            }

        } else {
            // In AddDiscs mode, "discard and exit" is the neutral button and "do not exit" the
            // negative one; SolveAmbiguity uses the opposite placement.
            if (selectedItems > 0) {
                val dlg = Builder(activity)
                dlg.setMessage(String.format(
                        getString(R.string.dialog_message_warning_trying_exit_without_adding_to_collection),
                        getString(R.string.add))
                ).setPositiveButton(getString(R.string.add) + " (" + selectedItems + ")") { dialog, which ->
                    addSelectedItems()
                }.setNeutralButton(R.string.discard_and_exit) { dialog, which ->
                    (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
                }.setNegativeButton(R.string.do_not_exit, null).create().show()
            } else {
                val dlg = Builder(activity)
                dlg.setMessage(String.format(
                        getString(R.string.dialog_message_warning_trying_exit_without_adding_to_collection),
                        getString(R.string.add))
                ).setNeutralButton(R.string.discard_and_exit) { dialog, which ->
                    (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
                }.setNegativeButton(R.string.do_not_exit, null).create().show()
            }
        }
        return true
    }

    /**
     * Updates the text and state of the main action button based on the number of selected items.
     */
    private fun updateAddButton() {
        if (activity == null) {
            return
        }
		
		// Get selection count and similarity status from the adapter.
        val (selectedItems, _, hasSelectedWhichIsInCollection) = countSelection()
        if (selectedItems == 0) {
            addButton?.text = if (mode ==  Mode.SolveAmbiguity) getString(R.string.add_to_list) else getString(R.string.add)
            // With nothing selected, the button is disabled and dimmed, and its label drops the
            // count.
            addButton?.setEnabled(false)
            addButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_5Color))
        } else {
            addButton?.text = if (mode ==  Mode.SolveAmbiguity)
                getString(R.string.add_to_list) + " (" + selectedItems + ")" else
                getString(R.string.add) + " (" + selectedItems + ")"
            addButton?.setEnabled(true)
            // Set button color to yellow if potential duplicates were selected for addition.
            if (hasSelectedWhichIsInCollection) {
                // Yellow marks that at least one selected item has a similar title already in the
                // collection.
                addButton?.setTextColor(this.resources.getColor(R.color.duplicated_item_yellow))
            } else {
                addButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
            }
        }
    }

    /**
     * Updates the text and color of the 'Select All' button based on whether all or no items are selected.
     */
    private fun updateSelectAllButton() {
        // true while every selectable item is selected
        var selectAllSelected = true
        // true while no selectable item was found
        var selectAllNonSelected = true

        // The loop stops at the first selectable item that is not selected, so
        // selectAllNonSelected is only meaningful when selectAllSelected stays true. With no
        // selectable items at all, both stay true and the button shows "uncheck all" in the dimmed
        // color.
        val adapter = this.discList?.adapter as? SearchResultAdapter
        if (adapter != null) {
            val listIterator = adapter.itemStates.values.iterator()
            while (listIterator.hasNext()) {
                val disc = listIterator.next()
                if (disc.status == SearchResultAdapter.CollectionStatus.IN_COLLECTION ||
                    SyncManager.isItemSyncing(disc.item.idOnServer)) {
                    continue
                }
                if (!disc.selected) {
                    selectAllSelected = false
                    break
                }
                selectAllNonSelected = false
            }
        }
        if (!selectAllSelected) {
            selectAllButton?.text = getString(R.string.select_all)
            selectAllButton?.tag = true
            selectAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        } else {
            selectAllButton?.text = getString(R.string.uncheck_all)
            selectAllButton?.tag = false
            if (selectAllNonSelected) {
                selectAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_5Color))
            } else {
                selectAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
            }
        }
    }

    /**
     * Updates the descriptive text view to show context based on the operating mode and barcode.
     */
    private fun updateDescription() {
        if (descriptionView != null) {
            // Without a barcode outside SolveAmbiguity, the text shows the item count; otherwise
            // it shows the barcode, or an empty string when there is none.
            descriptionView!!.setText((if (mode != Mode.SolveAmbiguity && TextUtils.isEmpty(barcode)) {
                String.format(getString(R.string.add_to_collection_scanned_items_description), (discList?.adapter as? SearchResultAdapter)?.itemStates?.size ?: 0, getString(R.string.add))
            } else {
                String.format(getString(R.string.solve_ambiguous_scanned_items_description), barcode ?: "", if (mode == Mode.SolveAmbiguity) getString(R.string.add_to_list) else getString(R.string.add))
            }))
        }
    }

    /**
     * Schedules a refresh on the UI thread to update the adapter and buttons, ensuring fragment is still attached.
     */
    private fun scheduleRefresh() {
        // Sync callbacks may arrive off the UI thread. The fragment can become unusable before the
        // posted block runs, so the check is repeated inside it.
        if (this.isUnusable()) {
            return
        }

        activity?.runOnUiThread {
            if (this.isUnusable()) {
                return@runOnUiThread
            }
            val adapter = discList?.adapter as? SearchResultAdapter
            adapter?.markAllForReload()
            updateSelectAllButton()
            updateAddButton()
        }
    }

    /**
     * Refreshes the adapter data and updates button states, typically called after an item's status/selection changes.
     */
    private fun refreshAfterItemUpdate() {
        if (discList?.adapter == null) {
            return
        }
        val adapter = discList!!.adapter as SearchResultAdapter
        var hasChecked = false
        for (disc in adapter.itemStates.entries) {
            if (disc.value.selected) {
                hasChecked = true
                break
            }
        }
        updateSelectAllButton()
        updateAddButton()
    }

    /**
     * Opens the settings page for personalization prompts.
     */
    private fun openPersonalizationSettings() {
        val activity = requireActivity() as MainBaseActivity
        activity.showFragmentWithArgs(FragmentRouter.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS, null)
    }

    override fun onItemOpened(item: BaseCollectionItem) {
        val isAddedResult = MovieDatabase.getInstance().isItemKnown(item.idOnServer)
        isAddedResult.hasError()
        // A null value is treated as not known, so the item opens from the server.
        if (isAddedResult.value ?: false) {
            // Item is already in collection (DB) open detail with user's data.
            val detailsArgs = Bundle()
            detailsArgs.putString("InitialItemId", item.idOnServer)
            detailsArgs.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, DataSource.DB)
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, detailsArgs)
        } else {
            // Item is new (Server) open detail for viewing or adding.
            val detailsArgs = Bundle()
            detailsArgs.putString("InitialItemId", item.idOnServer)
            detailsArgs.putSerializable("InitialItemCollectionType", item.itemType)
            detailsArgs.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, DataSource.SERVER)
            detailsArgs.putSerializable("ItemCountry", AppSettings.getInstance().country)
            detailsArgs.putSerializable("ItemLanguage", AppSettings.getInstance().language3)
            (activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, detailsArgs)
        }
    }
	
    override fun onItemSelectionChanged(item: BaseCollectionItem) {
        refreshAfterItemUpdate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        // Arguments are read in onCreate, not onCreateView, so discs and alreadyAcceptedIds
        // survive view recreation; the adapter gets these same lists.
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.batch_scan_results_list, container, false)
        initViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        val adapter = discList?.adapter as? SearchResultAdapter
        // The adapter is cancelled only when the fragment is destroyed, not when its view is.
        adapter?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Save selection state before the fragment is paused
        val adapter = discList?.adapter as? SearchResultAdapter
        // Holds the old adapter's map itself. initViews copies it into the new adapter once, then
        // clears it.
        savedSelection = adapter?.itemStates
        // Paired with addListener in onResume; sync callbacks reach this fragment only while it is
        // resumed.
        SyncManager.removeListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) {
            return
        }
        // Clearing first keeps repeated calls from stacking menu items.
        menu.clear()
        menuItem = menu.add(0, R.id.menu_item, 0, "")
        val selectionActionView = createSelectionActionView()
        if (selectionActionView != null) {
            menuItem?.setActionView(selectionActionView)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menuItem?.expandActionView()
        }
    }

    override fun onResume() {
        super.onResume()
		SyncManager.addListener(this)
		
        // Update toolbar title based on the mode.
        val main = (activity as? MainBaseActivity)
        if (main != null && main.isToolbarHidden) {
            main.showToolbar()
        }
        val bar = main?.supportActionBar
        bar?.setTitle(if (mode == Mode.SolveAmbiguity) getString(R.string.scan_results) else getString(R.string.add_to_collection))
        // Check for and handle results returned from previous sub-fragments (Personalization editor or Group selection)
        handlePersonalDataResult()
        handleGroupResult()
		// Sync events are not received while paused, since the listener is removed in onPause, so
		// the list is refreshed on return.
		scheduleRefresh()
    }

    /**
     * SyncListener method called when the processing queue finishes.
     */
    override fun onQueueEmpty() {
		if (this.isUnusable()) {
			return
		}

        activity?.runOnUiThread {
			if (this.isUnusable()) {
				return@runOnUiThread
			}
			
            updateSelectAllButton()
            updateAddButton()
            updateDescription()
        }
    }
	
    override fun onOperationFinished(failure: SyncManager.SyncFailure, params: SyncManager.SyncItemRequest) {
        scheduleRefresh()
    }

    override fun getScreen() = FragmentRouter.Screen.BATCH_SCAN_RESULTS

    /**
     * Implements the [Validator] interface; see [handleExit].
     */
    override fun validate(): Boolean {
        return handleExit()
    }

    override fun getTitleResId(): Int {
        // The visible title is set on the action bar in onResume, according to the mode.
        return R.string.empty_string
    }

    override fun getExtraArgs(): Bundle? {
        // Null until adding starts or discs are chosen, so leaving any other way returns no
        // result.
        return resultBundle
    }

    override fun onPreparing(req: SyncManager.SyncItemRequest) {
        scheduleRefresh()
    }
	
	override fun onMessage2(extra: String?, percent: Int, state: Int) {
		scheduleRefresh()
	}
}

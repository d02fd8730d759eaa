/*
 * Lists box-set discs passed in through the arguments, lets the user tick rows, and sends the
 * ticked discs to the database queue before starting a sync. An Add click collects the ticked rows
 * that are not syncing and may show a duplicate-title dialog. It then takes one of three
 * personalization paths, chosen by a stored preference. Two of those paths open another screen.
 * Their result comes back through the activity's pending bundle and is read in onResume, with
 * pendingParams holding the waiting parameters across that trip and across recreation. Sync
 * callbacks are received only between onResume and onPause, and they refresh the rows and buttons.
 */
package app.boxsets

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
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
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.boxsets.BoxSetsImportListLayoutManager
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.HashMap

class BoxSetsImportFragment : BaseFragment(), BoxSetsImportListAdapter.ItemActionListener, SyncManager.SyncListener {

    /**
     * Each constant's name is the bundle key that readArguments looks up.
     */
    enum class ArgumentKey {
        BoxSetItems,
        MissingIxraBexChildren
    }

    /**
     * Serializable so it can be stored in the saved state under "PendingParams". startAddingItems
     * fills items, and one of the personalization paths fills personalData before addSelectedItems
     * runs. personalizationType and itemSource stay UNDEFINED and are passed as they are to
     * addItemsToQueue.
     */
    class AddingItemsParams : Serializable {
        val items = ArrayList<BaseCollectionItem>()
        val personalData = PersonalData()
        val personalizationType = Country.UNDEFINED
        val itemSource = Language.UNDEFINED
    }

    private var itemList: RecyclerView? = null
    private var checkAllButton: Button? = null
    private var addButton: Button? = null
    private var personalizationButton: ImageView? = null
    private var emptyPlaceholder: TextView? = null
    /**
     * Map from the arguments, shared with the adapter. Its size also feeds the empty-list message.
     */
    private var boxSetItems = HashMap<String, Disc>()
    private var missingBoxSetsChildren = HashMap<String, ArrayList<String>>()
    /**
     * Snapshot of the adapter rows taken in onPause. bindViews restores it into the next adapter
     * and then clears it, so ticks survive a rebuilt view.
     */
    private var pendingItems: ArrayList<BoxSetsImportListAdapter.ListItemData>? = null
    /**
     * Parameters of an add that is waiting for the groups screen or the personal data editor to
     * return. It is kept in the saved state so a recreated fragment can still finish the add.
     */
    private var pendingParams: BoxSetsImportFragment.AddingItemsParams? = null

    override fun getTitleResId(): Int = R.string.settings_boxsets_import

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.BOX_SETS_IMPORT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Null on first creation or when nothing was pending. It is restored before the arguments
        // are read.
        pendingParams = savedInstanceState?.getSerializable("PendingParams") as? BoxSetsImportFragment.AddingItemsParams

        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.box_sets_import, container, false)

        bindViews(view)

        return view
    }

    override fun onPause() {
        super.onPause()

        // Rows are kept here because onCreateView builds a fresh adapter each time.
        val adapter = itemList?.adapter as? BoxSetsImportListAdapter
        pendingItems = adapter?.items
        // Pairs with addListener in onResume, so sync callbacks only arrive while the fragment is
        // resumed.
        SyncManager.instance.removeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Not at onDestroyView: a rebuilt view takes over this adapter's rows and thumbnails.
        (itemList?.adapter as? BoxSetsImportListAdapter)?.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written even when null, which restores as null in onCreate.
        outState.putSerializable("PendingParams", pendingParams)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        activity ?: return

        // Clears any inherited items, so this screen shows an empty options menu.
        menu.clear()
    }

    override fun onResume() {
        super.onResume()

        // Listening starts before the results are handled, so sync callbacks triggered by the
        // resulting add are received.
        SyncManager.instance.addListener(this)
        // Each handler first checks which screen is pending in the activity, so at most the
        // matching one consumes the bundle.
        handlePersonalDataResult()
        handleGroupSelection()
    }

    private fun showExistingTitlesDialog(params: BoxSetsImportFragment.AddingItemsParams, itemsWithExistedImdbTitles: HashMap<String, Int>) {
        // Short dialog only for exactly one ticked item whose one title appeared once. For
        // example, a single disc whose IMDb id is known gives the map {title: 1} and uses this
        // path.
        if (params.items.size == 1 && itemsWithExistedImdbTitles.size == 1) {
            val count = itemsWithExistedImdbTitles.entries.firstOrNull()?.value
            if (count != null && count == 1) {
                val dialog = AlertDialog.Builder(context)
                        .setTitle(getString(R.string.adding_titles))
                        .setMessage(getString(R.string.imdb_AlreadyExists))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes)) { _, _ -> onDuplicateConfirmed(params) }
                        .setNegativeButton(getString(R.string.no), null)
                        .create()
                dialog.show()
                return
            }
        }

        // Every other duplicate case builds a scrollable list: a header with the number of
        // distinct titles, then one numbered line per title.
        val scrollView = ScrollView(context)
        scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val innerLayout = LinearLayout(context)
        innerLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        innerLayout.orientation = LinearLayout.VERTICAL
        innerLayout.setPadding(resources.getDimension(R.dimen.content_horizontal_huge_margin).toInt(),
                resources.getDimension(R.dimen.content_vertical_small_margin).toInt(),
                resources.getDimension(R.dimen.content_horizontal_huge_margin).toInt(),
                resources.getDimension(R.dimen.content_vertical_small_margin).toInt())

        val tv = TextView(context)
        val text = getString(R.string.X_movies_are_already_in_collection_as_other_title) + ":"
        // The count is map entries, meaning distinct sort titles, not ticked items.
        tv.text = String.format(text, itemsWithExistedImdbTitles.size.toString())
        tv.setTextColor(resources.getColor(R.color.dialog_header_black))
        innerLayout.addView(tv)

        var index = 1
        // HashMap order, so the numbering follows no sort.
        for (entry in itemsWithExistedImdbTitles.entries) {
            val textView = TextView(context)
            // The value in brackets is how many ticked items share that sort title, e.g. "1. Alien
            // (2)".
            textView.text = "$index. ${entry.key} (${entry.value})"
            textView.setPadding(0, resources.getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0)
            textView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            innerLayout.addView(textView)
            index++
        }

        val labelTv = TextView(context)
        labelTv.text = getString(R.string.add_anyway)
        labelTv.setPadding(0, resources.getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0)
        labelTv.setTextColor(resources.getColor(R.color.dialog_header_black))
        innerLayout.addView(labelTv)

        scrollView.addView(innerLayout)

        // Not cancelable, so the user must choose. Yes continues to personalization, and No closes
        // without adding anything.
        val dialog = AlertDialog.Builder(context)
                .setTitle(getString(R.string.adding_titles))
                .setView(scrollView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes)) { _, _ -> onAddAnywayConfirmed(params) }
                .setNegativeButton(getString(R.string.no), null)
                .create()
        dialog.show()
    }

    private fun startAddingItems() {
        val adapter = itemList?.adapter as? BoxSetsImportListAdapter
        if (adapter == null) return

        val params = BoxSetsImportFragment.AddingItemsParams()
        val itemsWithExistedImdbTitles = HashMap<String, Int>()

        // Every selected item that is not syncing is added to params. The duplicate map only
        // decides whether a dialog is shown first.
        for (item in adapter.items) {
            // Syncing rows are skipped even when ticked, which matches the count shown on the Add
            // button.
            if (!item.selected || SyncManager.instance.isItemSyncing(item.item.idOnServer)) continue

            val disc = item.item
            val db = MovieDatabase.instance
            // A DISC counts as existing only when its IMDb id is known and no series disc has that
            // id. Any other item type counts as soon as the id is known.
            val imdbExist = db.isImdbIdKnown(disc.imdbId) && (disc.itemType != MediaType2.DISC || !db.hasSeriesDiscForImdb(disc.imdbId))
            if (imdbExist) {
                // Items with an empty or null sort title never reach the map. They are still added
                // but cannot trigger the dialog.
                val key = disc.sortTitle ?: ""
                if (!TextUtils.isEmpty(key)) {
                    if (!itemsWithExistedImdbTitles.containsKey(key)) {
                        // Three ticked items with sort title "X" go 1, 2, 3, giving {X: 3}.
                        itemsWithExistedImdbTitles[key] = 1
                    } else {
                        itemsWithExistedImdbTitles[key] = (itemsWithExistedImdbTitles[key] ?: 1) + 1
                    }
                }
            }

            // Added whether or not it is a duplicate. The map only decides which dialog comes
            // first.
            params.items.add(disc)
        }

        if (itemsWithExistedImdbTitles.size > 0) {
            showExistingTitlesDialog(params, itemsWithExistedImdbTitles)
        } else {
            promptForPersonalization(params)
        }
    }

    private fun showGroupWarningDialog(params: BoxSetsImportFragment.AddingItemsParams, group: OwnershipStatus) {
        // Throws if the fragment is detached.
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
        val dontShowAgainCheckbox = view.findViewById<CheckBox>(R.id.dont_show_again_checkbox)

        // OK is the only button and back is blocked, so once shown this dialog always ends in
        // addSelectedItems.
        val dialog = AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.details_group)
                .setMessage(getString(R.string.add_to_group_warning, GroupConfigManager.getConfiguredName(context, group)))
                .setPositiveButton(R.string.ok) { _, _ -> onGroupWarningConfirmed(dontShowAgainCheckbox, params) }
                .setCancelable(false)
                .show()
    }

    private fun onGroupWarningConfirmed(dontShowAgainCheckbox: CheckBox, params: BoxSetsImportFragment.AddingItemsParams) {
        if (dontShowAgainCheckbox.isChecked) {
            // Once false, handleGroupSelection skips this dialog for every group.
            AppSettings.instance.preferences.edit().putBoolean("ShowGroupWarning", false).apply()
        }

        addSelectedItems(params)
    }

    private fun onAddAnywayConfirmed(params: BoxSetsImportFragment.AddingItemsParams) = promptForPersonalization(params)
    private fun onDuplicateConfirmed(params: BoxSetsImportFragment.AddingItemsParams) = promptForPersonalization(params)

    private fun openPersonalDataEditor(params: BoxSetsImportFragment.AddingItemsParams) {
        // Kept so that handlePersonalDataResult can continue with these items when the editor
        // returns.
        pendingParams = params

        val args = Bundle()
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
        // The editor is told it edits disc items only.
        args.putSerializable("CollectionItemTypes", arrayListOf(MediaType2.DISC))
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PERSONAL_DATA_EDITOR, args)
    }

    private fun applyChangesAndAdd(params: BoxSetsImportFragment.AddingItemsParams, changedFields: HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>) {
        // The decoded data is copied into pendingParams. The only caller passes pendingParams
        // itself, so it lands in the params being added.
        val personalData = ChangedFieldsCodec.instance.toPersonalData(changedFields)
        pendingParams?.personalData?.copyFrom(personalData)
        addSelectedItems(params)
    }

    private fun promptForPersonalization(params: BoxSetsImportFragment.AddingItemsParams) {
        // The preference is read as an int and defaults to GROUP_ONLY. If fromValue returns null,
        // the null branch does nothing and the add is dropped silently.
        val personalizationType = PersonalizationSettingsFragment.PersonalizationType.fromValue(AppSettings.instance.preferences.getInt("PromptForPersonalizationType", PersonalizationSettingsFragment.PersonalizationType.GROUP_ONLY.value))
        when (personalizationType) {
            PersonalizationSettingsFragment.PersonalizationType.DISABLED -> {
                val personalData = params.personalData
                // No further screen: discs get the default personal data and are queued at once.
                personalData.copyFrom(AppSettings.instance.buildDefaultCollectionItem(MediaType2.DISC))
                addSelectedItems(params)
            }

            PersonalizationSettingsFragment.PersonalizationType.GROUP_ONLY -> {
                // Stored before navigating because the group choice comes back later in
                // handleGroupSelection.
                pendingParams = params

                val args = Bundle()
                // Opens the groups screen with no group preselected.
                args.putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, OwnershipStatus.UNDEFINED)
                (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.GROUPS, args)
            }

            PersonalizationSettingsFragment.PersonalizationType.ENABLED -> openPersonalDataEditor(params)

            null -> {}
        }
    }

    private fun addSelectedItems(params: BoxSetsImportFragment.AddingItemsParams) {
        // Items are queued first, then the sync is started.
        MovieDatabase.instance.addItemsToQueue(params.items, params.personalData, params.personalizationType, params.itemSource)
        // An item id is sent only for a single-item add. With two or more items the request
        // carries null.
        val requestItemId = if (params.items.size == 1) (params.items[0] as BaseCollectionItem).idOnServer else null
        SyncManager.instance.startAddingItems(SyncManager.SyncItemRequest(requestItemId))

        val activity = (activity as? MainBaseActivity) ?: return
        // The toast shows the number of queued items, for example "2" for two discs.
        activity.showToast(String.format(getString(R.string.X_items_started_to_be_added), params.items.size))
    }

    private fun toggleCheckAll() {
        // The tag is set by updateCheckAllButton, which bindViews runs before any click. true
        // means "check all" and false means "uncheck all".
        val checkAll = checkAllButton?.tag as Boolean
        val adapter = itemList?.adapter as? BoxSetsImportListAdapter
        adapter?.items?.forEach {
            // Syncing rows keep their current tick.
            if (SyncManager.instance.isItemSyncing(it.item.idOnServer)) {
                return@forEach
            }

            it.selected = checkAll
        }

        updateCheckAllButton()
        updateAddButton()
        // Rows are redrawn after the buttons are recomputed, so the checkboxes show the new ticks.
        adapter?.notifyDataSetChanged()
    }

    private fun handleGroupSelection() {
        val activity = (activity as? MainBaseActivity) ?: return
        // Leaves the bundle alone unless the groups screen is the pending one.
        if (!activity.hasPendingFragment(FragmentRouter.Screen.GROUPS)) return

        val result: Bundle? = activity.takePendingBundle() ?: return
        if (result != null) {
            // On cancel, the add is simply dropped and pendingParams is left as it was.
            if (result.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)) return

            try {
                val selectedGroup = result.getSerializable(GroupsFragment.ResultKey.ResultGroup.name) as OwnershipStatus
                // Throws if no params are pending. The catch below turns that into an error
                // message.
                val params = pendingParams!!
                // Defaults are applied first, so the chosen group overrides only the group field.
                params.personalData.copyFrom(AppSettings.instance.buildDefaultCollectionItem(MediaType2.DISC))
                params.personalData.group = selectedGroup

                // The warning defaults to on and is limited to the listed groups. Every other
                // group adds at once.
                if (AppSettings.instance.preferences.getBoolean("ShowGroupWarning", true)) {
                    when (selectedGroup) {
                        OwnershipStatus.PREVIOUSLY_OWNED, OwnershipStatus.SEEN, OwnershipStatus.ORDERED, OwnershipStatus.WISHED, OwnershipStatus.INTERESTED, OwnershipStatus.PREVIOUSLY_RENTED -> {
                            showGroupWarningDialog(params, selectedGroup)
                        }
                        else -> addSelectedItems(params)
                    }
                } else {
                    addSelectedItems(params)
                }
            } catch (e: Exception) {
                // Any failure here, including a wrong cast or missing params, is shown instead of
                // adding.
                activity.showErrorMessage(e.message)
            }

        }
    }

    private fun handlePersonalDataResult() {
        val activity = (activity as? MainBaseActivity) ?: return
        if (!activity.hasPendingFragment(FragmentRouter.Screen.PERSONAL_DATA_EDITOR)) return

        // The bundle is consumed even if it lacks the changed fields. In that case nothing is
        // added.
        val result = activity.takePendingBundle()
        if (result != null) {
            val changedFieldsString = result.getString("ChangedFieldsString")
            if (changedFieldsString != null) {
                val changedFields = ChangedFieldsCodec.parse(changedFieldsString)
                // Throws if pendingParams was lost, since there is no catch here.
                applyChangesAndAdd(pendingParams!!, changedFields)
            }
        }
    }

    private fun bindViews(view: View) {
        addButton = view.findViewById(R.id.add)
        addButton?.setOnClickListener { onAddClick(it) }
        checkAllButton = view.findViewById(R.id.check_all)
        checkAllButton?.setOnClickListener(fun(v: View) {
            onCheckAllClick(v)
        })

        personalizationButton = view.findViewById(R.id.prompt_for_personalization_settings_button)
        personalizationButton?.setOnClickListener(fun(v: View) {
            onSettingsClick(v)
        })
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        itemList = view.findViewById(R.id.item_list)
        // The adapter gets a weak reference to this fragment, and both maps are shared, not
        // copied.
        itemList?.adapter = BoxSetsImportListAdapter(WeakReference<BoxSetsImportFragment>(this), this, boxSetItems, missingBoxSetsChildren)

        // Restores the rows from the previous view, so ticks and states carry over.
        if (pendingItems != null) {
            val adapter = itemList?.adapter as BoxSetsImportListAdapter
            adapter.items.clear()
            adapter.items.addAll(pendingItems!!)
            pendingItems = null
        }

        itemList?.layoutManager = BoxSetsImportListLayoutManager(context, LinearLayoutManager.VERTICAL)
        itemList?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)

        // Runs after the restore, so the placeholder and buttons reflect the restored rows.
        updateEmptyView()
        updateCheckAllButton()
        updateAddButton()
    }

    private fun readArguments() {
        // Missing or wrongly typed arguments become empty maps.
        boxSetItems = arguments?.getSerializable(ArgumentKey.BoxSetItems.name) as? HashMap<String, Disc> ?: HashMap()
        missingBoxSetsChildren = arguments?.getSerializable(ArgumentKey.MissingIxraBexChildren.name) as? HashMap<String, ArrayList<String>> ?: HashMap()
    }

    private fun updateAddButton() {
        activity ?: return

        // Only ticked rows that are not syncing are counted. For example, three ticked rows with
        // one syncing give "Add (2)".
        var count = 0
        var hasDuplicates = false
        val adapter = itemList?.adapter as? BoxSetsImportListAdapter
        adapter?.items?.forEach {
            if (!SyncManager.instance.isItemSyncing(it.item.idOnServer)) {
                if (it.selected) {
                    count++

                    if (it.status == BoxSetsImportListAdapter.CollectionStatus.SIMILAR_IN_COLLECTION) {
                        hasDuplicates = true
                    }
                }
            }
        }

        // With nothing countable, the button is disabled and greyed out.
        if (count == 0) {
            addButton?.text = getString(R.string.add)
            addButton?.isEnabled = false
            addButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_5Color))
        } else {
            addButton?.text = getString(R.string.add) + " (" + count + ")"
            addButton?.isEnabled = true
            if (hasDuplicates) {
                addButton?.setTextColor(resources.getColor(R.color.duplicated_item_yellow))
            } else {
                addButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
            }
        }
    }

    private fun updateCheckAllButton() {
        // "Check all" is offered as soon as one item that is not syncing is unchecked;
        // the button is greyed out when there is no such item at all
        var selectAll = false
        // Only a ticked, non-syncing row sets this to false. It stays true when every row is
        // syncing or the list is empty.
        var activeAll = true
        val adapter = itemList?.adapter as? BoxSetsImportListAdapter
        val items = adapter?.items
        if (items != null) {
            for (item in items) {
                if (SyncManager.instance.isItemSyncing(item.item.idOnServer)) continue

                if (!item.selected) {
                    selectAll = true
                    break
                }
                activeAll = false
            }
        }

        // Example: rows [syncing, ticked, unticked] show "Check all" with tag true. All ticked
        // shows "Uncheck all" in normal color. All syncing shows "Uncheck all" greyed out.
        if (selectAll) {
            checkAllButton?.setText(R.string.check_all)
            checkAllButton?.tag = true
            checkAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        } else {
            checkAllButton?.setText(R.string.uncheck_all)
            checkAllButton?.tag = false
            if (activeAll) {
                checkAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_5Color))
            } else {
                checkAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
            }
        }
    }

    private fun updateEmptyView() {
        val adapter = itemList?.adapter as? BoxSetsImportListAdapter
        // A null adapter gives null, not 0, so the list stays visible.
        if (adapter?.items?.size == 0) {
            emptyPlaceholder?.visibility = View.VISIBLE
            // Formatted with the box set count and 0. Without a context it falls back to the bare
            // numbers.
            emptyPlaceholder?.text = context?.getString(R.string.box_sets_import_empty_message)?.format(boxSetItems.size, 0) ?: "%d %d".format(boxSetItems.size, 0)
            itemList?.visibility = View.GONE
        } else {
            emptyPlaceholder?.visibility = View.GONE
            itemList?.visibility = View.VISIBLE
        }
    }

    private fun refreshLater() {
        // Checked both here and in refreshList, because the fragment may become unusable before
        // the posted block runs.
        if (isUnusable) return

        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
        // callbacks from other threads are safe for views.
        activity?.runOnUiThread { refreshList() }
    }

    private fun refreshList() {
        if (isUnusable) return

        val adapter = itemList?.adapter as? BoxSetsImportListAdapter
        // The adapter refilters its rows first, so the buttons are counted from the updated list.
        adapter?.filterItems()
        updateCheckAllButton()
        updateAddButton()
    }

    private fun refreshItemStates() {
        val adapter = itemList?.adapter as? BoxSetsImportListAdapter ?: return

        for (item in adapter.items) {
            item.selected
        }

        // Recomputes both buttons from the current ticks without refiltering the rows.
        updateCheckAllButton()
        updateAddButton()
    }

    override fun onItemOpened(itemId: String) {
        val exists = MovieDatabase.instance.isItemKnown(itemId)
        exists.hasError()

        // Known items open from the local database. Others open from the server.
        if (exists.value == true) {
            val args = Bundle()
            args.putString("InitialItemId", itemId)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, DataSource.DB)
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, args)
        } else {
            val args = Bundle()
            args.putString("InitialItemId", itemId)
            args.putSerializable("InitialItemCollectionType", MediaType2.DISC)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, DataSource.SERVER)
            // Server lookups use the app's current country and language.
            args.putSerializable("ItemCountry", AppSettings.instance.country)
            args.putSerializable("ItemLanguage", AppSettings.instance.language3)
            // Server-only items are shown read-only.
            args.putBoolean(ItemDetailsFragment.ArgumentKey.ForbidCollectionModifications.name, true)
            (activity as MainBaseActivity).showFragmentWithArgs(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, args)
        }
    }

    //region View Listeners
    private fun onAddClick(view: View) = onAddButtonClicked()

    private fun onCheckAllClick(view: View) = toggleCheckAll()

    private fun onSettingsClick(view: View) {
        openPersonalizationSettings()
    }

    private fun onAddButtonClicked() = startAddingItems()

    private fun openPersonalizationSettings() {
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS, null)
    }
    //endregion

    //region SyncListener
    override fun onPreparing(params: SyncManager.SyncItemRequest) = refreshLater()

    /**
     * A selection change only recomputes the buttons and is not moved to the UI thread.
     */
    override fun onSelectionChanged(itemId: String) = refreshItemStates()

    override fun onMessage2(message: String?, progress: Int, progressMax: Int) = refreshLater()

    override fun onOperationFinished(result: SyncManager.SyncFailure, params: SyncManager.SyncItemRequest) = refreshLater()
    //endregion SyncListener
}

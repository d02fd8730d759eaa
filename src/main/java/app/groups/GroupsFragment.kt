/*
 * Shows the ownership groups in a RecyclerView and lets the user either pick one group, which goes
 * back to the caller in a result bundle, or switch to a configuring mode to edit group settings.
 * The current mode drives both the adapter, which setMode rebuilds from scratch each time, and the
 * options menu, which updateMenu rebuilds from the same mode. Arguments are read in onCreate and
 * the list is built in onCreateView. The menu reference is captured in onPrepareOptionsMenu, so
 * the methods that touch the menu expect that call to have happened first. Edits made while
 * configuring are uploaded by saveChanges, and only an upload whose result is null or empty
 * switches back to selection.
 */
package app.groups

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.personalization.groups.GroupsLayoutManager
import app.core.AppSettings
import app.model.OwnershipStatus
import app.upload.GroupUploadTask
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ThemeUtils
import app.util.Validator
import java.lang.ref.WeakReference
import java.util.Calendar

class GroupsFragment
    : BaseFragment()
    , Validator
    , GroupListAdapter.GroupChangeListener {

    //========== Result keys ==========

    enum class ResultKey {
        /**
         * Set to true by getExtraArgs when the screen closes before a group has been chosen.
         */
        Cancelled,
        /**
         * Holds the OwnershipStatus picked in returnSelectedGroup.
         */
        ResultGroup
    }

    //========== Argument keys ==========

    enum class ArgumentKey {
        /**
         * Read once in readArguments; a missing key falls back to OwnershipStatus.UNDEFINED.
         */
        SelectedGroup,
        /**
         * This flag and the other boolean flags default to false when absent, and each is passed
         * unchanged into every adapter that setMode creates.
         */
        ShowAllGroupsItem,
        ShowOwnedRentalDigitalGroupItem,
        ShowItemsInGroupCounters
    }

    //========== Private members ==========

    private var recyclerView: RecyclerView? = null

    private var showAllGroupsItem = false
    private var showOwnedRentalDigitalGroupItem = false
    private var showItemsInGroupCounters = false

    // Stays null until a group is picked or getExtraArgs runs, and whichever happens first decides
    // what the caller receives.
    private var resultBundle: Bundle? = null

    // Captured in onPrepareOptionsMenu; updateMenu and onGroupChanged dereference it with !!, so
    // they must not run before that.
    private var menu: Menu? = null

    private var selectedGroup: OwnershipStatus = OwnershipStatus.UNDEFINED
    // Starts in SelectGroup and is changed only through setMode, which ignores the change when no
    // list view exists yet.
    private var mode: GroupListAdapter.Mode = GroupListAdapter.Mode.SelectGroup

    //========== Private methods ==========

    private fun returnSelectedGroup(view: View?) {
        // A view whose tag is not an OwnershipStatus yields null, so the click produces no result
        // and no navigation.
        val group = view?.tag as? OwnershipStatus

        if (group != null) {
            resultBundle = Bundle()
            resultBundle!!.putSerializable(ResultKey.ResultGroup.name, group)

            (activity as? MainBaseActivity)?.let {
                // Because the bundle is filled before popping, a later getExtraArgs call returns
                // the chosen group instead of creating a cancelled result.
                it.popBackIfNotCollection(this)
            }
        }
    }

    private fun readArguments() {
        showAllGroupsItem = arguments?.getBoolean(ArgumentKey.ShowAllGroupsItem.name) ?: false
        showOwnedRentalDigitalGroupItem = arguments?.getBoolean(ArgumentKey.ShowOwnedRentalDigitalGroupItem.name) ?: false

        selectedGroup = (arguments?.getSerializable(ArgumentKey.SelectedGroup.name) as? OwnershipStatus)
            ?: OwnershipStatus.UNDEFINED

        showItemsInGroupCounters = arguments?.getBoolean(ArgumentKey.ShowItemsInGroupCounters.name) ?: false
    }

    private fun toggleConfiguring() {
        // The adapter and the menu are always switched together, so they stay in step with each
        // other.
        if (mode == GroupListAdapter.Mode.SelectGroup) {
            setMode(GroupListAdapter.Mode.Configuring)
            updateMenu(GroupListAdapter.Mode.Configuring)
        }
        else if (mode == GroupListAdapter.Mode.Configuring) {
            setMode(GroupListAdapter.Mode.SelectGroup)
            updateMenu(GroupListAdapter.Mode.SelectGroup)
        }
    }

    private fun setMode(newMode: GroupListAdapter.Mode) {
        // Before onCreateView there is no list, so the call also leaves mode unchanged.
        if (recyclerView == null)
            return

        // Leaving configuration: the stored group may no longer be selectable
        if (mode == GroupListAdapter.Mode.Configuring && newMode == GroupListAdapter.Mode.SelectGroup)
            clearInvalidSelection()

        mode = newMode

        // A fresh adapter is built on every switch, so any unsaved per-group edits held by the
        // previous adapter's groupStates are dropped.
        recyclerView!!.adapter = GroupListAdapter(
            mode,
            selectedGroup,
            showAllGroupsItem,
            showOwnedRentalDigitalGroupItem,
            showItemsInGroupCounters,
            { returnSelectedGroup(it) },
            this
        )

        recyclerView!!.layoutManager = GroupsLayoutManager(context, 1)
        recyclerView!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        // Clearing first keeps repeated setMode calls from stacking several scroll listeners on
        // the same list.
        recyclerView!!.clearOnScrollListeners()
        recyclerView!!.addOnScrollListener(ScrollListener())
    }

    private fun updateMenu(newMode: GroupListAdapter.Mode) {
        if (newMode == GroupListAdapter.Mode.SelectGroup) {
            // The menu is cleared before it is rebuilt, so switching modes repeatedly does not
            // duplicate items; in Configuring it stays empty until onGroupChanged adds Done.
            menu!!.clear()
            menu!!.add(0, R.id.action_bar_btn_settings, 0, getString(R.string.settings))
                ?.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_settings_drawable))
                ?.setOnMenuItemClickListener {
                    onSettingsMenuItemClick(it)
                }?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        else if (newMode == GroupListAdapter.Mode.Configuring) {
            menu!!.clear()
        }
    }

    private fun clearInvalidSelection() {
        // Reads the stored group by its sort order, defaulting to the default rental type's sort
        // order when the preference is absent.
        val groupCode = AppSettings.getInstance().preferences.getInt("Group2", AppSettings.defaultRentalType.sortOrder)
        val group = OwnershipStatus.fromSortOrder(groupCode)

        if (GroupConfigManager.groupConfigs.containsKey(group)) {
            val config = GroupConfigManager.groupConfigs[group]!!

            if (config.enabled) {
                AppSettings.getInstance().preferences.edit().putInt("Group2", OwnershipStatus.DUMMY_ALL.sortOrder).commit()

                selectedGroup = OwnershipStatus.DUMMY_ALL
                // This refreshes the adapter that is still attached; setMode replaces it right
                // afterwards with one built from the updated selectedGroup.
                recyclerView?.adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun saveChanges() {
        val adapter = recyclerView?.adapter as? GroupListAdapter

        if (adapter != null) {
            // One timestamp is shared by every changed group in this save.
            val currentTimeMillis = Calendar.getInstance().getTimeInMillis()

            var hasModifications = false

            for (entry in adapter.groupStates.entries) {
                val oldConfig = GroupConfigManager.groupConfigs[entry.key]!!
                val newConfig = entry.value

                // Only configs that differ from the stored ones get the new timestamp; unchanged
                // entries keep their existing timestamp.
                if (!oldConfig.isSameAs(newConfig)) {
                    entry.value.timestamp = currentTimeMillis
                    hasModifications = true
                }
            }

            // With no modifications nothing is uploaded and the screen stays in Configuring;
            // otherwise the whole groupStates map, changed and unchanged entries alike, goes to
            // the upload task.
            if (hasModifications) {
                GroupUploadTask(WeakReference(this), adapter.groupStates, object: GroupUploadTask.UploadCallback {
                    override fun onResult(result: String?) {
                        // A null or empty result leads back to SelectGroup, while any other result
                        // leaves the screen in Configuring with its edits.
                        if (TextUtils.isEmpty(result)) {
                            setMode(GroupListAdapter.Mode.SelectGroup)
                            updateMenu(GroupListAdapter.Mode.SelectGroup)
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    //========== Callback methods ==========

    override fun onGroupChanged(group: OwnershipStatus) {
        // The findItem check makes Done appear once, on the first change, however many changes
        // follow.
        if (mode == GroupListAdapter.Mode.Configuring && menu!!.findItem(R.id.action_bar_btn_done) == null)
            menu!!.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                ?.setOnMenuItemClickListener {
                    onDoneMenuItemClick(it)
                }?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun getExtraArgs(): Bundle? {
        // When this runs with no group chosen it records a cancellation, and the same bundle is
        // returned on later calls.
        if (resultBundle == null) {
            resultBundle = Bundle()
            resultBundle!!.putBoolean(ResultKey.Cancelled.name, true)
        }

        return resultBundle
    }

    override fun validate(): Boolean {
        // Returns true only when it switched out of Configuring, which discards unsaved edits
        // along with the old adapter; in SelectGroup it returns false and does nothing.
        if (mode == GroupListAdapter.Mode.Configuring) {
            setMode(GroupListAdapter.Mode.SelectGroup)
            updateMenu(GroupListAdapter.Mode.SelectGroup)
            (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
            return true
        }

        return false
    }

    //========== Base methods ==========

    override fun getTitleResId(): Int {
        return R.string.groups
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.GROUPS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Arguments are read here, before onCreateView builds the first adapter from them.
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.groups_fragment, container, false)

        bindViews(view)
        // Builds the list in the current mode, so a recreated view keeps the mode the fragment
        // already had.
        setMode(mode)

        return view
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
    }

    //========== Menu ==========

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (activity == null)
            return

        this.menu = menu
        // Every menu preparation rebuilds the items from mode, which also removes any Done item
        // added earlier.
        updateMenu(mode)
    }

    private fun onDoneMenuItemClick(item: MenuItem): Boolean {
        saveChanges()
        return true
    }

    //========== Views ==========

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.list)
    }

    //========== Events ==========

    private fun onSettingsMenuItemClick(item: MenuItem): Boolean {
        toggleConfiguring()
        return true
    }

    //========== Helper classes ==========

    private class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(dataView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(dataView, dx, dy)

            (dataView.adapter as? GroupListAdapter)?.let {
                // Called on each scroll event, so edit tags are reset whenever the list moves.
                it.resetEditTags()
            }
        }
    }

}

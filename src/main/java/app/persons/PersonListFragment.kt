/*
 * Shows the list of people from the collection, sorted and filtered by choices kept in the app
 * preferences, and lets the user search it by name. Loading runs in a PersonListLoadTask that
 * holds only a weak reference to the fragment and hands results back through showPersons. Sort
 * tabs, the two filter dialogs and the debounced search box each write their choice and then call
 * loadPersons. loadPersons lets one task run at a time and remembers one further request until
 * setLoadTask(null) clears the running task. The options menu is rebuilt on every
 * onPrepareOptionsMenu call, which also reopens the search box if it was open at the last pause.
 */
package app.persons

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.collections.CollectionUtils
import app.core.AppSettings as AppContainer
import app.model.SearchFilter
import app.model.SearchFilter.MediaKind
import app.model.SearchFilter.PersonRole
import app.persons.PersonAdapter.SectionItem
import app.persons2.PersonListLoadTask
import app.settings.PreferenceKey as PrefKey
import app.settings.SettingsDefaults
import app.util.BaseFragment
import app.util.DialogHelper
import app.util.FragmentRouter
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.OverflowMenuLayout
import dk.alvelor.mymoviesforandroidcore.ui.common.SearchViewWithoutSuggestions
import dk.alvelor.mymoviesforandroidcore.ui.common.TabsSwitcherView
import dk.alvelor.mymoviesforandroidcore.ui.persons.PersonListLayoutManager
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class PersonListFragment : BaseFragment() {
    private var recyclerView: RecyclerView? = null
    private var emptyPlaceholder: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * The running load, or null when none is running; while it is set, further loadPersons calls
     * only set reloadPending.
     */
    private var loadTask: PersonListLoadTask? = null

    private var optionsMenu: Menu? = null
    private var filterMenuItem: MenuItem? = null
    private var overflowMenu: OverflowMenuLayout? = null
    private var creditedAsView: TextView? = null
    private var creditedInView: TextView? = null

    private var searchView: SearchView? = null
    private var searchQuery: String? = null
    private var searchTask: TimerTask? = null
    private var searchWasExpanded: Boolean = false
    /**
     * Set just before onPrepareOptionsMenu restores the old query, so the query listener swallows
     * the one change event that restore produces instead of starting a second, delayed load.
     */
    private var searchPending: Boolean = false
    /**
     * Quiet period after the last keystroke before a search reload starts.
     */
    private val searchDelayMillis: Int = 1000
    /**
     * One timer thread per fragment, cancelled in onDestroy; java.util.Timer throws
     * IllegalStateException on schedule after cancel, so scheduleSearch must not run after
     * onDestroy.
     */
    private val searchTimer: Timer = Timer()
    /**
     * Records that loadPersons was called while a load was running; at most one extra load is
     * queued, however many calls arrive.
     */
    private var reloadPending: Boolean = false

    /**
     * These accessors return null until onCreateView has run setupViews.
     */
    val getRecyclerView: RecyclerView?
        get() = recyclerView

    val getProgressBar: ProgressBar?
        get() = progressBar

    /**
     * Passing null marks the current load as over and, if any loadPersons call came in meanwhile,
     * starts exactly one new load with the current searchQuery; passing a task only records it.
     */
    internal fun setLoadTask(task: PersonListLoadTask?) {
        loadTask = task
        if (task == null && reloadPending) {
            reloadPending = false
            loadPersons()
        }
    }

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.PERSONS

    override fun getTitleResId(): Int = R.string.tab_persons

    val emptyView: TextView?
        get() = emptyPlaceholder


    /**
     * Works out the new sort order from a tab tap, stores its ordinal and reloads. A tap on the
     * already selected tab flips the order: NAME_ASCENDING becomes NAME_DESCENDING, and any other
     * stored order becomes NAME_ASCENDING. A tap on an unselected tab picks ascending when
     * direction is 0, else descending. An index matching neither tab is handled like the name tab.
     * setupViews passes creditsIndex 1 and nameIndex 0, matching the tab array order.
     */
    private fun onSortSelected(creditsIndex: Int, nameIndex: Int, fragment: PersonListFragment, tabsView: TabsSwitcherView, index: Int, wasSelected: Boolean, direction: Int) {

        val sortOrders: kotlin.Array<PersonSortOrder> = PersonListFragment.PersonSortOrder.values()
        val prefs = AppContainer.getInstance().getPreferences()
        // The order is stored as an enum ordinal, so a stored value outside 0..3 makes this lookup
        // throw, and reordering PersonSortOrder changes the meaning of saved values.
        val currentOrder: PersonSortOrder? = sortOrders.get(prefs.getInt(PrefKey.PERSON_LIST_DISPLAY_TYPE.name, SettingsDefaults.getDefaultSortOrder().ordinal))
        var newOrder: PersonSortOrder

        if (index == creditsIndex) {
            if (wasSelected) {
                newOrder = PersonSortOrder.FEATURED_IN_ASCENDING
                if (currentOrder == newOrder) {
                    newOrder = PersonSortOrder.FEATURED_IN_DESCENDING
                }
            } else if (direction == 0) {
                newOrder = PersonSortOrder.FEATURED_IN_ASCENDING
            } else {
                newOrder = PersonSortOrder.FEATURED_IN_DESCENDING
            }
        } else if (index == nameIndex) {
            if (wasSelected) {
                newOrder = PersonSortOrder.NAME_ASCENDING
                if (currentOrder == newOrder) {
                    newOrder = PersonSortOrder.NAME_DESCENDING
                }
            } else if (direction == 0) {
                newOrder = PersonSortOrder.NAME_ASCENDING
            } else {
                newOrder = PersonSortOrder.NAME_DESCENDING
            }
        } else if (wasSelected) {
            newOrder = PersonSortOrder.NAME_ASCENDING
            if (currentOrder == newOrder) {
                newOrder = PersonSortOrder.NAME_DESCENDING
            }
        } else if (direction == 0) {
            newOrder = PersonSortOrder.NAME_ASCENDING
        } else {
            newOrder = PersonSortOrder.NAME_DESCENDING
        }

        // commit() writes synchronously, so the load started next reads the new order.
        AppContainer.getInstance().getPreferences().edit().putInt(PrefKey.PERSON_LIST_DISPLAY_TYPE.name, newOrder.ordinal).commit()

        fragment.loadPersons()

    }


    private fun createSearchView(menu: Menu): SearchViewWithoutSuggestions {
        // A new search view is made on every menu rebuild; its listener only debounces text
        // changes, and submit returns false so the view handles submit its own way.
        val searchView: SearchViewWithoutSuggestions = SearchViewWithoutSuggestions(getActivity(), menu)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Skip the change triggered by restoring the query in onPrepareOptionsMenu
                if (searchPending) {
                    searchPending = false
                    return true
                }
                scheduleSearch(newText)
                return true
            }
        })

        return searchView
    }

    /**
     * Reads the stored sort order to set up both tabs, builds the filter drop-down and saves
     * references to the list, empty text and progress bar; these references stay null until this
     * has run.
     */
    private fun setupViews(view: View) {

        val sortOrders: kotlin.Array<PersonListFragment.PersonSortOrder> = PersonListFragment.PersonSortOrder.values()
        val prefs = AppContainer.getInstance().getPreferences()
        val currentOrder: PersonSortOrder? = sortOrders.get(prefs.getInt(PrefKey.PERSON_LIST_DISPLAY_TYPE.name, SettingsDefaults.getDefaultSortOrder().ordinal))

        val switcherView = view.findViewById<TabsSwitcherView>(R.id.persons_list_view_switcher)

        val tabLabelA: TabsSwitcherView.TabItem = TabsSwitcherView.TabItem()
        tabLabelA.label = getActivity()!!.getString(R.string.tab_name)
        tabLabelA.hasIcon = true
        tabLabelA.drawables = intArrayOf(R.drawable.arrow_up_up, R.drawable.arrow_up_down)
        // Drawable index 1 is used only for the descending name order; the tab counts as selected
        // for either name order.
        tabLabelA.drawableIndex = if (currentOrder == PersonSortOrder.NAME_DESCENDING) 1 else 0
        tabLabelA.toggleable = true
        tabLabelA.selected = (currentOrder == PersonSortOrder.NAME_ASCENDING) || (currentOrder == PersonSortOrder.NAME_DESCENDING)

        val tabLabelB: TabsSwitcherView.TabItem = TabsSwitcherView.TabItem()
        tabLabelB.label = getActivity()!!.getString(R.string.tab_credits)
        tabLabelB.hasIcon = true
        tabLabelB.drawables = intArrayOf(R.drawable.arrow_up_down, R.drawable.arrow_up_up)
        // The credits tab lists its two drawables in the reverse order of the name tab, and index
        // 1 is used only for FEATURED_IN_DESCENDING.
        tabLabelB.drawableIndex = if (currentOrder == PersonSortOrder.FEATURED_IN_DESCENDING) 1 else 0
        tabLabelB.toggleable = true
        tabLabelB.selected = (currentOrder == PersonSortOrder.FEATURED_IN_ASCENDING) || (currentOrder == PersonSortOrder.FEATURED_IN_DESCENDING)


        val tabs: kotlin.Array<TabsSwitcherView.TabItem> = arrayOf(tabLabelA, tabLabelB)

        switcherView.setTabs(getActivity(), tabs, object : TabsSwitcherView.OnTabSelectedListener {
            override fun onTabSelected(tabsView: TabsSwitcherView, index: Int, wasSelected: Boolean, direction: Int) {
                onSortSelected(1, 0, this@PersonListFragment, tabsView, index, wasSelected, direction)
            }
        })

        // The drop-down is built once per view creation; creditedAsView and creditedInView must be
        // set before updateFilterLabels runs, which is why the label update comes after both
        // listeners.
        overflowMenu = OverflowMenuLayout(context!!)
        val menuView: View = overflowMenu!!.inflateMenu(R.layout.drop_down_menu_persons_list_filter, null)!!
        creditedAsView = menuView.findViewById(R.id.menu_item_credited_as)
        creditedAsView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showCreditedAsDialog()
                overflowMenu!!.dismiss()
            }
        })
        creditedInView = menuView.findViewById(R.id.menu_item_credited_in)
        creditedInView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showCreditedInDialog()
                overflowMenu!!.dismiss()
            }
        })

        updateFilterLabels()

        progressBar = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        recyclerView = view.findViewById(R.id.person_list)
    }

    /**
     * Opens a picker of person roles with the stored one preselected; a choice stores its ordinal,
     * refreshes the filter icon and labels, then reloads. Cancel changes nothing.
     */
    private fun showCreditedAsDialog() {
        val roleOptions: kotlin.Array<PersonRole> = PersonRole.values()
        val preferences = AppContainer.getInstance().getPreferences()
        val current = roleOptions[preferences.getInt(PrefKey.PERSON_LIST_FILTER_CREDITED_AS.name, SettingsDefaults.getDefaultMediaType().ordinal)]
        val options: kotlin.collections.ArrayList<PersonRole?> = CollectionUtils.asList(*arrayOf(PersonRole.ANY, PersonRole.ACTOR, PersonRole.DIRECTOR, PersonRole.SCREEN_WRITER, PersonRole.PRODUCER, PersonRole.CREW))

        DialogHelper.showPersonRoleDialog(getActivity(), options, current, object : DialogHelper.PersonRoleDialogListener {
            override fun onSelected(mediaType: PersonRole?) {
                // The listener must pass a non-null role, or this throws.
                AppContainer.getInstance().getPreferences().edit().putInt(PrefKey.PERSON_LIST_FILTER_CREDITED_AS.name, mediaType!!.ordinal).commit()
                updateFilterIcon()
                updateFilterLabels()
                loadPersons()
            }

            override fun onCancel() {
            }
        })
    }

    /**
     * Same flow as showCreditedAsDialog, for the kind of title a person is credited in.
     */
    private fun showCreditedInDialog() {
        val kindOptions: kotlin.Array<MediaKind> = MediaKind.values()
        val preferences = AppContainer.getInstance().getPreferences()
        val current = kindOptions[preferences.getInt(PrefKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.getDefaultFilterType().ordinal)]
        val options: kotlin.collections.ArrayList<MediaKind?> = CollectionUtils.asList(*arrayOf(MediaKind.ANY, MediaKind.DISC, MediaKind.TV_SERIES, MediaKind.MOVIE))

        DialogHelper.showPersonCreditDialog(getActivity(), options, current, object : DialogHelper.PersonCreditListener {
            override fun onSelected(mediaType: MediaKind?) {
                AppContainer.getInstance().getPreferences().edit().putInt(PrefKey.PERSON_LIST_FILTER_CREDITED_IN.name, mediaType!!.ordinal).commit()
                updateFilterIcon()
                updateFilterLabels()
                loadPersons()
            }

            override fun onCancel() {
            }
        })
    }

    /**
     * The clicked row's tag must be a SearchFilter, or the cast throws; only the person's full
     * name is passed on, and nothing happens if the host activity is not a MainBaseActivity.
     */
    private fun openPerson(view: View) {
        val person: SearchFilter = view.tag as SearchFilter
        val args: Bundle = Bundle()
        args.putString(PersonDetailsFragment.ArgumentKey.PersonName.name, person.fullName)
        val mainBaseActivity = getActivity() as? MainBaseActivity
        mainBaseActivity?.showFragmentWithArgs(FragmentRouter.Screen.PERSON_DETAILS, args)
    }


    private fun loadPersons() {

        // Only one load runs at a time, so a call made while loadTask is set is remembered and run
        // once; loadTask must be reset through setLoadTask(null) or later reloads never start.
        // The search text is taken when the task is created, so a query typed during a running
        // load is not picked up by that load.
        if (loadTask == null) {
            loadTask = PersonListLoadTask(WeakReference(this), searchQuery)
            loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            reloadPending = true
        }
    }


    /**
     * Debounces typing: each call cancels the task still waiting and schedules a new one, so only
     * the last change in a burst reloads. For example, typing "a" then "ab" 300 ms apart cancels
     * the first task and starts a single load 1000 ms after "ab".
     */
    private fun scheduleSearch(searchText: String?) {
        searchTask?.cancel()

        // The query is saved at once, so any load started before the delay ends already uses the
        // new text.
        this.searchQuery = searchText

        // Debounce: reload only after typing has paused
        val task = object : TimerTask() {
            // Runs on the timer thread, so the load is posted to the UI thread; if the fragment
            // has no activity by then, the search is dropped without a load.
            override fun run() {
                searchTask = null
                val activity = getActivity()
                if (activity != null) {
                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            loadPersons()
                        }
                    })
                }
            }
        }
        searchTask = task

        searchTimer.schedule(task, searchDelayMillis.toLong())
    }


    /**
     * Shows the plain filter icon only when both stored filters equal their defaults, and the
     * highlighted one otherwise; filterMenuItem is set in onPrepareOptionsMenu, so this must not
     * run before the menu is built.
     */
    private fun updateFilterIcon() {

        val roleOptions: kotlin.Array<PersonRole> = PersonRole.values()
        val prefs = AppContainer.getInstance().getPreferences()
        val role = roleOptions[prefs.getInt(PrefKey.PERSON_LIST_FILTER_CREDITED_AS.name, SettingsDefaults.getDefaultMediaType().ordinal)]

        val mediaOptions = MediaKind.values()
        val media = mediaOptions[prefs.getInt(PrefKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.getDefaultFilterType().ordinal)]

        val iconType: Int = if (role == SettingsDefaults.getDefaultMediaType() && media == SettingsDefaults.getDefaultFilterType()) {
            R.drawable.filter
        } else {
            R.drawable.filter_hover
        }
        filterMenuItem!!.setIcon(iconType)
    }

    /**
     * Writes the stored filter names into the two drop-down rows, colours a row blue when its
     * filter differs from the default, then sizes the drop-down to fit the wider row.
     */
    private fun updateFilterLabels() {
        val roleOptions: kotlin.Array<PersonRole> = PersonRole.values()
        val prefs = AppContainer.getInstance().getPreferences()
        val role: PersonRole = roleOptions[prefs.getInt(PrefKey.PERSON_LIST_FILTER_CREDITED_AS.name, SettingsDefaults.getDefaultMediaType().ordinal)]


        creditedAsView!!.setText(getString(role.labelResId))

        val textColorId = if (role == SettingsDefaults.getDefaultMediaType()) R.attr.text_1Color else R.attr.blue_selectedColor

        creditedAsView!!.setTextColor(ThemeUtils.getThemeColor(getActivity(), textColorId))

        // measure(0, 0) asks for the natural, unconstrained size, so the width is the text's own
        // width and not the menu's current width.
        creditedAsView!!.measure(0, 0)
        var maxWidth: Int = creditedAsView!!.getMeasuredWidth()
        if (maxWidth < 0) {
            maxWidth = 0
        }

        val mediaOptions = MediaKind.values()
        val kind: MediaKind = mediaOptions[prefs.getInt(PrefKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.getDefaultFilterType().ordinal)]

        creditedInView!!.setText(getString(kind.labelResId))

        val textColorIdb = if (kind != SettingsDefaults.getDefaultFilterType()) R.attr.blue_selectedColor else R.attr.text_1Color

        creditedInView!!.setTextColor(ThemeUtils.getThemeColor(getActivity(), textColorIdb))

        creditedInView!!.measure(0, 0)
        val otherWidth: Int = creditedInView!!.getMeasuredWidth()

        if (otherWidth > maxWidth) {
            maxWidth = otherWidth
        }

        // For example, rows 120 and 150 px wide with a 48 px margin dimension give a width of 198;
        // the float sum is truncated by toInt.
        val width: Int = (maxWidth + getContext()!!.getResources().getDimension(R.dimen.content_horizontal_huge_margin)).toInt()
        overflowMenu!!.updateWidth(width)

        overflowMenu!!.updateHeight()
    }

    /**
     * Fills the list with the loaded sections, making a new adapter and layout manager on each
     * call. With no search text the list is shown, and the empty text appears only when there are
     * no sections. With search text, the list is hidden, the empty text is shown and the
     * activity's showErrorMessage gets the search text. The progress bar is hidden in both cases.
     * Each view is checked for null because the load can finish when no view exists.
     */
    fun showPersons(sections: ArrayList<SectionItem>, searchText: String?) {

        if (TextUtils.isEmpty(searchText)) {

            if (recyclerView != null) {
                val adapter: PersonAdapter = PersonAdapter(sections, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        openPerson(view)
                    }
                })

                recyclerView!!.setAdapter(adapter)
            }

            if (recyclerView != null) {
                recyclerView!!.setLayoutManager(PersonListLayoutManager(getContext(), 1))
            }
            if (recyclerView != null) {
                recyclerView!!.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down))
            }

            if (recyclerView != null) {
                recyclerView!!.setVisibility(View.VISIBLE)
            }
            if (emptyPlaceholder != null) {
                // A search that matches nobody shows the placeholder's "no results" text
                emptyPlaceholder!!.setVisibility(if (sections.isEmpty()) View.VISIBLE else View.GONE)
            }
            if (progressBar != null) {
                progressBar!!.setVisibility(View.GONE)
            }
        } else {
            // show empty

            if (recyclerView != null) {
                val adapter: PersonAdapter = PersonAdapter(sections, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        openPerson(view)
                    }
                })
                recyclerView!!.setAdapter(adapter)
            }

            if (recyclerView != null) {
                recyclerView!!.setLayoutManager(PersonListLayoutManager(getContext(), 1))
            }
            if (recyclerView != null) {
                recyclerView!!.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down))
            }

            if (recyclerView != null) {
                recyclerView!!.setVisibility(View.GONE)
            }
            if (emptyPlaceholder != null) {
                emptyPlaceholder!!.setVisibility(View.VISIBLE)
            }
            if (progressBar != null) {
                progressBar!!.setVisibility(View.GONE)
            }

            val mainBaseActivity = getActivity() as? MainBaseActivity
            mainBaseActivity?.showErrorMessage(searchText)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * setupViews must run before loadPersons so the views are in place when the load's result
     * arrives.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.persons_list, container, false)
        setupViews(view)
        loadPersons()
        return view
    }

    override fun onDestroy() {
        // Stops any pending search from reloading after the fragment is gone.
        searchTimer.cancel()
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
        // Remembers if the search box was open, so the next menu rebuild can reopen it with the
        // same query.
        searchWasExpanded = (searchView != null) && !searchView!!.isIconified()

        val mainBaseActivity = getActivity() as? MainBaseActivity
        mainBaseActivity?.hideKeyboardIfFocused()
    }


    /**
     * Rebuilds the whole menu each time: clear, then search, settings and filter items, then the
     * filter icon for the stored filters. The search view is new on each rebuild, so an open
     * search is restored here and not carried over.
     */
    public override fun onPrepareOptionsMenu(menu: Menu) {
        if (getActivity() == null) {
            return
        }

        this.optionsMenu = menu

        menu.clear()

        searchView = createSearchView(menu)

        menu.add(Menu.NONE, R.id.action_bar_btn_search, Menu.NONE, getActivity()!!.getString(R.string.menu_Search))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_search_drawable))
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)


        menu.add(Menu.NONE, R.id.action_bar_btn_settings, Menu.NONE, getActivity()!!.getString(R.string.menu_Search))
                ?.setIcon(ThemeUtils.getThemeDrawable(getContext(), R.attr.ic_settings_drawable))
                ?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        val mainBaseActivity = getActivity() as? MainBaseActivity
                        mainBaseActivity?.showFragmentWithArgs(FragmentRouter.Screen.INTERFACE_CUSTOMIZATION_SETTINGS, null)
                        return true
                    }
                })
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        filterMenuItem = menu.add(Menu.NONE, R.id.action_bar_btn_filter, Menu.NONE, getActivity()!!.getString(R.string.menu_Filter))
                .setIcon(R.drawable.filter)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        updateFilterLabels()
                        overflowMenu!!.show()

                        return true
                    }
                })
        filterMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        updateFilterIcon()


        if (searchWasExpanded) {
            // searchPending is set before setQuery so the change that setQuery fires does not
            // schedule a second load; with true as the second argument the query is also
            // submitted.
            searchView!!.setIconified(false)
            searchPending = true
            searchView!!.setQuery(searchQuery, true)
        }
    }


    enum class NameOrder {
        LAST_FIRST,
        FIRST_LAST
    }

    /**
     * Stored in preferences by ordinal, so the order of these constants is part of the saved data.
     */
    enum class PersonSortOrder {
        NAME_ASCENDING,
        NAME_DESCENDING,
        FEATURED_IN_ASCENDING,
        FEATURED_IN_DESCENDING
    }
}

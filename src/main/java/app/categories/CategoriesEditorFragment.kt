/*
 * Lets the user edit a list of category names for a collection item and hands the edited list back
 * in a result bundle. onCreate reads the arguments. onCreateView then shows a list kept from an
 * earlier view if there is one, else starts ItemsLoadTask for the item, else shows the list from
 * the arguments. The adapter's list is the working copy: tapping a category offers deletion, and
 * the add button opens the ADD_CATEGORY screen, whose pending result is appended in onResume. The
 * Done menu item stores a result with Cancelled false, while getExtraArgs falls back to Cancelled
 * true when Done was never pressed.
 */
package app.categories

import android.app.AlertDialog
import android.content.DialogInterface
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
import androidx.recyclerview.widget.RecyclerView
import app.categories2.ItemsLoadTask
import app.model.BaseCollectionItem
import app.model.DataSource
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.Validator
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.categories.CategoriesEditorLayoutManager
import java.lang.ref.WeakReference

class CategoriesEditorFragment : BaseFragment(), Validator {

    var loadingBar: ProgressBar? = null
        private set
    var categoriesList: RecyclerView? = null
        private set

    /**
     * A non-null task means a load has already started, so a recreated view does not start a
     * second one; setLoadTask lets other code set or reset it.
     */
    private var loadTask: ItemsLoadTask? = null
    /**
     * Filled in onPause from the adapter, so a view rebuilt after returning from the add screen
     * shows the edited list instead of loading the item again.
     */
    private var savedCategories: ArrayList<String>? = null
    private var item: BaseCollectionItem? = null
    private var itemDataSource = DataSource.UNDEFINED
    private var resultBundle: Bundle? = null
    /**
     * Starting list copied from the arguments; shown only when there is neither a kept list nor an
     * item.
     */
    private val categories = ArrayList<String>()


    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.CATEGORIES_EDITOR

    enum class ArgumentKey {
        Item, ItemDataSource, Categories
    }

    enum class ResultKey {
        Cancelled, ResultCategories
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.categories_editor_fragment, container, false)
        bindViews(rootView)

        // Local copies let the mutable properties be smart-cast in the checks below.
        val savedCategories = savedCategories
        val item = item
        if (savedCategories != null) {
            showCategories(savedCategories)
        } else if (item != null) {
            if (loadTask == null) {
                loadTask = ItemsLoadTask(WeakReference(this),
                        itemDataSource, item)
                // The task gets only a weak reference to the fragment, so it does not keep the
                // fragment alive while it runs.
                loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            showCategories(categories)
        }

        return rootView
    }

    private fun addPendingCategory() {
        val activity = activity
        // Only continues when the activity holds a pending ADD_CATEGORY result, which
        // takePendingBundle then hands over.
        if (activity is MainBaseActivity && (activity as MainBaseActivity?)!!.hasPendingFragment(FragmentRouter.Screen.ADD_CATEGORY)) {
            val bundle = (activity as MainBaseActivity?)!!.takePendingBundle()
            if (bundle != null) {
                var category = bundle.getString(AddCategoryFragment.ResultKey.Category.name)
                if (category == null) {
                    category = ""
                }

                // A missing result was turned into an empty string above, so both a missing and an
                // empty category add nothing.
                if (!TextUtils.isEmpty(category)) {
                    (categoriesList?.adapter as? CategoriesEditorAdapter)?.categories?.add(category)
                    (categoriesList?.adapter as? CategoriesEditorAdapter)?.notifyDataSetChanged()
                }
            }
        }
    }

    private fun bindViews(rootView: View) {
        categoriesList = rootView.findViewById(R.id.list)
        loadingBar = rootView.findViewById(R.id.loading_placeholder)
    }

    private fun showDeleteDialog(sender: View) {
        // The view's tag is expected to hold the category text; any other tag type throws here.
        val category: String = sender.tag as String

        AlertDialog.Builder(activity)
                .setMessage(category)
                .setPositiveButton(R.string.delete_title) { dialog1, _ -> removeCategory(category, dialog1) }
                .setNegativeButton(getString(R.string.cancel)) { dialog1, _ -> dialog1?.cancel() }
                .show()
    }

    private fun removeCategory(category: String, dialog: DialogInterface) {
        val currentAdapter = categoriesList?.adapter as? CategoriesEditorAdapter
        var found: String? = null

        // The loop keeps the last equal entry, and remove then deletes the first equal one, so
        // each confirmation removes one copy: for example ["A","B","A"] minus "A" gives ["B","A"].
        for (itemText in currentAdapter?.categories.orEmpty()) {
            if (itemText.compareTo(category) == 0) {
                found = itemText
            }
        }

        if (found != null) {
            (categoriesList?.adapter as? CategoriesEditorAdapter)?.categories?.remove(found)
            (categoriesList?.adapter as? CategoriesEditorAdapter)?.notifyDataSetChanged()
        }

        // The dialog closes whether or not a match was found.
        dialog.cancel()
    }

    private fun readArguments() {
        val bundle = arguments

        // A value that is not an ArrayList gives null, and the starting list stays empty.
        val categories = bundle?.getSerializable(ArgumentKey.Categories.name) as? ArrayList<String>
        if (categories != null) {
            this.categories.addAll(categories)
        }
        // A missing key leaves item null, and then onCreateView does not start a load.
        item = bundle?.getSerializable(ArgumentKey.Item.name) as BaseCollectionItem?
        itemDataSource = bundle?.getSerializable(ArgumentKey.ItemDataSource.name) as? DataSource
                ?: DataSource.UNDEFINED
    }

    private fun onAddClicked(sender: View) {
        returnAddedCategories()
    }

    private fun returnAddedCategories() {
        val bundle = Bundle()
        // Sends the current adapter list to the add screen; it is null if no adapter has been set
        // yet.
        bundle.putSerializable(AddCategoryFragment.ArgumentKey.Categories.name, (categoriesList?.adapter as? CategoriesEditorAdapter)?.categories)
        val activity = activity
        if (activity is MainBaseActivity) {
            (activity as MainBaseActivity?)!!.showFragmentWithArgs(FragmentRouter.Screen.ADD_CATEGORY, bundle)
        }

    }

    private fun onCategoryClicked(sender: View) {
        showDeleteDialog(sender)
    }

    private fun onDoneClicked(menuItem: MenuItem): Boolean {
        returnResultCategories()
        return true
    }

    private fun returnResultCategories() {
        resultBundle = Bundle()
        // resultBundle must be filled before popping back, because getExtraArgs returns it instead
        // of building the cancelled bundle.
        resultBundle!!.putSerializable(ResultKey.ResultCategories.name, (categoriesList?.adapter as? CategoriesEditorAdapter)?.categories)
        resultBundle!!.putBoolean(ResultKey.Cancelled.name, false)
        val activity = activity
        if (activity is MainBaseActivity) {
            activity.popBackIfNotCollection(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Keeps the adapter's list, or null if no adapter was set, for the next onCreateView.
        savedCategories = (categoriesList?.adapter as? CategoriesEditorAdapter)?.categories
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; when coming back from the add screen, onCreateView has already
        // rebuilt the adapter, so the new category goes into the kept list.
        addPendingCategory()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // getString needs an attached activity, so the menu is left untouched while detached.
        if (activity == null) return

        // Clearing first keeps repeated prepare calls from adding more than one Done item.
        menu.clear()
        menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getString(R.string.done))
                .setOnMenuItemClickListener { menuItem -> onDoneClicked(menuItem) }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun getTitleResId(): Int {
        return R.string.categories
    }

    fun showCategories(categories: ArrayList<String>) {
        // Does nothing if called before onCreateView has bound the views.
        if (categoriesList == null) return

        loadingBar!!.visibility = View.GONE
        categoriesList!!.visibility = View.VISIBLE
        categoriesList!!.adapter = CategoriesEditorAdapter(categories,
                { sender -> onAddClicked(sender) }) { sender -> onCategoryClicked(sender) }

        categoriesList!!.layoutManager = CategoriesEditorLayoutManager(context, RecyclerView.VERTICAL)
        val animation = AnimationUtils.loadLayoutAnimation(context,
                R.anim.layout_animation_fall_down)
        categoriesList!!.layoutAnimation = animation
    }

    fun setLoadTask(loadTask: ItemsLoadTask?) {
        this.loadTask = loadTask
    }

    override fun validate(): Boolean {
        // Always reports the screen as not valid.
        return false
    }

    override fun getExtraArgs(): Bundle? {
        // Set here only when Done was not pressed, so leaving in any other way reports Cancelled
        // true.
        if (resultBundle == null) {
            resultBundle = Bundle()
            resultBundle!!.putBoolean(ResultKey.Cancelled.name, true)
        }
        return resultBundle
    }

}
